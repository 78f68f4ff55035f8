package app.catalog.json

import app.catalog.model.Artwork
import com.google.gson.annotations.SerializedName

data class ImageEntity(
    @SerializedName("url") val url: String,
    @SerializedName("width") val width: Int,
) {
    companion object {
        /**
         * Same order; the size class comes from the width: up to 160 small, up to 500 medium.
         */
        val mapper = Mapper<List<ImageEntity>, List<Artwork>> { images ->
            images.map {
                Artwork(it.url, when {
                    it.width <= 160 -> Artwork.ArtworkSize.SMALL
                    it.width <= 500 -> Artwork.ArtworkSize.MEDIUM
                    else -> Artwork.ArtworkSize.LARGE
                })
            }
        }
    }
}
