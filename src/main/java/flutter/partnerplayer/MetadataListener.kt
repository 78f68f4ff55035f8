package flutter.partnerplayer

import android.support.v4.media.MediaMetadataCompat

/**
 * Hears each new track that starts, with the id of the list it was started from.
 */
interface MetadataListener {
    fun onPlay(metadata: MediaMetadataCompat, playList: String?)
}
