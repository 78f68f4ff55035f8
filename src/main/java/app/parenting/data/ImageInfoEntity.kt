/*
 * Gson model of one image: width, height and URL.
 */
package app.parenting.data

import com.google.gson.annotations.SerializedName

data class ImageInfoEntity(
    @SerializedName("width") val width: Long,
    @SerializedName("height") val height: Long,
    @SerializedName("url") val url: String
)
