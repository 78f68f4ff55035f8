package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.l_2
import com.google.android.exoplayer2.o_2

internal suspend fun onPlayResumeCoroutine(service: KKPartnerPlayerService) {
    // Rebuilds only after a recorded player error, and only when the current player is an o_2.
    if (!KKPartnerPlayerService.isPlayerErrorOf(service)) return
    val currentPlayer: l_2 = KKPartnerPlayerService.getCurrentPlayerOf(service)
    if (currentPlayer !is o_2) return

    // Index and position are read before the source is replaced so playback resumes at the same
    // point.
    val index = KKPartnerPlayerService.getCurrentPlayerOf(service).m()
    val position = KKPartnerPlayerService.getCurrentPlayerOf(service).w()
    val exoPlayer = KKPartnerPlayerService.getCurrentPlayerOf(service) as o_2
    val queue = KKPartnerPlayerService.getQueueOf(service)
    val source = KKPartnerPlayerService.createConcatenatingMediaSourceFromTracks(
        service = service,
        tracks = queue
    )
    exoPlayer.T(source)
    KKPartnerPlayerService.getCurrentPlayerOf(service).d(index, position)
    KKPartnerPlayerService.setPlayerErrorOf(service, false)
}
