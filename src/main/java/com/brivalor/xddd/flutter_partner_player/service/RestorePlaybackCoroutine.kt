/*
 * Restores the last saved playlist after a restore request. It first applies the bundle's auth
 * token, then takes one of three paths: it refuses while casting, rebuilds queue and position from
 * the preferences written by the start-playing coroutines, or marks the session stopped when the
 * saved media id differs. The three preference keys are read together, so they must be written
 * together, as the start coroutines do. When a receiver is given, it gets result code 200 on every
 * path.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.PlaybackStateCompat
import app.catalog.json.TrackEntity
import app.logging.AppLog
import app.catalog.model.Track
import app.playback.StoredPlayQueueState
import app.playback.StoredPlaybackPosition
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RestorePlaybackCoroutine(private val bundle: Bundle?, private val callback: KKPartnerPlayerService.OpenApiPlaybackPreparer, private val player: Player, private val receiver: ResultReceiver?) {
    suspend fun run() {
        val service = callback.service
        // Restore for Auth
        val token = bundle?.getString("token") ?: ""
        service.updateAuthToken(token)

        // Casting is not restored
        val castPlayer = withContext(Dispatchers.Main) {
            service.castPlayer
        }
        if (player === castPlayer) {
            service.mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1f)
                    .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, "Casting don't restore.")
                    .build()
            )
            receiver?.send(200, Bundle())
            return
        }

        val restoreId = bundle?.getString("restore_media_id") ?: ""
        val prefs = service.restorePrefs
        // Only the playlist whose id was saved under key "50" can be restored; keys "51" and "52"
        // hold its queue state and its index and position.
        if (prefs.getString("50", "") == restoreId) {
            // Restore Playlist
            KKPartnerPlayerService.currentMediaId = restoreId
            val gson = callback.gson
            val playQueueState = gson.fromJson<StoredPlayQueueState>(
                prefs.getString("51", "{}"),
                StoredPlayQueueState::class.java
            )
            val playbackPosition = gson.fromJson<StoredPlaybackPosition>(
                prefs.getString("52", "{}"),
                StoredPlaybackPosition::class.java
            )

            val tracks: List<Track> = TrackEntity.toTracks(playQueueState.trackEntityList)

            AppLog.log("KKPartnerPlayerService", "Restore Playlist: ${playQueueState.mediaTitle}")

            service.currentTrackIndex = playbackPosition.index
            // The queue is cleared and refilled in place, so service.queue holds exactly the
            // restored tracks before startPlaying receives it.
            service.queue.clear()
            service.queue.addAll(tracks)
            service.startPlaying(service.queue, playbackPosition.index, playbackPosition.position, false)
        } else {
            // Can't Restore Other Playlist
            val msg = "Restore media data not found: $restoreId"
            AppLog.log("KKPartnerPlayerService", msg)

            service.mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1f)
                    .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, msg)
                    .build()
            )
        }

        receiver?.send(200, Bundle())
    }


}
