/*
 * Loads an album and every track on it. The album request gives the media info, then track pages
 * are requested one after another, each started from the previous page's result. Each page's
 * tracks are rebuilt with the album attached and appended to one shared list in page order. Once
 * the last page arrives, the list is filtered by territory and passed to callback. An error from
 * any page reaches errorCallback instead.
 */
package app.media

import api.AlbumRequest
import api.AlbumTracksRequest
import app.catalog.json.AlbumEntity
import app.catalog.json.TrackEntity
import app.request.start

class AlbumSource : MediaSource {
    override fun load(id: String, territory: String?, errorCallback: (error: Throwable?) -> Unit, callback: (mediaInfo: MediaInfoEntity, tracks: List<TrackEntity>) -> Unit) {
        AlbumRequest(id).start(errorCallback) { albumResult ->
            val mediaInfo = MediaInfoEntity.fromAlbum(albumResult.albumInfoEntity)
            val tracksPage = mutableListOf<TrackEntity>()

            // Recursive: each page result starts the request for paging.nextOffset, and only the
            // last page calls nextPageCallback(null); the same callback is the error handler for
            // every page request.
            fun nextPage(albumId: String, offset: Int, albumInfo: AlbumEntity, tracks: MutableList<TrackEntity>, nextPageCallback: (error: Throwable?) -> Unit) {
                AlbumTracksRequest(albumId, offset).start(nextPageCallback) { albumTracksResult ->
                    val tracksMapped = albumTracksResult.tracks.map {
                        // Each track is rebuilt from the page's fields with albumInfo as its
                        // album.
                        TrackEntity(it.id, it.name, it.duration, it.url, it.trackNumber, it.explicitness, it.availableTerritories, albumInfo)
                    }
                    tracks.addAll(tracksMapped)
                    if (albumTracksResult.paging.hasNext) {
                        nextPage(albumId, albumTracksResult.paging.nextOffset, albumInfo, tracks, nextPageCallback)
                    } else {
                        nextPageCallback(null)
                    }
                }
            }
            // Paging starts at offset 0 because the album result itself supplies no tracks.
            nextPage(id, 0, albumResult.albumInfoEntity, tracksPage) { error ->
                if (error != null) {
                    errorCallback(error)
                } else {
                    // Only tracks available in the requested territory are passed on; a null
                    // territory, as in the playlist request, filters nothing.
                    callback(mediaInfo, tracksPage.filter { territory == null || it.availableTerritories.contains(territory) })
                }
            }
        }
    }
}
