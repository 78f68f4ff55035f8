/*
 * Playlist metadata as Gson reads it from JSON; every field is declared non-null, and the owner is
 * a nested PersonEntity.
 */
package app.catalog.json

import com.google.gson.annotations.SerializedName

data class PlaylistInfoEntity(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String,
    @SerializedName("url") val url: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("images") val images: List<ImageEntity>,
    @SerializedName("owner") val owner: PersonEntity,
)
