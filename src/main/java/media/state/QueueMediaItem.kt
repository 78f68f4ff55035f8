package media.state

import android.support.v4.media.session.MediaSessionCompat
import com.google.gson.annotations.SerializedName as c_2

data class QueueMediaItem(
    @c_2("id_queue") val queueId: Long,
    @c_2("id_media") val mediaId: String?,
    @c_2("title") val title: String?,
    @c_2("subtitle") val subtitle: String?,
    @c_2("description") val description: String?
) {
    /**
     * Title, subtitle and description stay null when absent, because toString runs only through
     * the safe call and never yields "null" text.
     */
    constructor(item: MediaSessionCompat.QueueItem) : this(
        queueId = item.queueId,
        mediaId = item.description.mediaId,
        title = item.description.title?.toString(),
        subtitle = item.description.subtitle?.toString(),
        description = item.description.description?.toString()
    )
}
