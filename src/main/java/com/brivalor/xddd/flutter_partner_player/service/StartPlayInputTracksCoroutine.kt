/*
 * Starts playback of a track list supplied by the caller and saves it for later restore. It sets
 * the shared media id and title and picks a start index. It then replaces the service queue,
 * starts playing and saves the id, queue state and position under the keys that
 * RestorePlaybackCoroutine reads.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.os.Bundle
import app.catalog.json.TrackEntity
import app.logging.AppLog
import app.playback.StoredPlayQueueState
import app.playback.StoredPlaybackPosition
import kotlin.random.Random

class StartPlayInputTracksCoroutine(private val id:String,private val bundle:Bundle?,private val tracks:List<TrackEntity>,private val index:Int,private val shuffle: Boolean,private val callback: KKPartnerPlayerService.OpenApiPlaybackPreparer) {
    suspend fun run(){
        val service = callback.service

        KKPartnerPlayerService.currentMediaId = id
        // Without a title in the bundle, a fixed default title is shown and also saved.
        KKPartnerPlayerService.currentMediaTitle = bundle?.getString("title") ?: "BRIVALOR Kids"

        val currentTracks = TrackEntity.toTracks(tracks)
        // -1 means no index was given. With shuffle, 5 tracks give a start index from 0 to 4; no
        // tracks give 0.
        val playTrackIndex = when {
            index != -1 -> index
            shuffle && currentTracks.isNotEmpty() -> Random.nextInt(0, currentTracks.size)
            else -> 0
        }

        AppLog.log("KKPartnerPlayerService", "Start Play Playlist by tracks: ${KKPartnerPlayerService.currentMediaTitle}")

        service.currentTrackIndex = playTrackIndex
        service.queue.clear()
        service.queue.addAll(currentTracks)
        service.startPlaying(service.queue, service.currentTrackIndex)

        // The saved position is the start index at offset 0L; apply writes asynchronously, after
        // playback has already started.
        service.restorePrefs.edit()
            .putString("50", id)
            .putString("51", callback.gson.toJson(StoredPlayQueueState(KKPartnerPlayerService.currentMediaTitle ?: "",tracks)))
            .putString("52", callback.gson.toJson(StoredPlaybackPosition(playTrackIndex, 0L)))
            .apply()
    }
}
