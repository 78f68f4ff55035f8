package media.state

import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field is non-null with no defaults, so callers must supply each one.
 */
data class TrackMetadata(
    // Track info
    @c_2("id") val id: String,
    @c_2("name") val name: String,
    @c_2("duration") val duration: Long,

    @c_2("album_name") val albumName: String,
    @c_2("album_cover_url") val albumCoverUrl: String,

    @c_2("artist_name") val artistName: String,
    @c_2("artist_image_url") val artistImageUrl: String,

    @c_2("disc_number") val discNumber: Int,
    @c_2("web_url") val webUrl: String
)
