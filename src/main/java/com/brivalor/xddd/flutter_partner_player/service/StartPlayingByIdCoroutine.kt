/*
 * Starts playback of a playlist fetched by id together with its media info, then saves it for
 * RestorePlaybackCoroutine. The shared id and title are set first and a start index is chosen. The
 * service queue is then replaced and started, and the id, queue state and start position are
 * written to the restore preferences.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.os.Bundle
import app.catalog.json.TrackEntity
import app.logging.AppLog
import app.media.MediaInfoEntity
import app.playback.StoredPlayQueueState
import app.playback.StoredPlaybackPosition
import kotlin.random.Random

class StartPlayingByIdCoroutine(private val id:String,private val bundle:Bundle?,private val mediaInfo:MediaInfoEntity,private val tracks:List<TrackEntity>,private val index:Int,private val shuffle:Boolean,private val callback: KKPartnerPlayerService.OpenApiPlaybackPreparer) {
    suspend fun run(){
        val service = callback.service

        KKPartnerPlayerService.currentMediaId = id
        // A title in the bundle overrides the displayed title, but the saved queue state below
        // always keeps mediaInfo.title.
        KKPartnerPlayerService.currentMediaTitle = bundle?.getString("title") ?: mediaInfo.title

        val currentTracks = TrackEntity.toTracks(tracks)
        val playTrackIndex = when {
            index != -1 -> index
            // -1 means no index was given. With shuffle, 8 tracks give a start index from 0 to 7;
            // no tracks give 0.
            shuffle && currentTracks.isNotEmpty() -> Random.nextInt(0, currentTracks.size)
            else -> 0
        }

        AppLog.log("KKPartnerPlayerService", "Start Play Playlist: ${KKPartnerPlayerService.currentMediaTitle}")

        service.currentTrackIndex = playTrackIndex
        service.queue.clear()
        service.queue.addAll(currentTracks)
        service.startPlaying(service.queue, service.currentTrackIndex)

        // The position is saved as the start index at 0L, so a later restore begins that track
        // from its start.
        service.restorePrefs.edit()
            .putString("50", id)
            .putString("51", callback.gson.toJson(StoredPlayQueueState(mediaInfo.title, tracks)))
            .putString("52", callback.gson.toJson(StoredPlaybackPosition(playTrackIndex, 0L)))
            .apply()
    }
}
