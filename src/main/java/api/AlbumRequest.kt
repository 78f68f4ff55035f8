/*
 * Builds a GET request for one album by its id and decodes the UTF-8 JSON response body with Gson
 * into an AlbumEntity wrapped in ApiResult.
 */
package api

import com.google.gson.Gson
import app.http.HttpMethod
import app.catalog.json.AlbumEntity
import network.BaseRequest

class AlbumRequest(private val albumId: String) :
    BaseRequest<AlbumRequest.ApiResult>() {

    override val method: HttpMethod
        get() = HttpMethod.GET

    override val url: String
        get() = "$baseUrl/albums/$albumId"

    override fun parseResponse(bytes: ByteArray): ApiResult {
        val gson = Gson()
        // The top-level JSON object maps directly onto AlbumEntity, with no wrapper key.
        val playlistInfoEntity = gson.fromJson(bytes.toString(Charsets.UTF_8), AlbumEntity::class.java)
        return ApiResult(playlistInfoEntity)
    }

    data class ApiResult(val albumInfoEntity: AlbumEntity)
}
