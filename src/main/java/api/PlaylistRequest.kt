/*
 * Fetches a shared playlist by id with GET and parses the same JSON body twice: once as playlist
 * info and once for its nested tracks object. When a filter is given, tracks are narrowed to those
 * whose availableTerritories contain that string. The unfiltered list and the paging model are
 * returned alongside the filtered one.
 */
package api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import app.http.HttpMethod
import app.catalog.json.PagingEntity
import app.catalog.json.PlaylistInfoEntity
import app.catalog.json.TracksEntity
import app.catalog.json.TrackEntity
import app.model.PageModel
import network.BaseRequest

class PlaylistRequest(
    private val playlistId: String,
    private val filter: String? = null,
    private var offset: Int? = null
) : BaseRequest<PlaylistRequest.ApiResult>() {

    override val method: HttpMethod
        get() = HttpMethod.GET

    override val url: String
        get() = baseUrl + "/shared-playlists/" + playlistId

    override fun parseResponse(bytes: ByteArray): ApiResult {
        val gson = Gson()
        val dataStr = bytes.toString(Charsets.UTF_8)
        val playlistInfoEntity = gson.fromJson(dataStr, PlaylistInfoEntity::class.java)
        // The second pass over the same string reads only the tracks key, into a private wrapper.
        val tracksRoot = gson.fromJson(dataStr, RootTrackEntity::class.java)
        val tracksData = tracksRoot.tracks.data
        // Paging uses the unfiltered count, so it matches what the server returned, not what
        // survives the filter.
        val paging = PagingEntity.toPageModel(
            tracksData.size,
            tracksRoot.tracks.paging,
            tracksRoot.tracks.summary
        )
        val filteredData = if (filter != null) {
            val newList = mutableListOf<TrackEntity>()
            for (t in tracksData) {
                if (t.availableTerritories.contains(filter)) newList.add(t)
            }
            newList
        } else tracksData
        return ApiResult(playlistInfoEntity, filteredData, tracksData, paging)
    }

    /**
     * Recomputed on every read, so offset is taken at call time. A null offset adds no key.
     */
    override val queryParams: Map<String, String>
        get() {
            val p = super.queryParams.toMutableMap()
            offset?.let { p["offset"] = it.toString() }
            return p
        }

    private data class RootTrackEntity(@SerializedName("tracks") var tracks: TracksEntity)

    data class ApiResult(
        val playlistInfoEntity: PlaylistInfoEntity,
        val trackEntityList: List<TrackEntity>,
        val allTrackEntityList: List<TrackEntity>,
        val paging: PageModel
    )
}
