package app.playback

import app.catalog.json.TrackEntity

/**
 * Saved play queue: a title plus its tracks under the keys media_title and tracks.
 */
data class StoredPlayQueueState(
    @r4.c_2("media_title") val mediaTitle: String,
    @r4.c_2("tracks") val trackEntityList: List<TrackEntity>,
)
