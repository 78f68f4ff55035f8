/*
 * Robolectric tests of the playback service through AppHost: the notification and its media-button
 * actions, skipping past refused tickets, the mapping of player errors to codes, and Android Auto
 * browsing and playback. Each test sends plugin calls with JSON arguments, then waits on the last
 * JSON state event until a condition holds; start sends the token before the play request.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.playback.ErrorMessageProvider
import com.brivalor.kids.example.AppHost
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started host.
     */
    private val host = AppHost().start()
    private fun last() = JSONObject(host.events.last())
    private fun state() = last().getJSONObject("playback_state").getString("play_state")
    /**
     * When until gives false, the failure message carries the last two events, showing the state
     * the service stopped in.
     */
    private fun await(what: String, check: () -> Boolean) = assertTrue("$what: ${host.events.takeLast(2)}", host.until(check = check))
    private fun start(token: String, mediaId: String) {
        host.call(PLAYER, "updateAuthStatus", "{\"token\":\"$token\"}")
        host.call(PLAYER, "startPlay", "{\"media_id\":\"$mediaId\",\"start_index\":0,\"territory\":\"TW\"}")
    }

    // The notification, media buttons from its actions, and headphones unplugged.
    @Test
    fun notificationButtonsAndNoisy() {
        start("premium-token-0001", "playlist.playlist-sing-along1")
        await("playing") { state() == "playing" && host.notification().contains("foreground=true") }
        // While playing, the notification shows the title, the artist text, the Previous, Pause
        // and Next actions, and artwork.
        assertTrue(host.notification(), host.notification().startsWith("title=Wake Up Song text=Sunny Band actions=[Previous, Pause, Next] art=true"))
        assertTrue(host.service.mediaController.metadata.description.iconUri.toString().endsWith("/sunny-500.png"))
        host.button("pause")
        // Paused, the middle action turns to Play and the notification leaves the foreground.
        await("button pause") { state() == "pause" && host.notification().endsWith("actions=[Previous, Play, Next] art=true foreground=false") }
        host.button("play")
        await("button play") { state() == "playing" }
        host.button("next")
        await("button next") { last().getInt("current_index") == 1 }
        host.button("previous")
        await("button previous") { last().getInt("current_index") == 0 }
        host.noisy()
        // Unplugging pauses; it does not stop.
        await("noisy") { state() == "pause" }
        host.button("stop")
        await("button stop") { state() == "stop" }
        // A state that allows no previous, as at a first track: compact slots only for the added actions.
        val session = MediaSessionCompat(host.context, "first-track").apply { setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_NEXT).setState(PlaybackStateCompat.STATE_PAUSED, 0, 0f).build()) }
        // The notification is built from a separate session's token, so its actions follow that
        // session's state alone.
        val built = host.service.notificationBuilder.buildNotification(session.sessionToken)
        assertEquals(listOf("Play", "Next"), built.actions.map { it.title.toString() })
        // The compact indexes point into the built action list: Play at 0 and Next at 1.
        assertEquals(listOf(0, 1), built.extras.getIntArray("android.compactActions")!!.toList())
    }

    // A ticket refused as not premium skips on; after a player error, play rebuilds the queue.
    @Test
    fun ticketErrorsSkipAndPlayRebuilds() {
        start("basic-token-00001", "playlist.playlist-sing-along1")
        // Code 7 with an index above 0 shows that the refused first track was followed by a skip.
        await("skipped") { last().optJSONObject("error_info")?.getInt("error_code") == 7 && last().getInt("current_index") > 0 }
        host.call(PLAYER, "updateAuthStatus", "{\"token\":\"premium-token-0001\"}")
        // Play alone, with no new startPlay, gets the queue playing again.
        host.call(PLAYER, "play")
        await("rebuilt") { state() == "playing" }
        val provider = ErrorMessageProvider(Gson())
        // Builds a source error from an HTTP response with the given status and body, and keeps
        // the code, the first of the provider's pair.
        fun codeOf(status: Int, body: String) = provider.getErrorMessage(ExoPlaybackException.createForSource(
            InvalidResponseCodeException(status, "Forbidden", emptyMap(), DataSpec(Uri.EMPTY), body.toByteArray()))).first
        // A 403 whose API code is 0, 1 or 4 maps to 3, 7 or 5; a 403 with code 9 or with a body
        // that is not JSON gives 0; a 404 gives 2.
        assertEquals(listOf(3, 7, 5, 0, 0, 2), listOf(codeOf(403, api(0)), codeOf(403, api(1)), codeOf(403, api(4)),
            codeOf(403, api(9)), codeOf(403, "not json"), codeOf(404, "")))
    }

    // Android Auto: the root with the stored token, categories, playlists, and playing from them.
    @Test
    fun androidAutoBrowsesAndPlays() {
        host.call(PLAYER, "initPlayStatus", "{\"token\":\"premium-token-0001\"}")
        val root = host.autoChildren()
        // The favourite entry comes first, then the two categories; only the part before the first
        // dot is compared.
        assertEquals(listOf("favorite", "MUSIC", "STORY"), root.map { it.mediaId!!.substringBefore('.') })
        assertEquals("playlist.playlist-bedtime-002", host.autoChildren("CATEGORY/category-music-mixed")[1].mediaId)
        host.autoPlay("playlist.playlist-bedtime-002", Bundle().apply { putString("territory", "TW") })
        await("playlist") { state() == "playing" && last().getJSONArray("queued_items").length() == 2 }
        // After playing, that playlist is the first child of the root.
        assertEquals("playlist.playlist-bedtime-002", host.autoChildren().first().mediaId)
        host.autoPlay(root[0].mediaId!!, root[0].description.extras)
        await("favourites") { state() == "playing" && last().getJSONArray("queued_items").length() == 4 }
        host.pump(1500)
        // Extras carrying an error code and message make the service report an error state with
        // that message instead of playing.
        host.autoPlay("playlist.playlist-sing-along1", Bundle().apply { putInt("error_code", 3); putString("error_message", "upgrade") })
        await("refused") { state() == "error" && last().getJSONObject("error_info").getString("error_message") == "upgrade" }
        // The refused request leaves the four favourite tracks queued.
        assertEquals(4, last().getJSONArray("queued_items").length())
    }

    /**
     * An API error body with the given code, as fed to codeOf.
     */
    private fun api(code: Int) = "{\"error\":{\"code\":$code,\"message\":\"m\"}}"

    private companion object {
        const val PLAYER = "flutter_partner_player"
    }
}
