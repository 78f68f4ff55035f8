/*
 * The catalog data model: a track with an optional album, the album's optional artist, and artwork
 * in three size classes. The SerializedName keys let Gson write and read these as JSON under their
 * own key names.
 */
package app.catalog.model

import com.google.gson.annotations.SerializedName

data class Track(
    @SerializedName("id") val id: String,
    @SerializedName("name") val title: String,
    @SerializedName("duration") val duration: Long,
    @SerializedName("album") val album: Album?,
    @SerializedName("disc_number") val discNumber: Long,
)

data class Album(
    @SerializedName("name") val title: String,
    @SerializedName("images") val artworks: List<Artwork>,
    @SerializedName("artist") val artist: Artist?,
)

data class Artist(
    @SerializedName("name") val name: String,
    @SerializedName("images") val artworks: List<Artwork>,
)

data class Artwork(
    @SerializedName("url") val url: String,
    @SerializedName("size") val size: ArtworkSize,
) {
    enum class ArtworkSize { SMALL, MEDIUM, LARGE }
}
