package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.l_2

internal class PrepareAndPlayAction(
    private val player: l_2,
    private val navigator: KKPartnerPlayerService.QueueNavigator,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val currentTimeline = player.t()
        // Runs only when both checks are false; the seek to index comes before play so playback
        // starts on that item.
        if (!currentTimeline.r() && !player.a()) {
            val currentMediaItemIndex = player.m()
            currentTimeline.n(
                currentMediaItemIndex, KKPartnerPlayerService.QueueNavigator.getWindowOf(
                    navigator
                )
            )
            // TIME_UNSET: start the item at its default position
            player.d(index, -9223372036854775807L)
            KKPartnerPlayerService.getMediaControllerOf(KKPartnerPlayerService.QueueNavigator.getServiceOf(navigator)).transportControls.play()
        }
    }
}
