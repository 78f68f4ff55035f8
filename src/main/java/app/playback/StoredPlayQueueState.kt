/*
 * Gson-mapped saved play queue: a title and its tracks, under the "media_title" and "tracks" keys.
 */
package app.playback

import app.catalog.json.TrackEntity
import com.google.gson.annotations.SerializedName

data class StoredPlayQueueState(
    @SerializedName("media_title") val mediaTitle: String,
    @SerializedName("tracks") val trackEntityList: List<TrackEntity>,
)
