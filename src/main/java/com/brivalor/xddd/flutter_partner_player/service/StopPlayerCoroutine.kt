package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.Player

internal fun stopPlayerCoroutine(player: Player) {
    // Always resets the player; the caller runs this on the main dispatcher.
    player.stop(true)
}
