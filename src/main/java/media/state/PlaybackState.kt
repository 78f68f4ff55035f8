/*
 * Mutable playback snapshot mapped by Gson to snake_case keys; only state and timestamp lack
 * defaults.
 */
package media.state

import com.google.gson.annotations.SerializedName

data class PlaybackState(
    @SerializedName("play_state") var state: String,
    @SerializedName("timestamp") var timestamp: Long,
    @SerializedName("position") var position: Long = 0,
    @SerializedName("duration") var duration: Long = 0,
    @SerializedName("speed") var speed: Float = 1f,
    @SerializedName("error_info") var errorInfo: ErrorInfo? = null
) {
    /**
     * Empty, but allows extension functions to be declared on PlaybackState.Companion.
     */
    companion object
}
