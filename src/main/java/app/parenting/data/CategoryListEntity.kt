/*
 * Gson shape of a category list: the JSON "data" array of main categories.
 */
package app.parenting.data

import com.google.gson.annotations.SerializedName

data class CategoryListEntity(
    @SerializedName("data") val dataList: List<AutoMainCategoryEntity>
)
