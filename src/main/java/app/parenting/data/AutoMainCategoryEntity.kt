/*
 * Gson model of a main category with its id, title and image list.
 */
package app.parenting.data

import com.google.gson.annotations.SerializedName

data class AutoMainCategoryEntity(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("images") val images: List<ImageInfoEntity>
)
