/*
 * Reads a track from JSON through Gson and turns lists of tracks into catalog Tracks, keeping
 * their order.
 */
package app.catalog.json

import app.catalog.model.Album
import app.catalog.model.Track
import com.google.gson.annotations.SerializedName

data class TrackEntity(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("duration") val duration: Long,
    @SerializedName("url") val url: String,
    @SerializedName("track_number") val trackNumber: Int,
    @SerializedName("explicitness") val explicitness: Boolean,
    @SerializedName("available_territories") val availableTerritories: List<String>,
    @SerializedName("album") val album: AlbumEntity?,
) {
    companion object {
        fun toTracks(entities: List<TrackEntity>): List<Track> = entities.map {
            // Keeps id, name and duration. album is null when absent; otherwise its images and
            // artist go through their mappers. discNumber is always 1.
            Track(it.id, it.name, it.duration, it.album?.let { album ->
                Album(album.name, ImageEntity.mapper.convert(album.images), PersonEntity.mapper.convert(album.artist))
            }, 1)
        }
    }
}
