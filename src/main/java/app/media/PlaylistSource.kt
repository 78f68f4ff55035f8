/*
 * Loads a playlist and every track on it. The playlist request returns the media info, the first
 * tracks and paging. Later pages come from SharedPlaylistTracksRequest one after another, each
 * started from the previous result. All tracks collect in one list in page order, and the list,
 * filtered by territory, goes to callback. An error from a page request goes to errorCallback.
 */
package app.media

import api.PlaylistRequest
import api.SharedPlaylistTracksRequest
import app.catalog.json.TrackEntity
import app.request.start

class PlaylistSource : MediaSource {
    override fun load(id: String, territory: String?, errorCallback: (error: Throwable?) -> Unit, callback: (mediaInfo: MediaInfoEntity, tracks: List<TrackEntity>) -> Unit) {
        // territory is sent with the playlist request and is also used below to filter the tracks.
        PlaylistRequest(id, territory).start(errorCallback) { playlistResult ->
            val mediaInfo = MediaInfoEntity.fromPlaylist(playlistResult.playlistInfoEntity)
            val tracksPage = mutableListOf<TrackEntity>()

            // Each page result starts the request for its nextOffset; the last page calls
            // nextPageCallback(null), which also serves as the error handler for every page
            // request.
            fun nextPage(playlistId: String, offset: Int, tracks: MutableList<TrackEntity>, nextPageCallback: (error: Throwable?) -> Unit) {
                SharedPlaylistTracksRequest(playlistId, offset).start(nextPageCallback) { sharedPlaylistResult ->
                    tracks.addAll(sharedPlaylistResult.tracks)
                    if (sharedPlaylistResult.paging.hasNext) {
                        nextPage(playlistId, sharedPlaylistResult.paging.nextOffset, tracks, nextPageCallback)
                    } else {
                        nextPageCallback(null)
                    }
                }
            }
            // The playlist result already holds the first page, so any further paging starts at
            // its nextOffset rather than 0.
            tracksPage.addAll(playlistResult.allTrackEntityList)
            if (playlistResult.paging.hasNext) {
                nextPage(id, playlistResult.paging.nextOffset, tracksPage) { error ->
                    if (error != null) {
                        errorCallback(error)
                    } else {
                        // Only tracks available in the requested territory are passed on; a null
                        // territory, as in PlaylistRequest, filters nothing.
                        callback(mediaInfo, tracksPage.filter { territory == null || it.availableTerritories.contains(territory) })
                    }
                }
            } else {
                // With no further pages, the first response is the whole list, filtered the same
                // way.
                callback(mediaInfo, tracksPage.filter { territory == null || it.availableTerritories.contains(territory) })
            }
        }
    }
}
