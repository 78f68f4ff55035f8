/*
 * Keeps the service's notification, foreground status, noisy-audio receiver and lifetime in line
 * with a new playback state. A notification is built only for active or paused states that have
 * metadata. Playing-like states register the receiver and then either start the foreground or
 * refresh the notification. Other states unregister the receiver and leave the foreground. The
 * shared isForegroundService flag chooses between starting the foreground and a plain notify.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.app.Notification
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat

// updateNotification()
class UpdateNotificationCoroutine(
    private val playbackState: PlaybackStateCompat,
    private val service: KKPartnerPlayerService
) {
    suspend fun run() {
        val updatedState = playbackState.state
        var notification: Notification? = null

        if (updatedState != PlaybackStateCompat.STATE_NONE &&
            updatedState != PlaybackStateCompat.STATE_STOPPED &&
            updatedState != PlaybackStateCompat.STATE_ERROR
        ) {
            if (service.mediaController.metadata != null) {
                // Create a new notification,
                val notificationBuilder = service.notificationBuilder
                notification =
                    notificationBuilder.buildNotification(service.mediaSession.sessionToken)
            }
        }
        // Paused is excluded here even though it got a notification above, so pausing leaves the
        // foreground but keeps the notification visible.
        if (updatedState != PlaybackStateCompat.STATE_NONE &&
            updatedState != PlaybackStateCompat.STATE_STOPPED &&
            updatedState != PlaybackStateCompat.STATE_PAUSED &&
            updatedState != PlaybackStateCompat.STATE_ERROR
        ) {
            service.becomingNoisyReceiver?.register()

            if (notification != null) {
                if (!service.isForegroundService) {
                    // Starting the service first makes it a started service, so leaving the
                    // foreground later does not end it. Every call reuses 45881, so each notify
                    // replaces the same notification.
                    service.startService(
                        Intent(
                            service.applicationContext,
                            service.javaClass
                        )
                    )
                    service.startForeground(45881, notification)
                    service.isForegroundService = true
                } else {
                    service.notificationManager.notify(45881, notification)
                }
            }
        } else {
            service.becomingNoisyReceiver?.unregister()
            if (service.isForegroundService) {

                service.isForegroundService = false

                // Without a notification to keep, the foreground notification is removed
                var removeNotification = false
                if (notification == null) {
                    removeNotification = true
                }
                // When a notification was built (the paused case), stopForeground(false) keeps it
                // and it is posted again; otherwise the notification is removed.
                service.stopForeground(removeNotification)
                if (removeNotification) {
                    notification = null
                }

                if (notification != null) {
                    service.notificationManager.notify(45881, notification)
                }
            } else {
                // The service stops itself only for STATE_NONE, outside the foreground, while the
                // local ExoPlayer is the current player.
                if (updatedState == PlaybackStateCompat.STATE_NONE) {
                    if (service.currentPlayer === service.exoPlayer)
                        service.stopSelf()
                }
            }
        }
    }


}
