/*
 * An album as Gson reads it from JSON, each field taken from its SerializedName key; only
 * releaseDate is declared nullable.
 */
package app.catalog.json

import com.google.gson.annotations.SerializedName

data class AlbumEntity(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("url") val url: String,
    @SerializedName("release_date") val releaseDate: String?,
    @SerializedName("images") val images: List<ImageEntity>,
    @SerializedName("artist") val artist: PersonEntity,
)
