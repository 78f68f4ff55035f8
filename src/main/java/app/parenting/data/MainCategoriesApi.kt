/*
 * Loads the main category list for a type by GET, writes the raw body to the log, and returns the
 * data list parsed from CategoryListEntity. It extends BaseRequest directly, so its URL is fixed
 * and ignores BaseApi's Env.
 */
package app.parenting.data

import android.util.Log
import app.http.HttpMethod
import app.request.BaseRequest
import com.google.gson.Gson

class MainCategoriesApi(private val type: String) :
    BaseRequest<List<AutoMainCategoryEntity>>() {

    companion object {
        private const val TAG = "MainCategoriesApi"
    }

    override val url: String
        get() = "https://api-parenting.service.example/v1/api/main_category/$type"

    override fun method(): HttpMethod = HttpMethod.GET

    override fun parse(bytes: ByteArray): List<AutoMainCategoryEntity> {

        Log.e(TAG, bytes.toString(Charsets.UTF_8))
        val root = Gson().fromJson(
            bytes.toString(Charsets.UTF_8),
            CategoryListEntity::class.java
        )

        return root.dataList
    }

}
