package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.l_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setCurrentPlayerCoroutine(
    newPlayer: l_2,
    service: KKPartnerPlayerService,
    indexRef: Ref.IntRef,
    positionRef: Ref.LongRef,
    playWhenReadyRef: Ref.BooleanRef,
    previousPlayer: l_2
) {

    // The source is built off Main; only attaching it runs on Main, and only for the exo player
    // with a non-empty queue.
    if (newPlayer === KKPartnerPlayerService.getExoPlayerOf(service) && KKPartnerPlayerService.getQueueOf(service).isNotEmpty()) {
        val queue = KKPartnerPlayerService.getQueueOf(service)
        val source = KKPartnerPlayerService.createConcatenatingMediaSourceFromTracks(service, queue)
        withContext(Dispatchers.Main) {
            setPlayerOnMainCoroutine(
                service, source, playWhenReadyRef
            )
        }
    }

    // -1: no item index to restore
    if (indexRef.element != -1 && KKPartnerPlayerService.getQueueOf(service).isNotEmpty()) {
        // This runs after that attach, so the seek targets the new source.
        KKPartnerPlayerService.setCurrentItem(service, indexRef.element, positionRef.element, playWhenReadyRef.element)
    }

    withContext(Dispatchers.Main) {
        setPlayWhenReadyCoroutine(previousPlayer)
    }
}
