/*
 * Song with its owner artist, artworks, update time as a Long, and URL.
 */
package app.model

import app.catalog.model.Artist
import app.catalog.model.Artwork

data class Song(
    val id: String,
    val title: String,
    val subtitle: String,
    val updatedAt: Long,
    val owner: Artist,
    val artworks: List<Artwork>,
    val url: String,
)
