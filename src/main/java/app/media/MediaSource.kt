package app.media

import app.catalog.json.TrackEntity

/**
 * Loads a playlist or an album: its info and every track, or the error that stopped it.
 */
interface MediaSource {
    fun load(id: String, territory: String?, errorCallback: (error: Throwable?) -> Unit, callback: (mediaInfo: MediaInfoEntity, tracks: List<TrackEntity>) -> Unit)
}
