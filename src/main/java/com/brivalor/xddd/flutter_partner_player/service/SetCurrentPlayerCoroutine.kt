/*
 * Hands playback over to a new player. The service's ExoPlayer gets a rebuilt queue source, then
 * the saved item is reapplied, and the previous player is stopped last, on the main dispatcher.
 */
package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setCurrentPlayerCoroutine(
    newPlayer: Player,
    service: KKPartnerPlayerService,
    indexRef: Ref.IntRef,
    positionRef: Ref.LongRef,
    playWhenReadyRef: Ref.BooleanRef,
    previousPlayer: Player
) {

    if (newPlayer === service.exoPlayer && service.queue.isNotEmpty()) {
        val source = service.createConcatenatingMediaSourceFromTracks(service.queue)
        // The source is built on the calling dispatcher; only the player calls switch to Main.
        withContext(Dispatchers.Main) {
            setPlayerOnMainCoroutine(
                service, source, playWhenReadyRef, indexRef.element, positionRef.element
            )
        }
    }

    // After an ExoPlayer rebuild, setPlayerOnMainCoroutine has cleared playWhenReadyRef, so false
    // is passed here.
    if (indexRef.element != C.INDEX_UNSET && service.queue.isNotEmpty()) {
        service.setCurrentItem(indexRef.element, positionRef.element, playWhenReadyRef.element)
    }

    withContext(Dispatchers.Main) {
        stopPlayerCoroutine(previousPlayer)
    }
}
