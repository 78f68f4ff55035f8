/*
 * Style resource id for the cast dialog theme.
 */
package flutter.partnerplayer

import com.brivalor.kids.R

object CastDialogTheme {
    val resId = R.style.CastDialogTheme
}
