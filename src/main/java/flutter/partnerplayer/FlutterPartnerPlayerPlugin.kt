/*
 * Bridges an Android media session to Flutter: calls from Dart become transport controls or custom
 * session commands, and session callbacks become one JSON player status pushed over an event
 * channel. Each controller callback launches a coroutine that takes stateMutex, updates the shared
 * fields (playbackState, currentTrack, currentIndex, queueItems, shuffleState, repeatState) and
 * sets playPending. A Handler-driven tick then sends the status within about 100 ms.
 * initMediaController must run before transport controls, restore commands or ticking take effect,
 * and a restore asked for earlier is held until then. The preparing, startedOnCast and restoring
 * flags mask or hold back the reported status while playback starts or is restored.
 */
package flutter.partnerplayer

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteControllerDialog
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.brivalor.xddd.flutter_partner_player.service.KKPartnerPlayerService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.logging.AppLog
import media.state.ErrorInfo
import media.state.PlaybackState
import media.state.PlayerStatus
import media.state.QueueMediaItem
import media.state.TrackMetadata

/**
 * Serves at once as the controller callback, the method-call handler, the event stream handler and
 * the Flutter plugin entry point; the channel and controller work is routed to the companion's
 * single instance.
 */
class FlutterPartnerPlayerPlugin(private var methodChannel: MethodChannel? = null, private var eventChannel: EventChannel? = null) : MediaControllerCompat.Callback(), MethodChannel.MethodCallHandler, EventChannel.StreamHandler, FlutterPlugin {

    /**
     * Set by onListen and cleared by onCancel; sendCurrentState emits nothing while it is null.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Created in initMediaController; each message it handles launches tick, which posts the next
     * message, so a null handler means no ticking.
     */
    private var handler: Handler? = null
    private var mediaController: MediaControllerCompat? = null
    private var context: Context? = null
    private var preferences: SharedPreferences? = null

    private var currentTrack: TrackMetadata? = null

    /**
     * One mutable object that applyPlaybackState and onQueueChanged update in place; it starts as
     * "stop" so the first status hides track, index and queue.
     */
    private var playbackState: PlaybackState = PlaybackState("stop", System.currentTimeMillis())

    /**
     * Set on STATE_ERROR and cleared after the next status is sent, so each error is reported
     * once.
     */
    private var lastError: ErrorInfo? = null

    private val parentJob = Job()
    private val scope = CoroutineScope(Dispatchers.IO + parentJob)

    /**
     * Sent in the extras of startPlay and in the restore and update_token commands; it is replaced
     * by updateToken.
     */
    private var token: String = ""

    /**
     * Zero-based position in the queue, or -1 for none; applyMetadata derives it from the track
     * number minus one.
     */
    private var currentIndex: Int = -1
    private val queueItems: MutableList<QueueMediaItem> = mutableListOf()
    /**
     * The coroutine of the most recent onPlaybackStateChanged; later state and metadata updates
     * join it so they apply in arrival order.
     */
    private var stateJob: Job? = null
    /**
     * Guards all shared player state between the callbacks, tick and the status sends;
     * sendCurrentState expects its caller to hold it.
     */
    private val stateMutex = Mutex()

    /**
     * The shared instance that onAttachedToEngine configures, and that both channels use as their
     * handler.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private val instance = FlutterPartnerPlayerPlugin()

        fun getInstance(): FlutterPartnerPlayerPlugin {
            return instance
        }
    }

    /**
     * The listener treats CONNECTING as connected, while initMediaController's first check counts
     * only CONNECTED.
     */
    private var castConnected = false
    private val castStateListener = CastStateListener { state ->
        val isConnected: Boolean = state == CastState.CONNECTING || state == CastState.CONNECTED
        AppLog.logger.log("PartnerPlayerPlugin", "CastStateListener CONNECTED: $isConnected")
        castConnected = isConnected
    }

    /**
     * Forwards to the shared instance, so the channels belong to it even when Flutter creates a
     * separate plugin object.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        val context = binding.applicationContext
        getInstance().setupChannels(messenger, context)
    }

    /**
     * Only the shared instance's channel references are dropped; the controller, handler and scope
     * are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        getInstance().methodChannel = null
        getInstance().eventChannel = null
    }

    /**
     * Removes the cast listener and any queued tick, and drops the handler so a tick already
     * running posts no further message, ending the 100 ms loop.
     */
    fun dispose() {
        val castContext = CastContext.getSharedInstance()
        castContext?.removeCastStateListener(castStateListener)
        stopTicking()
        handler = null
        preferences = null
        context = null
    }

