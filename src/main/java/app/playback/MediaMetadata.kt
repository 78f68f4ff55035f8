/*
 * Extension functions that fill a MediaMetadataCompat.Builder. putTrack maps a catalog Track, with
 * its album, artist and artwork, onto the standard metadata keys. putTrackAt does the same for one
 * element of a list, using its position. copyWithDuration rebuilds metadata from an existing item
 * with only the duration replaced. Each returns the same builder so calls can be chained.
 */
package app.playback

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import app.catalog.model.Artwork
import app.catalog.model.Track

/**
 * Throws IndexOutOfBoundsException for an index outside the list; the list size becomes the total
 * track count.
 */
fun MediaMetadataCompat.Builder.putTrackAt(
    tracks: List<Track>, index: Int
): MediaMetadataCompat.Builder =
    putTrack(tracks[index], index, tracks.size)

fun MediaMetadataCompat.Builder.putTrack(
    track: Track, trackIndex: Int, totalTracks: Int
): MediaMetadataCompat.Builder {
    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.id)
    putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title)
    putLong(
        MediaMetadataCompat.METADATA_KEY_DURATION,
        track.duration
    )

    // A missing album or artist gives empty strings and empty artwork lists instead of null
    // metadata values.
    val albumTitle = track.album?.title ?: ""
    val artistName = track.album?.artist?.name ?: ""
    val albumArtworks = track.album?.artworks ?: emptyList()
    val artistArtworks = track.album?.artist?.artworks ?: emptyList()

    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
    putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumTitle)
    // The last artwork in the album list is used; an empty list stores an empty string rather than
    // leaving the key unset.
    putString(
        MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
        if (albumArtworks.isNotEmpty()) albumArtworks.last().url else ""
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
        if (albumArtworks.isNotEmpty()) albumArtworks.last().url else ""
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_ART_URI,
        if (artistArtworks.isNotEmpty()) artistArtworks.last().url else ""
    )

    // The index is zero-based, so index 0 is stored as track number 1; adding 1L makes the sum a
    // Long.
    putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackIndex + 1L)
    putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, totalTracks.toLong())
    putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, track.discNumber)

    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.title)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artistName)
    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, albumTitle)

    // Overrides the display icon set above with the first MEDIUM album artwork when one exists;
    // otherwise the last album artwork stays. For example, artworks [SMALL a, MEDIUM b, LARGE c]
    // give album art c and display icon b.
    track.album?.let {
        val mediumAlbumArtworks =
            it.artworks.filter { it.size == Artwork.ArtworkSize.MEDIUM }
        val mediumAlbumArtwork: Artwork? = mediumAlbumArtworks.firstOrNull()
        mediumAlbumArtwork?.let {
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it.url)
        }
    }

    putLong(
        MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
        MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
    )
    // Custom key holding the playable flag, written the same way by both builders in this file.
    putLong("MEDIA_ITEM_FLAG", MediaItem.FLAG_PLAYABLE.toLong())

    return this
}


/**
 * Create a MediaMetadataCompat.Builder from a MediaMetadataCompat
 */
fun MediaMetadataCompat.Builder.copyWithDuration(
    origin: MediaMetadataCompat, duration: Long
): MediaMetadataCompat.Builder {
    // Only the keys below are copied, so disc number and art URI set by putTrack are dropped, and
    // download status and the item flag are reset to fixed values.
    putString(
        MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
        origin.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_TITLE,
        origin.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    )
    // The new duration replaces the original one.
    putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
    putString(
        MediaMetadataCompat.METADATA_KEY_ARTIST,
        origin.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_ALBUM,
        origin.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
        origin.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
        origin.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
    )
    putLong(
        MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
        origin.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
    )
    putLong(
        MediaMetadataCompat.METADATA_KEY_NUM_TRACKS,
        origin.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
        origin.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
        origin.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
    )
    putString(
        MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,
        origin.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)
    )

    putLong(
        MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
        MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
    )
    putLong("MEDIA_ITEM_FLAG", MediaItem.FLAG_PLAYABLE.toLong())
    return this
}
