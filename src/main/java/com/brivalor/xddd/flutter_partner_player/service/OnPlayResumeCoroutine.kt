package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

internal suspend fun onPlayResumeCoroutine(service: KKPartnerPlayerService) {
    // Rebuilds only after a recorded player error, and only when the current player is a
    // SimpleExoPlayer.
    if (!service.playerError) return
    val currentPlayer: Player = service.currentPlayer
    if (currentPlayer !is SimpleExoPlayer) return

    // Index and position are read before the source is replaced so playback resumes at the same
    // point.
    val index = service.currentPlayer.currentWindowIndex
    val position = service.currentPlayer.currentPosition
    val source = service.createConcatenatingMediaSourceFromTracks(service.queue)
    currentPlayer.setMediaSources(listOf(source), index, position)
    currentPlayer.prepare()
    service.playerError = false
}