    fun setupChannels(messenger: BinaryMessenger, context: Context) {
        // Any exception from creating the cast context is swallowed, so the channels are still
        // registered without cast support.
        try {
            CastContext.getSharedInstance(context)
        } catch (e: Exception) {
            // ignored
        }
        // The channel names here are the ones the Dart side must use for method calls and for the
        // status stream.
        val methodChannel = MethodChannel(messenger, "flutter_partner_player")
        methodChannel.setMethodCallHandler(getInstance())
        this.methodChannel = methodChannel

        val eventChannel = EventChannel(messenger, "flutter_partner_player_event")
        eventChannel.setStreamHandler(getInstance())
        this.eventChannel = eventChannel
    }

    /**
     * Needs a thread with a Looper, because the Handler below is bound to the calling thread; it
     * sets cast state, preferences and the controller, then either sends a held restore or reads
     * the controller's current state.
     */
    fun initMediaController(context: Context, mediaController: MediaControllerCompat?, defaultPreference: SharedPreferences) {
        AppLog.logger.log("PartnerPlayerPlugin", "initMediaController")
        var castContext: CastContext? = null
        try {
            castContext = CastContext.getSharedInstance(context.applicationContext)
        } catch (e: Exception) {
            // ignored
        }
        // Starts from the cast state at this moment; the listener added next keeps castConnected
        // current afterwards.
        castConnected = castContext != null && castContext.castState == CastState.CONNECTED
        castContext?.addCastStateListener(castStateListener)

        this.context = context
        preferences = defaultPreference
        // Detaches from any earlier controller first, so a repeated call does not deliver each
        // callback twice.
        this.mediaController?.unregisterCallback(this)
        if (mediaController != null) {
            mediaController.registerCallback(this)
            this.mediaController = mediaController
            // Each message launches tick on the IO scope; returning false only lets Handler's own
            // default handling run as well.
            handler = Handler { _ ->
                scope.launch {
                    tick()
                }
                false
            }

            // A restore requested before the controller was available is sent now
            if (restorePendingFlag) {
                // In this branch the controller's current state is not read; status comes from
                // later callbacks once restoring clears.
                sendRestoreCommand(restoreMediaId)
                restorePendingFlag = false
                triggerTick()
            } else {
                // The controller's current modes, queue, state and metadata are read here, under
                // the callbacks' lock so none of their newer changes is overwritten, and
                // playPending forces a first send without waiting for callbacks.
                CoroutineScope(Dispatchers.IO).launch { stateMutex.withLock {
                    // Only SHUFFLE_MODE_ALL counts as shuffle here, whereas onShuffleModeChanged
                    // also counts SHUFFLE_MODE_GROUP.
                    shuffleState = if (mediaController.shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) "shuffle" else "sequential"
                    repeatState = when (mediaController.repeatMode) {
                        PlaybackStateCompat.REPEAT_MODE_ONE -> "one"
                        PlaybackStateCompat.REPEAT_MODE_ALL -> "all"
                        PlaybackStateCompat.REPEAT_MODE_NONE -> "none"
                        else -> "none"
                    }

                    // The order matters: applyPlaybackState reads queueItems when casting, and
                    // applyMetadata reads the state it sets, so the queue goes first and metadata
                    // last.
                    applyQueue(mediaController.queue)
                    applyPlaybackState(mediaController.playbackState)
                    applyMetadata(mediaController.metadata)
                    playPending = true
                    triggerTick()
                } }
            }
        } else {
            AppLog.logger.log("PartnerPlayerPlugin", "media controller init failed")
        }
    }

