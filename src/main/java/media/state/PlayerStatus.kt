package media.state

import com.google.gson.annotations.SerializedName as c_2

/**
 * Comprehensive player status
 */
data class PlayerStatus(
    // Current media info
    @c_2("current_media_id") val mediaId: String?,
    @c_2("current_media_title") val mediaTitle: String?,
    @c_2("current_track") val metadata: TrackMetadata?,
    @c_2("current_index") val currentIndex: Int,

    // Playback state
    @c_2("playback_state") val playbackState: PlaybackState,

    // Playback modes
    @c_2("shuffle_mode") val shuffleMode: String,
    @c_2("repeat_mode") val repeatMode: String,

    // Queue info
    @c_2("queued_items") val queueItems: List<QueueMediaItem>,

    // Error info
    @c_2("error_info") val errorInfo: ErrorInfo?,
    @c_2("context_info") val contextInfo: String?
)
