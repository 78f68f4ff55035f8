/*
 * Drawable id used for the default notification icon.
 */
package partner

import com.brivalor.kids.R

object AppPlayerStatus {
    val defaultNotificationId = R.drawable.ic_notification
}
