package com.brivalor.xddd.flutter_partner_player.service

internal fun setCurrentItemCoroutine(
    index: Int,
    position: Long,
    service: KKPartnerPlayerService,
    playWhenReady: Boolean
) {
    // A negative index or position skips the seek; the play flag is still applied.
    if (index >= 0 && position >= 0) {
        KKPartnerPlayerService.getCurrentPlayerOf(service).d(index, position)
    }
    KKPartnerPlayerService.getCurrentPlayerOf(service).n(playWhenReady)
}
