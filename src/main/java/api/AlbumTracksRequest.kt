/*
 * Fetches one page of an album's tracks with GET, adding an optional offset to the inherited query
 * parameters. The JSON body is decoded into a private root holding data, paging and summary. These
 * become a track list plus a PageModel built from the page's item count and those two objects.
 */
package api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import app.http.HttpMethod
import app.catalog.json.PagingEntity
import app.catalog.json.SummaryEntity
import app.catalog.json.TrackEntity
import app.model.PageModel
import network.BaseRequest

class AlbumTracksRequest(private val albumId: String, private var offset: Int?) :
    BaseRequest<AlbumTracksRequest.TracksResult>() {

    private val httpMethod: HttpMethod = HttpMethod.GET

    override val method: HttpMethod
        get() = httpMethod

    override val url: String by lazy { "$baseUrl/albums/$albumId/tracks" }

    /**
     * Computed once on first access, so a later change to offset is not sent. A null offset leaves
     * the inherited map unchanged.
     */
    override val queryParams: Map<String, String> by lazy {
        val p = super.queryParams.toMutableMap()
        offset?.let { p["offset"] = it.toString() }
        p
    }

    override fun parseResponse(bytes: ByteArray): TracksResult {
        val gson = Gson()
        val entity = gson.fromJson(bytes.toString(Charsets.UTF_8), RootEntity::class.java)
        return TracksResult(entity.data, PagingEntity.toPageModel(entity.data.size, entity.paging, entity.summary))
    }

    class TracksResult(val tracks: List<TrackEntity>, val paging: PageModel)

    private data class RootEntity(
        @SerializedName("data")
        var data: List<TrackEntity>,
        @SerializedName("paging")
        var paging: PagingEntity,
        @SerializedName("summary")
        var summary: SummaryEntity
    )
}
