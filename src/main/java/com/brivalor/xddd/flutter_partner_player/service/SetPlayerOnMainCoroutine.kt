package com.brivalor.xddd.flutter_partner_player.service

import kotlin.jvm.internal.Ref
import com.google.android.exoplayer2.source.ConcatenatingMediaSource as g_2

internal fun setPlayerOnMainCoroutine(
    service: KKPartnerPlayerService,
    source: g_2,
    playWhenReadyRef: Ref.BooleanRef
) {
    // Clearing the ref makes the caller's later setCurrentItem pass false.
    service.exoPlayer.prepare(source)
    playWhenReadyRef.element = false
}
