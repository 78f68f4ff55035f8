/*
 * List kinds, each with the string key it is known by: "playlist" or "album".
 */
package playback

enum class PlaylistType(val key: String) {
    PLAYLIST("playlist"),
    ALBUM("album"),
}
