package media.state

import com.google.gson.annotations.SerializedName as c_2

/**
 * Only state and timestamp lack defaults; speed defaults to 1.
 */
data class PlaybackState(
    @c_2("play_state") var state: String,
    @c_2("timestamp") var timestamp: Long,
    @c_2("position") var position: Long = 0,
    @c_2("duration") var duration: Long = 0,
    @c_2("speed") var speed: Float = 1f,
    @c_2("error_info") var errorInfo: ErrorInfo? = null
) {
    companion object
}
