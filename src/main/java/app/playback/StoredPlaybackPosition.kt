/*
 * Saved playback spot, read and written by Gson: a track index and a Long position.
 */
package app.playback

import com.google.gson.annotations.SerializedName

data class StoredPlaybackPosition(
    @SerializedName("index") val index: Int,
    @SerializedName("position") val position: Long,
)
