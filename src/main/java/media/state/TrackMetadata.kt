/*
 * Track, album and artist details mapped by Gson to snake_case JSON keys.
 */
package media.state

import com.google.gson.annotations.SerializedName

/**
 * Every field is non-null and has no default, so the Kotlin constructor needs all nine values.
 */
data class TrackMetadata(
    // Track info
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("duration") val duration: Long,

    @SerializedName("album_name") val albumName: String,
    @SerializedName("album_cover_url") val albumCoverUrl: String,

    @SerializedName("artist_name") val artistName: String,
    @SerializedName("artist_image_url") val artistImageUrl: String,

    @SerializedName("disc_number") val discNumber: Int,
    @SerializedName("web_url") val webUrl: String
)
