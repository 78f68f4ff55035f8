/*
 * Deferred action that moves the player to a fixed queue index and starts playback, doing nothing
 * while the timeline is empty or an ad is playing.
 */
package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player

internal class PrepareAndPlayAction(
    private val player: Player,
    private val navigator: KKPartnerPlayerService.QueueNavigator,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        val currentTimeline = player.currentTimeline
        if (!currentTimeline.isEmpty && !player.isPlayingAd) {
            val currentMediaItemIndex = player.currentWindowIndex
            currentTimeline.getWindow(currentMediaItemIndex, navigator.window)
            // Starts the item at its default position
            player.seekTo(index, C.TIME_UNSET)
            // Playback is started through the media session's transport controls rather than the
            // player itself.
            navigator.service.mediaController.transportControls.play()
        }
    }
}
