package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.Player as l_2
import com.google.android.exoplayer2.SimpleExoPlayer as o_2

internal suspend fun onPlayResumeCoroutine(service: KKPartnerPlayerService) {
    // Rebuilds only after a recorded player error, and only when the current player is an o_2.
    if (!service.playerError) return
    val currentPlayer: l_2 = service.currentPlayer
    if (currentPlayer !is o_2) return

    // Index and position are read before the source is replaced so playback resumes at the same
    // point.
    val index = service.currentPlayer.currentWindowIndex
    val position = service.currentPlayer.currentPosition
    val exoPlayer = service.currentPlayer as o_2
    val queue = service.mediaTree
    val source = service.createConcatenatingMediaSourceFromTracks(queue)
    exoPlayer.setMediaSources(listOf(source), index, position)
    exoPlayer.prepare()
    service.playerError = false
}
