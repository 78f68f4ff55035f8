package com.brivalor.xddd.flutter_partner_player.service

import kotlin.jvm.internal.Ref
import com.google.android.exoplayer2.source.ConcatenatingMediaSource

internal fun setPlayerOnMainCoroutine(
    service: KKPartnerPlayerService,
    source: ConcatenatingMediaSource,
    playWhenReadyRef: Ref.BooleanRef,
    index: Int,
    position: Long
) {
    // Clearing the ref makes the caller's later setCurrentItem pass false.
    // The source starts at the handed-over item, so no other window is published first.
    service.exoPlayer.setMediaSources(listOf(source), index, position)
    service.exoPlayer.prepare()
    playWhenReadyRef.element = false
}
