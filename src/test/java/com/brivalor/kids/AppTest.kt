/*
 * Robolectric tests of app start-up through AppHost: the first state event reports a stopped
 * player, the Auto root lists the MUSIC and STORY categories, and the plugin shows the cast dialog
 * only while MainActivity is started.
 */
package com.brivalor.kids

import com.brivalor.kids.example.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    // Start: the Application, MainActivity and the service connect; the plugin reports, Auto browses.
    @Test
    fun appStartsAndServiceConnects() {
        val host = AppHost().start()
        assertTrue(host.context is BrivalorKidsApplication)
        val first = JSONObject(host.events.first())
        assertEquals("stop", first.getJSONObject("playback_state").getString("play_state"))
        assertEquals(listOf("MUSIC", "STORY"), host.autoChildren().map { it.mediaId })
        // With only a title and no media_id, startPlay answers "success false".
        assertEquals("success false", host.call("flutter_partner_player", "startPlay", "{\"media_title\":\"x\"}"))
    }

    // MainActivity hands the controller to the plugin on connect and releases it on stop.
    @Test
    fun activityHandsControllerAndReleasesIt() {
        val host = AppHost().start()
        host.call("flutter_partner_player", "showCastDialog")
        host.pump(400)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // Reset clears the latest dialog, so the null after stop shows that no dialog was opened
        // once the activity stopped.
        ShadowDialog.reset()
        host.activityController.pause().stop()
        host.call("flutter_partner_player", "showCastDialog")
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
