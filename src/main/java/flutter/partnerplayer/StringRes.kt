/*
 * String resource ids for the four transport controls and for the channelName and
 * channelDescription texts.
 */
package flutter.partnerplayer

import com.brivalor.kids.R

object StringRes {
    val previous = R.string.previous
    val play = R.string.play
    val pause = R.string.pause
    val next = R.string.next
    val channelName = R.string.channelName
    val channelDescription = R.string.channelDescription
}