    /**
     * Called under stateMutex; it sets currentIndex and currentTrack from the metadata and, when
     * there is none, clears both.
     */
    private fun applyMetadata(mediaMetadata: MediaMetadataCompat?) {
        // Playback started on a cast device is no longer pending once metadata arrives
        if (startedOnCast && playbackState.state == "buffering" && currentTrack == null && mediaMetadata != null) {
            startedOnCast = false
        }

        if (mediaMetadata != null) {
            // The track number is one-based; for example track 3 gives index 2, and a missing
            // number reads as 0 and gives -1.
            currentIndex = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER).toInt() - 1
            val mediaId = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            if (mediaId != null) {
                val mediaTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                AppLog.logger.log("PartnerPlayerPlugin", "onMetadataChanged index[$currentIndex]: $mediaTitle (id: $mediaId)")

                // Missing text fields become empty strings, and the last field is a content
                // address built by appending mediaId.
                currentTrack = TrackMetadata(
                    mediaId,
                    mediaTitle ?: "",
                    mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) ?: "",
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI) ?: "",
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) ?: "",
                    mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI) ?: "",
                    mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER).toInt(),
                    "https://event.music.example/content/song/$mediaId"
                )
            } else {
                currentTrack = null
            }
        } else {
            currentIndex = -1
            currentTrack = null
        }
    }

    /**
     * Called under stateMutex; it maps the session state to a status string and updates
     * playbackState's state, position, duration, speed and timestamp.
     */
    private fun applyPlaybackState(playbackStateCompat: PlaybackStateCompat?) {
        if (playbackStateCompat != null) {
            val state = when (playbackStateCompat.state) {
                PlaybackStateCompat.STATE_PAUSED -> {
                    "pause"
                }

                PlaybackStateCompat.STATE_PLAYING -> {
                    "playing"
                }

                PlaybackStateCompat.STATE_BUFFERING -> {
                    "buffering"
                }

                // Stores the error both on the state and in lastError, and clears preparing and
                // restoring so the error is neither masked as "preparing" nor held back.
                PlaybackStateCompat.STATE_ERROR -> {
                    AppLog.logger.log("PartnerPlayerPlugin", "On playback state error: [${playbackStateCompat.errorCode}] ${playbackStateCompat.errorMessage}")
                    val errorMessage = playbackStateCompat.errorMessage?.toString() ?: ""
                    val errorInfo = ErrorInfo(playbackStateCompat.errorCode, errorMessage)
                    playbackState.errorInfo = errorInfo
                    lastError = errorInfo
                    preparing = false
                    restoring = false
                    "error"
                }

                PlaybackStateCompat.STATE_NONE -> {
                    // While casting, an empty queue reads as "stop" unless playback was just
                    // started on the cast device; a non-empty queue reads as "buffering".
                    if (castConnected) {
                        val queueEmpty = queueItems.isEmpty()
                        if (queueEmpty) {
                            AppLog.logger.log("PartnerPlayerPlugin", "playingTracks empty and current index: $currentIndex")
                            if (!startedOnCast) {
                                "stop"
                            } else {
                                "buffering"
                            }
                        } else {
                            "buffering"
                        }
                    } else {
                        // Without casting, STATE_NONE is always "stop".
                        if (currentTrack == null && !preparing) {
                            // Nothing is loaded and nothing is starting, so the media title
                            // is cleared.
                            setCurrentMediaTitle("")
                        }
                        "stop"
                    }
                }

                else -> {
                    // Covers STATE_STOPPED and every other session state, all reported as "stop".
                    if (currentTrack == null && !preparing) {
                        setCurrentMediaTitle("")
                    }
                    "stop"
                }
            }

            playbackState.state = state

            // Only NONE, BUFFERING and PAUSED leave preparing set; a PAUSED update, such as one
            // caused by the pause startPlay sends first, does not end it.
            if (playbackStateCompat.state != PlaybackStateCompat.STATE_NONE &&
                playbackStateCompat.state != PlaybackStateCompat.STATE_BUFFERING &&
                playbackStateCompat.state != PlaybackStateCompat.STATE_PAUSED) {
                preparing = false
            }

            // Restoring ends once the restored item is paused or stopped, or at any update while
            // casting; until then sendCurrentState sends nothing.
            if (playbackStateCompat.state == PlaybackStateCompat.STATE_PAUSED ||
                playbackStateCompat.state == PlaybackStateCompat.STATE_STOPPED ||
                castConnected) {
                restoring = false
            }

            playbackState.timestamp = System.currentTimeMillis()
            // Negative positions, such as the session's unknown position, are reported as 0.
            playbackState.position = if (playbackStateCompat.position > 0) playbackStateCompat.position else 0L

            // Duration comes from the controller's current metadata, not from the last metadata
            // applied, and is 0 when there is none.
            val metadata = mediaController?.metadata
            var duration: Long = 0
            if (metadata != null) {
                duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            }
            playbackState.duration = duration
            playbackState.speed = playbackStateCompat.playbackSpeed
        } else {
            // A null session state resets to "stop" with zero position and duration but keeps
            // speed and any error.
            playbackState.state = "stop"
            playbackState.position = 0L
            playbackState.duration = 0L
            playbackState.timestamp = System.currentTimeMillis()
        }
    }

    /**
     * Replaces the whole queue; a null queue leaves it empty.
     */
    private fun applyQueue(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        queueItems.clear()
        if (queue != null) {
            queueItems.addAll(queue.map { queueItem ->
                QueueMediaItem(queueItem)
            })
        }
    }

    private fun transportControls() = mediaController?.transportControls


    /**
     * Apart from startPlay and initPlayStatus, every command replies null at once without waiting
     * for the session to act, and a missing argument makes the command do nothing.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startPlay" -> {
                val mediaTitle = call.argument<String>("media_title")
                val mediaId = call.argument<String>("media_id")
                val startIndex = call.argument<Int>("start_index")
                val territory = call.argument<String>("territory")
                val mediaTracksJson = call.argument<String>("media_tracks_json")
                // Replies false when media_id is missing, otherwise true once the play request has
                // been sent.
                result.success(startPlay(mediaTitle, mediaId, startIndex, territory, mediaTracksJson))
            }

            "play" -> {
                transportControls()?.play()
                result.success(null)
            }

            "pause" -> {
                transportControls()?.pause()
                result.success(null)
            }

            "stop" -> {
                transportControls()?.stop()
                result.success(null)
            }

            "skip_to_next" -> {
                transportControls()?.skipToNext()
                result.success(null)
            }

            "skip_to_previous" -> {
                transportControls()?.skipToPrevious()
                result.success(null)
            }

            "shuffle" -> {
                val isActive = call.argument<Boolean>("isActive") ?: false
                setShuffle(isActive)
                result.success(null)
            }

            "repeat" -> {
                val currentMode = call.argument<String>("current_mode") ?: ""
                setRepeatMode(currentMode)
                result.success(null)
            }

            "seek" -> {
                // The position arrives as an Int and is widened to the Long that seekTo takes.
                val seekPosition = call.argument<Int>("position")
                if (seekPosition != null) {
                    transportControls()?.seekTo(seekPosition.toLong())
                }
                result.success(null)
            }

            "skip_to_queue_id" -> {
                val queueId = call.argument<Int>("queueId")
                if (queueId != null) {
                    transportControls()?.skipToQueueItem(queueId.toLong())
                }
                result.success(null)
            }

            "updateAuthStatus" -> {
                val token = call.argument<String>("token")
                if (token != null) {
                    updateToken(token)
                }
                result.success(null)
            }

            "set_device_id_prefix" -> {
                val prefix = call.argument<String>("prefix")
                if (prefix != null) {
                    // Stored on the service's static field, where the service reads it.
                    KKPartnerPlayerService.deviceIdPrefix = prefix
                }
                result.success(null)
            }

            "set_ticket_redirect_location" -> {
                val location = call.argument<String>("location")
                if (location != null) {
                    KKPartnerPlayerService.apiBaseUrl = location
                }
                result.success(null)
            }

            "initPlayStatus" -> {
                // Replies false only when no token is given.
                result.success(initPlayStatus(call))
            }

            "ask_latest_state" -> {
                // sendCurrentState switches to the main thread itself before emitting; the lock
                // keeps callbacks from changing the state while it is read.
                CoroutineScope(Dispatchers.IO).launch {
                    stateMutex.withLock { sendCurrentState() }
                }
                result.success(null)
            }

            "showCastDialog" -> {
                // Does nothing until initMediaController has stored a context.
                showCastDialog()
                result.success(null)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * The new mode reaches Flutter only later, through onShuffleModeChanged.
     */
    private fun setShuffle(isActive: Boolean) {
        transportControls()?.setShuffleMode(if (isActive) PlaybackStateCompat.SHUFFLE_MODE_ALL else PlaybackStateCompat.SHUFFLE_MODE_NONE)
    }

    // Switches to the mode that follows the current one: none -> one -> all -> none
    private fun setRepeatMode(currentMode: String) {
        transportControls()?.setRepeatMode(when (currentMode) {
            "none" -> PlaybackStateCompat.REPEAT_MODE_ONE
            "one" -> PlaybackStateCompat.REPEAT_MODE_ALL
            else -> PlaybackStateCompat.REPEAT_MODE_NONE
        })
    }
    /**
     * Shows the controller dialog when a cast session exists, otherwise the device chooser
     * restricted to the cast context's merged route selector.
     */
    private fun showCastDialog() {
        context?.let { nonNullContext ->
            val castContext = CastContext.getSharedInstance(nonNullContext)
            val sessionManager = castContext.sessionManager
            if (sessionManager.currentSession != null) {
                val controllerDialog = MediaRouteControllerDialog(nonNullContext, CastDialogTheme.resId)
                controllerDialog.show()
            } else {
                val chooserDialog = MediaRouteChooserDialog(nonNullContext, CastDialogTheme.resId)
                chooserDialog.routeSelector = castContext.mergedSelector
                chooserDialog.show()
            }
        }
    }

    /**
     * Set by startPlay until the session reports a state other than NONE, BUFFERING or PAUSED, or
     * an error; while set, status shows "preparing".
     */
    private var preparing = false
    private var playPending = false
    /**
     * Records that playback was started while casting; applyMetadata clears it when metadata first
     * arrives during buffering.
     */
    private var startedOnCast = false

    /**
     * While true, sendCurrentState sends nothing, so a half-restored state is not shown.
     */
    private var restoring = false
    private var restoreMediaId: String = ""
    /**
     * Set when a restore arrives before the controller; initMediaController sends restoreMediaId
     * and clears it.
     */
    private var restorePendingFlag = false

    /**
     * Returns false only without a media id; the flags are set before playFromMediaId so the next
     * tick reports "preparing".
     */
    private fun startPlay(title: String?, mediaId: String?, startIndex: Int?, territory: String?, mediaTracksJson: String?): Boolean {
        AppLog.logger.log("PartnerPlayerPlugin", "startPlay [$mediaId] with title: $title")

        if (mediaId == null) return false

        // The current item is paused first, so the old track does not keep playing while the new
        // one loads.
        transportControls()?.pause()
        setCurrentMediaTitle(title)
        preparing = true
        // Copies the cast state now, so later status masking does not depend on cast changes while
        // the new playback starts.
        startedOnCast = castConnected

        currentIndex = startIndex ?: -1
        currentTrack = null

        // Forces the next tick to send the "preparing" status without waiting for a callback.
        playPending = true

        // The service receives the token, start index, territory, title and track list in these
        // extras keys.
        val extras = Bundle()
        extras.putString("token", token)
        extras.putInt("start_index", currentIndex)
        extras.putString("territory", territory)
        extras.putString("title", title)
        extras.putString("tracks_json", mediaTracksJson)
        transportControls()?.playFromMediaId(mediaId, extras)
        return true
    }

    /**
     * Stores and forwards the token, then either reports what is already loaded or asks the
     * service to restore an item.
     */
    private fun initPlayStatus(call: MethodCall): Boolean {
        val token = call.argument<String>("token") ?: return false
        updateToken(token)
        this.token = token

        // Something is already loaded in the player; just report its state
        if (playbackState.state != "stop") {
            playPending = true
            return true
        }

        // Without a restore id nothing is restored and the call still succeeds.
        val restoreMediaId = call.argument<String>("restore_media_id") ?: return true
        setCurrentMediaTitle(call.argument("restore_media_title"))
        // Holds back status sends until the restored item is paused or stopped, casting is seen,
        // or an error arrives.
        restoring = true

        if (mediaController != null) {
            sendRestoreCommand(restoreMediaId)
        } else {
            // Sent once the media controller is initialized
            this.restoreMediaId = restoreMediaId
            // Only a non-empty id is kept pending for initMediaController; an empty one restores
            // nothing, so nothing is awaited.
            restorePendingFlag = restoreMediaId.isNotEmpty()
            restoring = restorePendingFlag
        }

        return true
    }

    /**
     * Without a controller nothing is sent, yet currentIndex is still reset to -1.
     */
    private fun sendRestoreCommand(restoreMediaId: String) {
        mediaController?.let {
            val customCommand = Bundle().apply {
                putString("token", token)
                putString("restore_media_id", restoreMediaId)
            }
            it.sendCommand("init_restore", customCommand, null)
        }
        currentIndex = -1
    }

    /**
     * Sends the current player status as JSON to the event sink.
     */
    private suspend fun sendCurrentState() {
        // Sends nothing while no listener is attached or a restore is under way.
        if (eventSink != null && !restoring) {
            var lastPlayCount: String? = null

            // The stored play count is read and reset to 0 before sending, so each count is
            // reported once; for example 3 gives the string {"play_count": 3}.
            val playCount = preferences?.getInt("KKPartnerPlayerServicePlayCount", 0) ?: 0
            if (playCount > 0) {
                val editor = preferences?.edit()
                editor?.putInt("KKPartnerPlayerServicePlayCount", 0)
                editor?.apply()
                lastPlayCount = """{"play_count": $playCount}"""
            }

            withContext(Dispatchers.IO) {
                val playerStatusJson = Gson().toJson(getPlayerState(lastPlayCount))
                AppLog.logger.log("PartnerPlayerPlugin", playerStatusJson)
                // Flutter's event sink is used on the main thread, so only the emit moves there
                // while the JSON is built on IO.
                withContext(Dispatchers.Main) {
                    eventSink?.success(playerStatusJson)
                }
                lastError = null
            }
        }
    }

    /**
     * Builds the player status; while a new playback is being prepared the stored
     * shuffle and repeat preferences are reported.
     */
    private fun getPlayerState(lastPlayCount: String?): PlayerStatus {
        // Shuffle and repeat preferences are read under the keys as they stand; a missing
        // preference gives sequential and none.
        val shuffleOn = preferences?.getBoolean("31", false)
        val repeatOn = preferences?.getInt("32", PlaybackStateCompat.REPEAT_MODE_NONE)

        // In "stop" the media id, track, index (-1) and queue are hidden, while the title is still
        // reported.
        val isStopState = playbackState.state == "stop"

        // While preparing or startedOnCast, a fresh "preparing" state replaces playbackState, and
        // the stored preferences replace the session's shuffle and repeat modes.
        return PlayerStatus(
            if (isStopState) null else getCurrentMediaId(),
            getCurrentMediaTitle(),
            if (isStopState) null else currentTrack,
            if (isStopState) -1 else currentIndex,
            if (preparing || startedOnCast) PlaybackState("preparing", System.currentTimeMillis()) else playbackState,
            if (preparing || startedOnCast) (if (shuffleOn == true) "shuffle" else "sequential") else shuffleState,
            if (preparing || startedOnCast) {
                when (repeatOn) {
                    PlaybackStateCompat.REPEAT_MODE_ALL -> "all"
                    PlaybackStateCompat.REPEAT_MODE_ONE -> "one"
                    else -> "none"
                }
            } else {
                repeatState
            },
            if (isStopState) emptyList() else queueItems,
            lastError,
            lastPlayCount
        )
    }

    /**
     * Updated by initMediaController and the mode callbacks, and reported when nothing is
     * preparing.
     */
    private var shuffleState = "sequential"
    private var repeatState = "none"

    /**
     * The id and title are kept in static fields of KKPartnerPlayerService and read as empty
     * strings when null.
     */
    private fun getCurrentMediaId(): String = KKPartnerPlayerService.currentMediaId ?: ""

    private fun getCurrentMediaTitle(): String = KKPartnerPlayerService.currentMediaTitle ?: ""

    private fun setCurrentMediaTitle(title: String?) {
        KKPartnerPlayerService.currentMediaTitle = title
    }
    /**
     * Without a controller the token is only stored; startPlay and sendRestoreCommand send it
     * later.
     */
    private fun updateToken(token: String) {
        this.token = token
        mediaController?.let {
            val customCommand = Bundle().apply {
                putString("token", this@FlutterPartnerPlayerPlugin.token)
            }
            it.sendCommand("update_token", customCommand, null)
        }
    }

    /**
     * Sends the current status at once, so a new listener does not wait for the next change.
     */
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        eventSink = sink
        CoroutineScope(Dispatchers.IO).launch {
            stateMutex.withLock { sendCurrentState() }
        }
    }

    /**
     * Uses the same message code that tick reposts and stopTicking removes.
     */
    private fun triggerTick() = handler?.sendEmptyMessage(123)

    private fun stopTicking() {
        handler?.removeMessages(123)
    }

    // Sends pending state changes and schedules the next tick in 100 ms
    private suspend fun tick() {
        // The next tick is posted under the lock, after any send, and the loop stops only when the
        // handler is null.
        stateMutex.withLock {
            if (playPending) {
                playPending = false
                sendCurrentState()
            }
            handler?.sendEmptyMessageDelayed(123, 100)
        }
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        super.onMetadataChanged(metadata)
        // Waits for the playback-state update that came before it, so metadata is applied in
        // arrival order too.
        val previousJob = stateJob
        // stateJob is not replaced here, so only state updates are chained; metadata waits for the
        // latest of them.
        scope.launch {
            previousJob?.join()
            stateMutex.withLock {
                applyMetadata(metadata)
                playPending = true
            }
        }
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        // Computed before applying so that an update matching the stored status can be dropped.
        val statusStr = toPlaybackStatus(state?.state)

        // Repeated preparing/buffering updates are skipped
        if (statusStr == playbackState.state && (statusStr == "preparing" || statusStr == "buffering")) {
            return
        }

        // Each update waits for the previous one to finish
        val previousJob = stateJob
        // stateJob is replaced on each update, so each update waits only for the one just before
        // it.
        stateJob = CoroutineScope(Dispatchers.IO).launch {
            if (previousJob != null && previousJob.isActive) {
                previousJob.join()
            }

            stateMutex.withLock {
                applyPlaybackState(state)
                playPending = true
            }
        }
    }

    override fun onQueueChanged(queue: MutableList<MediaSessionCompat.QueueItem>?) {
        scope.launch {
            stateMutex.withLock {
                // Computed from the incoming queue before it is applied, since applyQueue turns
                // null into an empty list.
                val isCastingEmpty = queue.isNullOrEmpty()
                applyQueue(queue)
                // All songs were removed from the cast queue
                val isCastingRemoveAllSong = castConnected && isCastingEmpty
                if (isCastingRemoveAllSong) {
                    // An empty cast queue forces "stop" directly, without waiting for a
                    // playback-state callback.
                    playbackState.state = "stop"
                    playPending = true
                }
            }
        }
    }

    override fun onShuffleModeChanged(shuffleMode: Int) {
        super.onShuffleModeChanged(shuffleMode)
        AppLog.logger.log("PartnerPlayerPlugin", "onShuffleModeChanged: $shuffleMode")
        scope.launch {
            stateMutex.withLock {
                // Both SHUFFLE_MODE_ALL and SHUFFLE_MODE_GROUP count as shuffle; any other mode is
                // sequential.
                val isShuffle = shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL
                                || shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_GROUP
                shuffleState = if (isShuffle) "shuffle" else "sequential"
                playPending = true
            }
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        super.onRepeatModeChanged(repeatMode)
        AppLog.logger.log("PartnerPlayerPlugin", "onRepeatModeChanged: $repeatMode")
        scope.launch {
            stateMutex.withLock {
                // REPEAT_MODE_INVALID is reported as "invalid", and any unlisted mode, such as
                // group, as "none".
                repeatState = when (repeatMode) {
                    PlaybackStateCompat.REPEAT_MODE_ALL -> "all"
                    PlaybackStateCompat.REPEAT_MODE_ONE -> "one"
                    PlaybackStateCompat.REPEAT_MODE_NONE -> "none"
                    PlaybackStateCompat.REPEAT_MODE_INVALID -> "invalid"
                    else -> "none"
                }
                playPending = true
            }
        }
    }

    /**
     * Later sends are skipped until a listener attaches again.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Maps a PlaybackStateCompat state to the status string reported to Flutter.
     */
    private fun toPlaybackStatus(playbackState: Int?): String {
        // While preparing, every update maps to "preparing", whatever the session state.
        if (preparing) {
            return "preparing"
        }

        return when (playbackState) {
            PlaybackStateCompat.STATE_NONE -> {
                // Unlike applyPlaybackState, which checks the queue, this check treats NONE on a
                // cast device with a loaded track as "buffering".
                if (castConnected && currentTrack != null) {
                    "buffering"
                } else {
                    "stop"
                }
            }

            PlaybackStateCompat.STATE_STOPPED -> "stop"
            PlaybackStateCompat.STATE_PAUSED -> "pause"
            PlaybackStateCompat.STATE_PLAYING -> "playing"
            PlaybackStateCompat.STATE_BUFFERING -> "buffering"
            PlaybackStateCompat.STATE_ERROR -> "error"
            else -> {
                "stop"
            }
        }
    }
}
