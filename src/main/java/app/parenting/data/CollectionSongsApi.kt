/*
 * Requests one page of the user's collected songs, sending the access token, limit and offset as
 * params. parse decodes the UTF-8 JSON into ResultEntity and returns a Result that pairs the track
 * list with a PageModel.
 */
package app.parenting.data

import app.catalog.json.PagingEntity
import app.catalog.json.SummaryEntity
import app.catalog.json.TrackEntity
import app.http.HttpMethod
import app.model.PageModel
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class CollectionSongsApi(
    private val token: String,
    private val limit: Int = 200,
    private val offset: Int = 0,
) : BaseApi<CollectionSongsApi.Result>() {

    override val url: String
        get() = baseUrl + "/v1/api/user-collection/song"

    override fun method(): HttpMethod = HttpMethod.GET

    override fun params(): Map<String, String> = mapOf(
        "access_token" to token,
        "limit" to limit.toString(),
        "offset" to offset.toString(),
    )

    override fun parse(bytes: ByteArray): Result {
        val entity = Gson().fromJson(bytes.toString(Charsets.UTF_8), ResultEntity::class.java)
        // PageModel gets whether this page held any songs plus the server's paging offset, so an
        // empty songs array yields false with that offset.
        return Result(entity.trackList.toList(), PageModel(entity.trackList.isNotEmpty(), entity.pagingEntity.offset))
    }

    /**
     * Public result returned by parse, separate from the Gson-bound ResultEntity below.
     */
    data class Result(val trackList: List<TrackEntity>, val paging: PageModel)

    data class ResultEntity(
        @SerializedName("songs") val trackList: List<TrackEntity>,
        @SerializedName("paging") val pagingEntity: PagingEntity,
        @SerializedName("summary") val summary: SummaryEntity,
    )
}
