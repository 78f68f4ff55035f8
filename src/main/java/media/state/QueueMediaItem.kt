/*
 * Flat, Gson-serializable copy of a media session queue entry, built either field by field or from
 * a MediaSessionCompat.QueueItem.
 */
package media.state

import android.support.v4.media.session.MediaSessionCompat
import com.google.gson.annotations.SerializedName

data class QueueMediaItem(
    @SerializedName("id_queue") val queueId: Long,
    @SerializedName("id_media") val mediaId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("subtitle") val subtitle: String?,
    @SerializedName("description") val description: String?
) {
    /**
     * Copies the queue id and the description's media id; title, subtitle and description become
     * Strings, staying null when absent.
     */
    constructor(item: MediaSessionCompat.QueueItem) : this(
        queueId = item.queueId,
        mediaId = item.description.mediaId,
        title = item.description.title?.toString(),
        subtitle = item.description.subtitle?.toString(),
        description = item.description.description?.toString()
    )
}
