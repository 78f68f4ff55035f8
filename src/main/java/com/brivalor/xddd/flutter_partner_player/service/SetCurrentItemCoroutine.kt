package com.brivalor.xddd.flutter_partner_player.service

internal fun setCurrentItemCoroutine(
    index: Int,
    position: Long,
    service: KKPartnerPlayerService,
    playWhenReady: Boolean
) {
    // A negative index skips the seek; C.TIME_UNSET seeks to the item's default position. The play
    // flag is still applied.
    if (index >= 0) {
        service.currentPlayer.seekTo(index, position)
    }
    service.currentPlayer.playWhenReady = playWhenReady
}
