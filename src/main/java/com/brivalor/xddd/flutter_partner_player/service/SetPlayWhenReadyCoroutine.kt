package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.Player as l_2

internal fun setPlayWhenReadyCoroutine(player: l_2) {
    // Always resets the player; the caller runs this on the main dispatcher.
    player.stop(true)
}
