/*
 * Runs catalog requests against a local stub server with a stored token. Covered are the album and
 * playlist sources with territory filtering, the Auto tree from ParentingAndroidAutoManager, and
 * how an HTTP 401 travels from HttpResponseException to the player's error event. await turns
 * callback results into return values.
 */
package app.media

import api.AlbumRequest
import app.catalog.json.TrackEntity
import app.http.HttpResponseException
import app.mileria.SessionRepository
import app.request.start
import auto.ParentingAndroidAutoManager
import com.brivalor.kids.example.AppHost
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.CatalogServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CatalogRequestsTest {
    /**
     * Runs before each test, so the wrong token set in httpError does not carry into later tests.
     */
    @Before fun setUp() {
        CatalogServer.start()
        SessionRepository.instance.token = "premium-token-0001"
    }

    /**
     * Blocks the test thread until the callback fires, for up to 20 seconds. A timeout fails the
     * assertion; otherwise the value passed to the callback is returned.
     */
    private fun await(go: ((Any?) -> Unit) -> Unit): Any? {
        val latch = CountDownLatch(1)
        var result: Any? = null
        go { result = it; latch.countDown() }
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return result
    }

    /**
     * The error callback also passes its Throwable to done, so a failed load makes the cast to
     * Pair throw.
     */
    @Suppress("UNCHECKED_CAST")
    private fun load(source: MediaSource, id: String, territory: String?) = await { done ->
        source.load(id, territory, { done(it) }) { info, tracks -> done(info to tracks) }
    } as Pair<MediaInfoEntity, List<TrackEntity>>

    // Album info and album pages: info, every page, album link, territory filter.
    @Test fun album() {
        // With territory HK, 3 of the album's 5 tracks are kept.
        val (info, tracks) = load(AlbumSource(), "album-sunny-songs-01", "HK")
        assertEquals("Sunny Songs", info.title)
        // The info id puts the "album." prefix before the album id.
        assertTrue(info.toString(), info.toString().startsWith("MediaInfoEntity(id=album.album-sunny-songs-01,"))
        assertEquals(listOf("track-0001-wake-up", "track-0003-breakfast", "track-0004-walk-to-school"), tracks.map { it.id })
        // Every track links back to the album by both id and name.
        assertTrue(tracks.all { it.album?.id == "album-sunny-songs-01" && it.album?.name == "Sunny Songs" })
        // No territory filters nothing, as in the playlist request.
        assertEquals(5, load(AlbumSource(), "album-sunny-songs-01", null).second.size)
    }

    // Playlist: embedded first page, then SharedPlaylistTracksRequest pages.
    @Test fun playlist() {
        val (info, tracks) = load(PlaylistSource(), "playlist-sing-along1", "TW")
        assertTrue(info.toString().startsWith("MediaInfoEntity(id=playlist.playlist-sing-along1, title=Sing Along,"))
        // substring(6, 10) takes the four digits after "track-", so "track-0001-wake-up" gives
        // "0001".
        assertEquals(listOf("0001", "0002", "0003", "0006", "0007"), tracks.map { it.id.substring(6, 10) })
        // For HK, the bedtime playlist keeps 1 of its 2 tracks.
        assertEquals(listOf("track-0009-good-night"), load(PlaylistSource(), "playlist-bedtime-002", "HK").second.map { it.id })
        assertEquals(2, load(PlaylistSource(), "playlist-bedtime-002", null).second.size)
    }

    // Auto: main categories, category items with token info, collection songs as favourites.
    @Test fun autoCatalog() {
        val auto = ParentingAndroidAutoManager()
        // The children of MUSIC are category ids prefixed with "CATEGORY/".
        assertEquals(listOf("CATEGORY/category-music-songs", "CATEGORY/category-music-mixed"),
            auto.loadChildren("premium-token-0001", "MUSIC")!!.map { it.mediaId })
        // A basic token still gets a playable item, but its extras mark it with error_code 3; the
        // premium token's item has no such mark.
        val basic = auto.loadChildren("basic-token-00001", "CATEGORY/category-music-songs")!!.single()
        assertEquals("playlist.playlist-sing-along1", basic.mediaId)
        assertTrue(basic.isPlayable)
        assertEquals(3, basic.description.extras!!.getInt("error_code"))
        val premium = auto.loadChildren("premium-token-0001", "CATEGORY/category-music-songs")!!.single()
        assertEquals("playlist.playlist-sing-along1", premium.mediaId)
        assertTrue(premium.description.extras?.containsKey("error_code") != true)
        val root = auto.loadChildren("premium-token-0001", "ROOT")!!
        // The root ids, cut at '.', give favorite, MUSIC and STORY, in that order.
        assertEquals(listOf("favorite", "MUSIC", "STORY"), root.map { it.mediaId!!.substringBefore('.') })
        // The first root item's extras carry the collection tracks as a JSON array of objects,
        // each with an id.
        val json = root[0].description.extras!!.getString("tracks_json")
        assertEquals(listOf("track-0001-wake-up", "track-0004-walk-to-school", "track-0006-owl-wakes", "track-0008-star-count"),
            JsonParser.parseString(json).asJsonArray.map { it.asJsonObject["id"].asString })
    }

    // Errors: HTTP failure → HttpResponseException(code, body) → "[code] body" error state.
    @Test fun httpError() {
        // The stub answers this token with 401.
        SessionRepository.instance.token = "wrong-token-00001"
        // start runs on its default IO scope. Both handlers complete await, so the failure comes
        // back as the result.
        val error = await { done -> AlbumRequest("album-sunny-songs-01").start({ done(it) }) { done(it) } }
        assertTrue(error.toString(), error is HttpResponseException)
        error as HttpResponseException
        assertEquals(401, error.code)
        // The error body decoded as UTF-8; the player's event message must end with it.
        val body = error.body!!.toString(Charsets.UTF_8)
        assertTrue(body, body.contains("invalid token"))
        val host = AppHost().start()
        // The same failure through the plugin channel: set the wrong token, then start a playlist.
        host.call("flutter_partner_player", "updateAuthStatus", """{"token":"wrong-token-00001"}""")
        host.call("flutter_partner_player", "startPlay", """{"media_id":"playlist.playlist-sing-along1","start_index":0,"territory":"TW"}""")
        assertTrue(host.events.toString(), host.until { host.events.any { "[401]" in it } })
        // Reads error_info.error_message from the last event that contains "[401]".
        val message = JsonParser.parseString(host.events.last { "[401]" in it }).asJsonObject["error_info"].asJsonObject["error_message"].asString
        assertTrue(message, message.endsWith("Error: [401] $body"))
    }
}
