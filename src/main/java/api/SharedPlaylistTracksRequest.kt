/*
 * Fetches one page of a shared playlist's tracks with GET, passing an optional offset as a query
 * parameter. The body is decoded into a private root with data, paging and summary fields. The
 * result pairs the track list with a PageModel made from the list size and those fields.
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

class SharedPlaylistTracksRequest(private val playlistId: String, private var offset: Int?) :
    BaseRequest<SharedPlaylistTracksRequest.SharedTracksResult>() {

    private val httpMethod: HttpMethod = HttpMethod.GET

    override val method: HttpMethod
        get() = httpMethod

    override val url: String by lazy { "$baseUrl/shared-playlists/$playlistId/tracks" }

    /**
     * Built lazily on first read, so the offset at that moment is the one sent. A null offset
     * keeps only the inherited parameters.
     */
    override val queryParams: Map<String, String> by lazy {
        val p = super.queryParams.toMutableMap()
        offset?.let { p["offset"] = it.toString() }
        p
    }

    override fun parseResponse(bytes: ByteArray): SharedTracksResult {
        val gson = Gson()
        val entity = gson.fromJson(bytes.toString(Charsets.UTF_8), RootEntity::class.java)
        return SharedTracksResult(entity.data, PagingEntity.toPageModel(entity.data.size, entity.paging, entity.summary))
    }

    class SharedTracksResult(val tracks: List<TrackEntity>, val paging: PageModel)

    private data class RootEntity(
        @SerializedName("data")
        var data: List<TrackEntity>,
        @SerializedName("paging")
        var paging: PagingEntity,
        @SerializedName("summary")
        var summary: SummaryEntity
    )
}
