/*
 * Drawable ids for the previous, play, pause and next controls.
 */
package app.resources

import com.brivalor.kids.R

object Drawables {
    val previous = R.drawable.previous
    val play = R.drawable.play
    val pause = R.drawable.pause
    val next = R.drawable.next
}
