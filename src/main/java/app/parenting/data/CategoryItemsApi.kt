/*
 * Fetches one page of a category's playlists by GET, with limit and offset sent as params. parse
 * decodes the UTF-8 body into RootEntity and maps its data list in order through toSong, giving
 * one Song per playlist.
 */
package app.parenting.data

import app.catalog.json.ImageEntity
import app.catalog.json.PersonEntity
import app.catalog.json.PlaylistInfoEntity
import app.http.HttpMethod
import app.model.Song
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Date

class CategoryItemsApi(private val categoryId: String, private val limit: Int = 50, private val offset: Int = 0) : BaseApi<List<Song>>() {

    override val url: String
        get() = "https://api-parenting.service.example/v1/api/category/$categoryId"

    override fun method(): HttpMethod = HttpMethod.GET

    override fun params(): Map<String, String> = mapOf(
        "limit" to limit.toString(),
        "offset" to offset.toString(),
    )

    override fun parse(bytes: ByteArray): List<Song> {
        val json = bytes.toString(Charsets.UTF_8)
        val root = Gson().fromJson(json, RootEntity::class.java)

        return root.dataList.map(::toSong)
    }

    private fun toSong(entity: PlaylistInfoEntity): Song {

        return Song(
            entity.id,
            entity.title,
            entity.description,
            Date(entity.updatedAt.toLong()).time,
            PersonEntity.mapper.convert(entity.owner),
            ImageEntity.mapper.convert(entity.images),
            entity.url
        )
    }

    /**
     * Only the top-level data array is bound, so Gson skips any other response fields.
     */
    private data class RootEntity(
        @SerializedName("data") val dataList: List<PlaylistInfoEntity>,
    )
}
