package media.state

import com.google.gson.annotations.SerializedName

/**
 * Comprehensive player status
 */
data class PlayerStatus(
    // Current media info
    @SerializedName("current_media_id") val mediaId: String?,
    @SerializedName("current_media_title") val mediaTitle: String?,
    @SerializedName("current_track") val metadata: TrackMetadata?,
    @SerializedName("current_index") val currentIndex: Int,

    // Playback state
    @SerializedName("playback_state") val playbackState: PlaybackState,

    // Playback modes
    @SerializedName("shuffle_mode") val shuffleMode: String,
    @SerializedName("repeat_mode") val repeatMode: String,

    // Queue info
    @SerializedName("queued_items") val queueItems: List<QueueMediaItem>,

    // Error info
    @SerializedName("error_info") val errorInfo: ErrorInfo?,
    @SerializedName("context_info") val contextInfo: String?
)
