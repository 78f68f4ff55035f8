package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.l_2

internal fun setPlayWhenReadyCoroutine(player: l_2) {
    // Always passes true; the caller runs this on the main dispatcher.
    player.g(true)
}
