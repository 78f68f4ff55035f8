/*
 * Reads a person from JSON through Gson and turns it into the catalog's Artist.
 */
package app.catalog.json

import app.catalog.model.Artist
import com.google.gson.annotations.SerializedName

/**
 * An album artist or a playlist owner.
 */
data class PersonEntity(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("images") val images: List<ImageEntity>,
    @SerializedName("url") val url: String,
) {
    companion object {
        /**
         * Keeps only the name and the images, converted in order; id, description and url are
         * dropped.
         */
        val mapper = Mapper<PersonEntity, Artist> { Artist(it.name, ImageEntity.mapper.convert(it.images)) }
    }
}
