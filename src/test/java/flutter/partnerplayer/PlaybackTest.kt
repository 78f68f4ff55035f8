/*
 * Robolectric tests of the plugin's player calls through AppHost: starting a playlist, an album or
 * given tracks, the transport controls, shuffle and repeat with their stored preferences, the
 * ticket URL settings, and restoring a queue after the task is removed. Each call sends a method
 * name with JSON arguments; the helpers read the last JSON state event, and await polls until a
 * condition holds. The territory given to startPlay decides which album tracks are queued.
 */
package flutter.partnerplayer

import android.content.Intent
import android.preference.PreferenceManager
import com.brivalor.kids.example.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val host = AppHost().start()
    private fun last() = JSONObject(host.events.last())
    private fun state() = last().getJSONObject("playback_state").getString("play_state")
    private fun index() = last().getInt("current_index")
    private fun play(args: String) = host.call(PLAYER, "startPlay", args)
    private fun token(token: String) = host.call(PLAYER, "updateAuthStatus", "{\"token\":\"$token\"}")
    private fun await(what: String, check: () -> Boolean) = assertTrue(what, host.until(check = check))

    // startPlay of a playlist, the transport controls, ask_latest_state, the play count and the Play event.
    @Test
    fun playlistPlaysAndControlsChangeWhatPlays() {
        token("premium-token-0001")
        // A media_id makes startPlay answer "success true"; start_index 1 picks the second
        // playlist item.
        assertEquals("success true", play("{\"media_id\":\"playlist.playlist-sing-along1\",\"start_index\":1,\"territory\":\"TW\",\"media_title\":\"Sing\"}"))
        // The state passes through preparing before playing at index 1.
        await("preparing") { state() == "preparing" }
        await("playing") { state() == "playing" && index() == 1 }
        // Index 1 of this playlist is track-0002-brush-teeth, and the queue holds five items.
        assertEquals("track-0002-brush-teeth", last().getJSONObject("current_track").getString("id"))
        assertEquals(5, last().getJSONArray("queued_items").length())
        assertEquals("playlist.playlist-sing-along1", last().getString("current_media_id"))
        // context_info is a JSON string inside the event, hence the escaped quotes; exactly one
        // event carries play_count 1.
        await("play count once") { host.events.count { it.contains("\"context_info\":\"{\\\"play_count\\\": 1}\"") } == 1 }
        await("Play event") { ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("ITEM_ID=track-0002-brush-teeth ITEM_LIST=playlist") } }
        // Each logged Play is reduced to its ITEM_ID; a list holding one id shows that no other
        // track logged a Play.
        assertEquals("one Play, for the started track", listOf("track-0002-brush-teeth"),
            ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringAfter("ITEM_ID=").substringBefore(" ") })
        host.call(PLAYER, "skip_to_next")
        await("next") { index() == 2 }
        host.call(PLAYER, "skip_to_previous")
        await("previous") { index() == 1 }
        // Queue id 4 lands on index 4, so in this queue the ids follow positions.
        host.call(PLAYER, "skip_to_queue_id", "{\"queueId\":4}")
        await("queue item") { index() == 4 && state() == "playing" }
        host.call(PLAYER, "seek", "{\"position\":9000}")
        // At least 9000, since the position keeps moving while playing.
        await("seek") { last().getJSONObject("playback_state").getLong("position") >= 9000 }
        host.call(PLAYER, "pause")
        await("pause") { state() == "pause" }
        // The count is taken before asking, so events[count] is the answer and not an earlier
        // event.
        val count = host.events.size
        host.call(PLAYER, "ask_latest_state")
        await("answer") { host.events.size > count }
        assertEquals("pause", JSONObject(host.events[count]).getJSONObject("playback_state").getString("play_state"))
        host.call(PLAYER, "play")
        await("play") { state() == "playing" }
        host.call(PLAYER, "stop")
        await("stop") { state() == "stop" }
    }

    // startPlay of an album and of given tracks; shuffle and the repeat cycle reach player and preferences.
    @Test
    fun albumTracksJsonShuffleAndRepeat() {
        token("premium-token-0001")
        play("{\"media_id\":\"album.album-sunny-songs-01\",\"start_index\":0,\"territory\":\"HK\"}")
        await("album") { state() == "playing" }
        // In HK the album queues three tracks, without track-0002-brush-teeth.
        assertEquals(listOf("track-0001-wake-up", "track-0003-breakfast", "track-0004-walk-to-school"),
            last().getJSONArray("queued_items").let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("id_media") } })
        val prefs = PreferenceManager.getDefaultSharedPreferences(host.context)
        host.call(PLAYER, "shuffle", "{\"isActive\":true}")
        await("shuffle") { last().getString("shuffle_mode") == "shuffle" && prefs.getBoolean("31", false) }
        // Repeat gets the current mode and stores the next one: none gives 1, one gives 2, all
        // gives 0.
        for ((from, to) in listOf("none" to 1, "one" to 2, "all" to 0)) {
            host.call(PLAYER, "repeat", "{\"current_mode\":\"$from\"}")
            await("repeat after $from") { prefs.getInt("32", -1) == to }
        }
        // After the full cycle the reported mode is back to none.
        await("repeat reported") { last().getString("repeat_mode") == "none" }
        val tracks = "[{\"id\":\"track-0006-owl-wakes\",\"name\":\"Owl\",\"duration\":30000,\"url\":\"u\",\"track_number\":1,\"explicitness\":false,\"available_territories\":[\"TW\"]}," +
            "{\"id\":\"track-0008-star-count\",\"name\":\"Stars\",\"duration\":30000,\"url\":\"u\",\"track_number\":2,\"explicitness\":false,\"available_territories\":[\"TW\"]}]"
        // media_tracks_json supplies the queue directly, and media_title becomes
        // current_media_title.
        play(JSONObject().put("media_id", "favorite.1").put("media_title", "Mine").put("start_index", 1).put("media_tracks_json", tracks).toString())
        await("tracks") { state() == "playing" && last().getJSONArray("queued_items").length() == 2 && index() == 1 }
        assertEquals("Mine", last().getString("current_media_title"))
        // No track of the album in the territory: an empty queue starts, and preparing ends.
        play("{\"media_id\":\"album.album-sunny-songs-01\",\"start_index\":0,\"territory\":\"JP\"}")
        await("empty queue") { state() == "stop" && host.service.exoPlayer.currentTimeline.isEmpty }
    }

    // The token, device id prefix and ticket location reach the ticket; restore resumes or reports.
    @Test
    fun ticketSettingsAndRestore() {
        // The prefix and location are set before the play request, so the ticket URL of the
        // current item carries both.
        host.call(PLAYER, "set_device_id_prefix", "{\"prefix\":\"kid-\"}")
        host.call(PLAYER, "set_ticket_redirect_location", "{\"location\":\"https://api.service.example/v1\"}")
        token("basic-token-00001")
        play("{\"media_id\":\"playlist.playlist-bedtime-002\",\"start_index\":0,\"territory\":\"TW\"}")
        // A basic account's ticket is refused with code 7.
        await("not premium") { last().optJSONObject("error_info")?.getInt("error_code") == 7 }
        val uri = host.service.exoPlayer.currentMediaItem!!.playbackProperties!!.uri.toString()
        // The URL is the location, then /ticket/ and the track id, with a device_id that starts
        // with the prefix.
        assertTrue(uri, uri.matches(Regex("https://api\\.service\\.example/v1/ticket/track-[0-9a-z-]+\\?device_id=kid-.*")))
        // initPlayStatus also replaces the token, here with a premium one.
        host.call(PLAYER, "initPlayStatus", "{\"token\":\"premium-token-0001\"}")
        play("{\"media_id\":\"playlist.playlist-sing-along1\",\"start_index\":2,\"territory\":\"TW\"}")
        await("playing") { state() == "playing" && index() == 2 }
        host.service.onTaskRemoved(Intent())
        await("removed") { state() == "stop" }
        host.call(PLAYER, "initPlayStatus", "{\"token\":\"premium-token-0001\",\"restore_media_id\":\"playlist.playlist-sing-along1\"}")
        // Restoring the same media id rebuilds all five items at index 2, paused rather than
        // playing.
        await("restored") { state() == "pause" && index() == 2 && last().getJSONArray("queued_items").length() == 5 }
        host.call(PLAYER, "stop")
        await("stop") { state() == "stop" }
        host.call(PLAYER, "initPlayStatus", "{\"token\":\"premium-token-0001\",\"restore_media_id\":\"playlist.unknown\"}")
        // The count is taken after the failed restore, so events must still follow for the next
        // startPlay.
        val count = host.events.size
        play("{\"media_id\":\"playlist.playlist-bedtime-002\",\"start_index\":0,\"territory\":\"TW\"}")
        await("events after a failed restore") { host.events.size > count && state() == "playing" }
    }

    private companion object {
        const val PLAYER = "flutter_partner_player"
    }
}
