/*
 * Builds the media-style playback notification for a session. Each call to buildNotification first
 * makes sure the low-importance channel exists on Android O and later. It then reads metadata and
 * playback state through a new MediaControllerCompat and adds previous, play or pause, and next
 * buttons according to the state's allowed actions. Album art is loaded synchronously with Glide.
 * The buttons and the stop intent are media-button pending intents created once in the
 * constructor, so tapping them delivers the matching PlaybackStateCompat action to the session.
 */
package app.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.bumptech.glide.Glide
import app.resources.Drawables
import flutter.partnerplayer.StringRes

/**
 * Builds the playback notification for a given MediaSession.
 */
class MediaNotificationManager(
    private val context: Context,
    @DrawableRes private val smallIconRes: Int
) {
    /**
     * Used both to create the channel and to check whether it already exists.
     */
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val previousAction: NotificationCompat.Action =
        NotificationCompat.Action(
            Drawables.previous,
            context.getString(StringRes.previous),
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            )
        )
    private val playAction: NotificationCompat.Action =
        NotificationCompat.Action(
            Drawables.play,
            context.getString(StringRes.play),
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                context, PlaybackStateCompat.ACTION_PLAY
            )
        )
    private val pauseAction: NotificationCompat.Action =
        NotificationCompat.Action(
            Drawables.pause,
            context.getString(StringRes.pause),
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                context, PlaybackStateCompat.ACTION_PAUSE
            )
        )
    private val nextAction: NotificationCompat.Action =
        NotificationCompat.Action(
            Drawables.next,
            context.getString(StringRes.next),
            MediaButtonReceiver.buildMediaButtonPendingIntent(
                context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            )
        )
    /**
     * Sent by the cancel button and when the notification is dismissed, so both deliver
     * ACTION_STOP.
     */
    private val stopPendingIntent =
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val notificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            context.getString(StringRes.channelName),
            NotificationManager.IMPORTANCE_LOW,
        )
        notificationChannel.description = context.getString(StringRes.channelDescription)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        // The existence check means the channel is created at most once; versions before O need no
        // channel.
        if (shouldCreateChannel()) {
            createChannel()
        }

        // Metadata and state are read at build time, so each notification shows the session as it
        // is at the moment of the call.
        val controller = MediaControllerCompat(context, sessionToken)
        val mediaMetadata = controller.metadata
        val playbackState = controller.playbackState
        val builder =
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)

        val mediaStyle = MediaStyle()
            .setCancelButtonIntent(stopPendingIntent)
            .setMediaSession(sessionToken)
            .setShowCancelButton(true)

        // Compact view indices refer to the order actions are added: previous, play or pause, then
        // next, each only when allowed.
        if ((playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L) {
            builder.addAction(previousAction)
        }
        // Buffering counts as playing, so the pause button shows while data loads.
        if (playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
            playbackState.state == PlaybackStateCompat.STATE_PLAYING
        ) {
            builder.addAction(pauseAction)
        } else if (
        // TODO: Is ACTION_PLAY_PAUSE safe? Perhaps make this noop when BUFFERING
            ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY) != 0L) ||
            ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L && playbackState.state == PlaybackStateCompat.STATE_PAUSED)
        ) {
            // Play is offered when ACTION_PLAY is allowed, or when ACTION_PLAY_PAUSE is allowed
            // while paused; for example, state STOPPED with only ACTION_PLAY_PAUSE shows neither
            // button.
            builder.addAction(playAction)
        }
        if ((playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L) {
            builder.addAction(nextAction)
        }
        // One compact slot for each action that was added.
        mediaStyle.setShowActionsInCompactView(*builder.mActions.indices.toList().toIntArray())

        // get() blocks until the image loads; any failure is caught, so the notification is still
        // built, without a large icon.
        val albumArt = try {
            mediaMetadata?.description?.iconUri?.let {
                Glide.with(context)
                    .asBitmap()
                    .load(it)
                    .submit()
                    .get()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        // Tapping the notification opens the session's activity, and setOnlyAlertOnce keeps
        // repeated rebuilds of the same notification silent.
        return builder
            .setContentIntent(controller.sessionActivity)
            .setContentText(mediaMetadata?.description?.subtitle)
            .setContentTitle(mediaMetadata?.description?.title)
            .setDeleteIntent(stopPendingIntent)
            .setLargeIcon(albumArt)
            .setOnlyAlertOnce(true)
            .setSmallIcon(smallIconRes)
            .setStyle(mediaStyle)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun channelExists(): Boolean =
        notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null

    /**
     * Short-circuits, so channelExists, which needs API O, is only called on O or later.
     */
    private fun shouldCreateChannel(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelExists()

    companion object {
        // Changing this ID creates a separate channel and leaves the old one in the system
        // settings.
        const val NOTIFICATION_CHANNEL_ID =
            "com.example.android.uamp.media.NOW_PLAYING"
    }
}
