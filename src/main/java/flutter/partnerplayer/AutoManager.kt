package flutter.partnerplayer

import android.support.v4.media.MediaBrowserCompat.MediaItem

/**
 * The media tree that Android Auto browses.
 */
interface AutoManager {
    fun loadChildren(accessToken: String?, parentId: String): List<MediaItem>?

    fun getRoot(accessToken: String?): String

    val isEnabled: Boolean
}
