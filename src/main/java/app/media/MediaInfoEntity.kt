/*
 * Gives albums and playlists one shared description, with Gson keys for each field. The factory
 * builds it from either catalog entity and prefixes the id with album. or playlist. so the kind
 * stays visible. Only title can be read from outside the class.
 */
package app.media

import app.catalog.json.AlbumEntity
import app.catalog.json.ImageEntity
import app.catalog.json.PersonEntity
import app.catalog.json.PlaylistInfoEntity
import com.google.gson.annotations.SerializedName

data class MediaInfoEntity(
    @SerializedName("id")
    private val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    private val description: String,
    @SerializedName("url")
    private val url:String,
    @SerializedName("updated_at")
    private val updateDescription:String,
    @SerializedName("images")
    private val coverImages: List<ImageEntity>,
    @SerializedName("owner")
    private val owner: PersonEntity
) {
    companion object Factory {
        fun fromAlbum(album: AlbumEntity): MediaInfoEntity = album.let {
            // Albums have no description, so it is empty; a missing release date becomes an empty
            // updated_at, and the artist is copied into a PersonEntity with a null description
            // made empty. Example: album id 42 gets id album.42.
            MediaInfoEntity("album.${it.id}", it.name, "", it.url, it.releaseDate ?: "", it.images, (album.artist).let { artist ->
                PersonEntity(artist.id, artist.name, artist.description ?: "", artist.images, artist.url)
            })
        }

        fun fromPlaylist(playlist: PlaylistInfoEntity): MediaInfoEntity = playlist.let {
            // Playlist fields map straight across, and the owner entity is reused as it is.
            MediaInfoEntity("playlist.${it.id}", it.title, it.description, it.url, it.updatedAt, it.images, it.owner)
        }
    }
}
