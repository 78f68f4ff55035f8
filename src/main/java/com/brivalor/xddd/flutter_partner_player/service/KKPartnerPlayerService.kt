/*
 * Runs a media browser service that plays a queue of tracks either locally through ExoPlayer or on
 * a Cast receiver, and publishes that playback through one MediaSession. Clients send a media id
 * or a custom command to OpenApiPlaybackPreparer, which gets tracks from JSON extras or a catalog
 * source and passes them to startPlaying. startPlaying builds authenticated MP3 sources for
 * ExoPlayer, or queue items with ticket URLs for Cast. Player listener callbacks keep
 * currentTrackIndex in step, while MediaControllerCallback reacts to session state and metadata to
 * refresh the notification and count plays. A Cast session appearing or ending swaps the current
 * player through switchPlayer, which carries over the index, position and play flag; token,
 * shuffle, repeat and restore data are kept in two SharedPreferences files.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat
import app.media.AlbumSource
import app.media.MediaSource as CatalogSource
import app.media.PlaylistSource
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import kotlin.jvm.internal.Ref
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.DefaultPlaybackController
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.common.images.WebImage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import datasource.AuthHttpDataSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.logging.AppLog
import app.catalog.model.Track
import app.catalog.json.TrackEntity
import okhttp3.OkHttpClient
import flutter.partnerplayer.AutoManager
import flutter.partnerplayer.MetadataListener
import partner.AppPlayerStatus
import app.playback.BecomingNoisyReceiver
import app.playback.ErrorResponse
import app.playback.MediaNotificationManager
import app.playback.ErrorMessageProvider
import playback.PlaylistType
import app.playback.StoredPlayQueueState
import app.playback.StoredPlaybackPosition
import app.playback.copyWithDuration
import app.playback.putTrackAt
import app.mileria.SessionRepository
import java.net.HttpURLConnection
import java.net.URLEncoder

/**
 * The service registers itself as listener on both the ExoPlayer and the CastPlayer, so these
 * callbacks also fire for the player that is not current; onTimelineChanged checks which player is
 * current before acting.
 */
@SuppressLint("HardwareIds")
class KKPartnerPlayerService : MediaBrowserServiceCompat(), Player.EventListener {

    /**
     * One Gson instance shared with OpenApiPlaybackPreparer through its gson getter and handed to
     * ErrorMessageProvider.
     */
    private val gson = Gson()
    /**
     * Created in onCreate; any access before onCreate throws because the property is lateinit.
     */
    internal lateinit var mediaSession: MediaSessionCompat
    /**
     * Assigned near the end of onCreate, after switchPlayer has already run once, which is why
     * switchPlayer checks isInitialized before using it.
     */
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * A controller on this service's own session; skips from onPlayerError and QueueNavigator go
     * through its transportControls, so they pass through the connector like client commands do.
     */
    internal lateinit var mediaController: MediaControllerCompat
    /**
     * Nulled in onDestroy right after unregistering, so the callback is unregistered at most once.
     */
    private var controllerCallback: MediaControllerCallback? = null
    // Notification updates run one at a time, in the order of the changes, so the newest state
    // decides the notification and the foreground flag.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val notificationScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    internal lateinit var notificationBuilder: MediaNotificationManager
    internal lateinit var notificationManager: NotificationManagerCompat
    /**
     * Rebuilt in onCreate after unregistering any previous one; unregistered again in onStop,
     * onTaskRemoved and onDestroy.
     */
    var becomingNoisyReceiver: BecomingNoisyReceiver? = null
        private set

    /**
     * Set to exoPlayer in onCreate before switchPlayer runs, because switchPlayer reads it first
     * and a lateinit read before assignment throws.
     */
    internal lateinit var currentPlayer: Player
    /**
     * Replaced by each createConcatenatingMediaSourceFromTracks call and set to null by both
     * prepare paths before loading. onPlay re-prepares ExoPlayer from it, updateAuthToken walks
     * its children, and shuffle changes set their order on it.
     */
    private var currentMediaSource: ConcatenatingMediaSource? = null
    /**
     * Last metadata seen by onMetadataChanged; its media id tells a new track from a repeat of the
     * same one, and its duration is patched in onPlaybackStateChanged.
     */
    private var currentMetadata: MediaMetadataCompat? = null
    /**
     * -1 while the player is idle or ended. updateCurrentTrackIndex and onMetadataChanged write
     * it; switchPlayer, the pause and task-removed saves, and shuffle read it.
     */
    internal var currentTrackIndex = -1
    /**
     * Set by onPlayerError and cleared by QueueNavigator.runOrRestart after it rebuilds the queue.
     */
    internal var playerError = false
    internal var isForegroundService = false
    /**
     * Null until updateAuthToken runs or onGetRoot loads the value saved under key "33".
     */
    private var authToken: String? = null
    /**
     * True means the cast player's items may not match queue, so the next setCurrentItem reloads
     * the whole queue instead of seeking. switchPlayer, startPlaying and an empty cast timeline
     * set it.
     */
    private var queueDirty = false
    /**
     * Armed when metadata with a new media id arrives and cleared on the first STATE_PLAYING after
     * that, so each new track adds one to the stored play count.
     */
    private var awaitingPlayCount = false
    /**
     * Root id returned to browsing clients; onLoadChildren compares parentId to it to add the
     * recent item at the root only.
     */
    private var rootId: String? = null
    /**
     * Tracks behind the players' windows; a position in this list is used as the window index by
     * the navigator, the cast queue and the restore code.
     */
    internal val queue: MutableList<Track> = ArrayList()

    private val castContext: CastContext? by lazy {
        try {
            // getSharedInstance throws when the Cast framework cannot start; castContext is then
            // null and the cast checks below are skipped.
            CastContext.getSharedInstance(applicationContext)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Created on first access, which is the currentPlayer assignment in onCreate.
     */
    internal val exoPlayer: SimpleExoPlayer by lazy {
        val renderersFactory = DefaultRenderersFactory(this)
        val trackSelector = DefaultTrackSelector()
        val builder = DefaultLoadControl.Builder()
        // Arguments are minimum buffer, maximum buffer, buffer before playback starts and buffer
        // after a rebuffer, in milliseconds: 15 s, 4 × 50 000 = 200 000 ms (200 s), 2.5 s and 5 s.
        builder.setBufferDurationsMs(15_000, 4 * 50_000, 2500, 5000)
        val loadControl: LoadControl = builder.createDefaultLoadControl()
        SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build().apply {
            // The true argument lets ExoPlayer handle audio focus itself for these music/media
            // attributes.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            addListener(this@KKPartnerPlayerService)
            // init_restore reads the player state from an IO coroutine; ExoPlayer only warns then.
            setThrowsWhenUsingWrongThread(false)
        }
    }

    /**
     * The session listener is set inside the lazy block, so cast sessions are followed from the
     * first access; onCreate touches this property for that reason.
     */
    internal val castPlayer: CastPlayer by lazy {
        CastPlayer(castContext).apply {
            setSessionAvailabilityListener(castSessionListener)
            addListener(this@KKPartnerPlayerService)
        }
    }

    /**
     * Initialized during construction, before the lazy castPlayer can read it.
     */
    private val castSessionListener = object : CastPlayer.SessionAvailabilityListener {
        override fun onCastSessionAvailable() {
            AppLog.logger.log(TAG, "onCastSessionAvailable")
            switchPlayer(castPlayer)
        }

        override fun onCastSessionUnavailable() {
            AppLog.logger.log(TAG, "onCastSessionUnavailable")
            switchPlayer(exoPlayer)
            // The cast player is stopped only after switchPlayer has read its index, position and
            // play flag as the old player; stopping first would reset those values.
            castPlayer.stop()
        }
    }

    /**
     * Passed to every connector.setPlayer call as the playback preparer.
     */
    private val sessionCallback : OpenApiPlaybackPreparer by lazy {
        OpenApiPlaybackPreparer(this)
    }

    /**
     * One client shared by every AuthHttpDataSourceFactory made in createTrackMediaSource.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClientProvider()
    }

    private val userAgent: String by lazy {
        Util.getUserAgent(this, "KKPartnerPlayerService")
    }

    /**
     * Computed on each read from deviceIdPrefix and ANDROID_ID; prefix "p-" and id "abc" give
     * "p-abc". Both the cast and local ticket URLs use it.
     */
    private val deviceId: String
        get() = deviceIdPrefix + Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Key "33" holds the auth token, "31" the shuffle flag, "32" the repeat mode, plus the play
     * counter.
     */
    private val defaultPrefs : SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }
    /**
     * Key "52" holds the StoredPlaybackPosition JSON written on pause and task removal; onStop
     * clears the whole file.
     */
    internal val restorePrefs : SharedPreferences by lazy {
        getSharedPreferences("restore_info", Context.MODE_PRIVATE)
    }

    //region Cast Extensions
    private fun getCastMediaItem(tracks: List<Track>, index: Int): MediaQueueItem {
        val item = tracks[index]
        return MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).run {
            // The queue item id and the track number both hold the 0-based index, so the first
            // track gets id 0 and track number 0.
            putInt("com.google.android.gms.cast.metadata.QUEUE_ITEM_ID", index)
            putString(MediaMetadata.KEY_TITLE, item.title)
            putString(MediaMetadata.KEY_ALBUM_ARTIST, item.album?.artist?.name ?: "")
            putInt(MediaMetadata.KEY_TRACK_NUMBER, index)
            addImage(WebImage(Uri.parse(item.album?.artworks?.firstOrNull()?.url ?: "")))
            // With apiBaseUrl null and track id "t1", this gives the default base +
            // "/ticket/t1?auth=…&device_id=…". URL encoding escapes characters such as '+', '/'
            // and '=' so they survive in the query.
            val trackUrl = (apiBaseUrl ?: "https://api.service.example/v1") + "/ticket/${item.id}?auth=" +
                    URLEncoder.encode(buildTicketAuth(item.id, authToken ?: ""), "utf-8") + "&device_id=$deviceId"
            MediaQueueItem.Builder(
                MediaInfo.Builder(trackUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(MimeTypes.AUDIO_MPEG)
                    .setStreamDuration(item.duration)
                    .setMetadata(this)
                    .build()
            ).build()
        }
    }

    //endregion
    //region MediaSource Extensions
    internal suspend fun createConcatenatingMediaSourceFromTracks(tracks: List<Track>) : ConcatenatingMediaSource {
        val mediaSources = Ref.ObjectRef<List<MediaSource>>()
        withContext(Dispatchers.IO) {
            createConcatenatingSourceCoroutine(mediaSources, tracks, this@KKPartnerPlayerService)
        }
        val concatenatingMediaSource = ConcatenatingMediaSource()
        concatenatingMediaSource.addMediaSources(mediaSources.element)
        // Side effect: this source becomes currentMediaSource, which updateAuthToken, onPlay and
        // shuffle then act on.
        currentMediaSource = concatenatingMediaSource
        return concatenatingMediaSource
    }

    /**
     * The URL carries only the device id; the token is set on the data source factory instead. The
     * factory is also stored as the source's tag, so updateAuthToken can find it later and update
     * sources that already exist.
     */
    internal fun createTrackMediaSource(track: Track): MediaSource {
        val trackUrl = "${apiBaseUrl ?: "https://api.service.example/v1"}/ticket/${track.id}?device_id=$deviceId"
        val httpDataSourceFactory = AuthHttpDataSourceFactory(
            httpClient, track.id, userAgent
        ).apply {
            // With no token yet, the factory starts without one; a later updateAuthToken sets it
            // through the tag.
            authToken?.let { setAuthToken(it) }
        }
        // Only Mp3Extractor is offered, so the stream is parsed as MP3 whatever the server sends.
        return ProgressiveMediaSource.Factory(httpDataSourceFactory)
            .setExtractorsFactory(ExtractorsFactory { arrayOf<Extractor>(Mp3Extractor()) })
            .setTag(httpDataSourceFactory)
            .createMediaSource(Uri.parse(trackUrl))
    }
    //endregion
    //region Android Auto
    private fun getRecentPlaybackItem(): MediaBrowserCompat.MediaItem? {
        // Key "50" holds the media id and "51" the JSON of StoredPlayQueueState; a missing "51"
        // parses "{}" into defaults.
        val mediaId = restorePrefs.getString("50", null)
        return if (mediaId != null) {
            val recentSession = restorePrefs.getString("51", "{}")
            val state = gson.fromJson(recentSession, StoredPlayQueueState::class.java)
            // The item reuses the media id stored under "50", so a client that plays it sends that
            // id back to onPrepareFromMediaId.
            MediaDescriptionCompat
                .Builder()
                .setMediaId(mediaId)
                .setTitle("最近播放")
                .setSubtitle(state.mediaTitle)
                .setExtras(Bundle().apply {
                    putString("title", state.mediaTitle)
                }).build().let { description ->
                MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
            }
        } else {
            null
        }
    }
    //endregion
    //region PlaybackState
    internal fun setPlaybackError(errorCode: Int, errorMessage: String?) {
        val playbackState = PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f)
            .setErrorMessage(errorCode, errorMessage)
            .build()
        mediaSession.setPlaybackState(playbackState)
    }

    /**
     * Example: READY in window 3 gives 3, while IDLE or ENDED gives -1, whatever window the player
     * reports.
     */
    private fun updateCurrentTrackIndex() {
        val playbackState = currentPlayer.playbackState
        currentTrackIndex = if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            currentPlayer.currentWindowIndex
        } else {
            -1
        }
    }

    /**
     * Returns early on an unchanged token. Otherwise it stores the token in memory and in
     * SessionRepository, then, on IO, pushes it into every existing track source and saves it
     * under "33".
     */
    internal fun updateAuthToken(token: String) {
        AppLog.logger.log(TAG, "update AuthToken hasCurrentMediaSource: ${currentMediaSource != null}")
        if (authToken == token) return
        authToken = token
        SessionRepository.instance.token = token
        CoroutineScope(Dispatchers.IO).launch {
            currentMediaSource?.let { mediaSource ->
                for (index in 0 until mediaSource.size) {
                    // The safe casts skip children that are not ProgressiveMediaSource or whose
                    // tag is not an AuthHttpDataSourceFactory.
                    val factory = (mediaSource.getMediaSource(index) as? ProgressiveMediaSource)?.tag as? AuthHttpDataSourceFactory
                    if (factory != null) {
                        // Reads authToken when the coroutine runs, so the newest token is applied
                        // if another update came in between.
                        authToken?.let { factory.setAuthToken(it) }
                    }
                }
            }
            defaultPrefs.edit().putString("33", authToken).apply()
        }
    }
    //endregion
    //region Player listener
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
        updateCurrentTrackIndex()
        // An empty timeline on the cast player marks the queue dirty, so the next setCurrentItem
        // reloads every item instead of seeking.
        if (currentPlayer == castPlayer) {
            if (timeline.isEmpty) {
                queueDirty = true
            }
        }
    }

    /**
     * Every error sets playerError, so the next navigator action rebuilds the queue. A 403 whose
     * JSON body has apiErrorCode 1 also skips to the next track through the controller.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        AppLog.logger.log(TAG, "onPlayerError: $error")
        playerError = true
        val cause = error.cause
        if (cause is HttpDataSource.InvalidResponseCodeException && cause.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            try {
                // Any failure to decode the body or read the nested fields ends in the catch,
                // which only logs the response details.
                if (gson.fromJson(String(cause.responseBody, Charsets.UTF_8), ErrorResponse::class.java).error.apiErrorCode == 1) {
                    mediaController.transportControls.skipToNext()
                }
            } catch (e: Exception) {
                AppLog.logger.log(TAG, "on 403 error\n responseMessage: ${cause.responseMessage} \n cause: ${cause.cause}\n headers: ${cause.headerFields} \n spec: ${cause.dataSpec}")
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        updateCurrentTrackIndex()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        updateCurrentTrackIndex()
        // Companion reference to this service while the player is anywhere but IDLE, null once it
        // goes idle.
        runningService = if (playbackState == Player.STATE_IDLE) null else this
    }
    //endregion
    //region Cast controller
    internal suspend fun setCurrentItem(windowIndex : Int, position: Long, playWhenReady: Boolean) {
        AppLog.logger.log(TAG, "setCurrentItem: $windowIndex, $position")
        // The flag is cleared before loadItems. playWhenReady applies only on the seek path.
        if (queueDirty) {
            // One item per queued track, made by getCastMediaItem; a queue of 3 gives items with
            // ids 0, 1 and 2.
            val items = arrayOfNulls<MediaQueueItem>(queue.size)
            for (index in items.indices) {
                items[index] = getCastMediaItem(queue, index)
            }
            queueDirty = false
            withContext(Dispatchers.Main) {
                // Every slot was filled by the loop above, so requireNoNulls returns the array as
                // is; cast player calls run on the main thread.
                castPlayer.loadItems(items.requireNoNulls(), windowIndex, position, Player.REPEAT_MODE_OFF)
            }
        } else {
            withContext(Dispatchers.Main) {
                setCurrentItemCoroutine(windowIndex, position, this@KKPartnerPlayerService, playWhenReady)
            }
        }
    }

    /**
     * Uses the first 16 bytes of the UTF-8 track id: a 20-character ASCII id keeps its first 16
     * characters, a shorter id keeps all its bytes, and a multibyte character can be cut in the
     * middle.
     */
    private fun buildTicketAuth(trackId: String, token: String): String {
        return AuthCipher.encrypt(token, trackId.toByteArray(Charsets.UTF_8).take(16).toByteArray())
    }
    //endregion
    //region Switch player
    private fun switchPlayer(newPlayer: Player) {
        if (currentPlayer == newPlayer) return
        AppLog.logger.log(TAG, "current player from [${currentPlayer.javaClass.simpleName}] to [${newPlayer.javaClass.simpleName}]")

        var windowIndex = C.INDEX_UNSET
        var position: Long = C.TIME_UNSET
        var playWhenReady = false
        val oldPlayer = currentPlayer
        // An ended old player passes no index, no position and a paused state.
        if (oldPlayer.playbackState != Player.STATE_ENDED) {
            position = oldPlayer.currentPosition
            playWhenReady = oldPlayer.playWhenReady
            windowIndex = oldPlayer.currentWindowIndex
            // When the old player's window differs from currentTrackIndex, the tracked index wins
            // and the position is dropped: old window 0 with currentTrackIndex 4 starts track 4 at
            // its default position.
            if (windowIndex != currentTrackIndex) {
                position = C.TIME_UNSET
                windowIndex = currentTrackIndex
            }
        }
        currentPlayer = newPlayer

        // Switching to Cast forces a full queue load on the next setCurrentItem; switching back to
        // ExoPlayer clears the flag.
        queueDirty = newPlayer == castPlayer

        // In onCreate the connector does not exist yet during the first switch; it gets the player
        // when it is built.
        if (::mediaSessionConnector.isInitialized) {
            mediaSessionConnector.setPlayer(currentPlayer, sessionCallback)
        }
        CoroutineScope(Dispatchers.IO).launch {
            // The old player is stopped last, after the new one has the queue; an ExoPlayer coming
            // back gets a new source from the queue before the seek.
            setCurrentPlayerCoroutine(newPlayer, this@KKPartnerPlayerService, Ref.IntRef().apply { element = windowIndex }, Ref.LongRef().apply { element = position }, Ref.BooleanRef().apply { element = playWhenReady }, oldPlayer)
        }
    }

    /**
     * Installs a new QueueNavigator, builds the source on IO, then on the main thread stores the
     * queue and starts the current player. A negative startIndex such as -1 is clamped to 0.
     */
    internal fun startPlaying(tracks: List<Track>, startIndex: Int, startPosition: Long = 0L, playWhenReady: Boolean = true) {
        mediaSessionConnector.setQueueNavigator(QueueNavigator(this))
        CoroutineScope(Dispatchers.IO).launch {
            val mediaSource = createConcatenatingMediaSourceFromTracks(tracks)
            withContext(Dispatchers.Main) {
                // The identity check matters because restart paths pass the queue itself; clearing
                // it first would empty the list before addAll copies it back.
                if (tracks !== queue) {
                    queue.clear()
                    queue.addAll(tracks)
                }
                // Set on both paths; on the cast path it makes setCurrentItem load the new queue
                // rather than seek in the old one.
                queueDirty = true
                if (currentPlayer == castPlayer) {
                    setCurrentItem(maxOf(startIndex, 0), startPosition, playWhenReady)
                } else {
                    // The start index goes in with the source, so no other track is published
                    // first.
                    exoPlayer.setMediaSources(listOf(mediaSource), maxOf(startIndex, 0), startPosition)
                    exoPlayer.prepare()
                    // Set after prepare; false here leaves the player ready but paused, as
                    // init_restore needs.
                    exoPlayer.playWhenReady = playWhenReady
                }
            }
        }
    }
    //endregion
    //region Service overrides
    override fun onCreate() {
        super.onCreate()
        AppLog.logger.log(TAG, "onCreate")
        controllerCallback = MediaControllerCallback()
        notificationBuilder = MediaNotificationManager(this, notificationId ?: AppPlayerStatus.defaultNotificationId)
        notificationManager = NotificationManagerCompat.from(this)

        // Create a MediaSessionCompat
        val activityIntent = packageManager?.getLaunchIntentForPackage(packageName)
        // Android 12 and later require a PendingIntent to state its mutability, hence
        // FLAG_IMMUTABLE next to FLAG_UPDATE_CURRENT.
        val sessionActivityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        mediaSession = MediaSessionCompat(this@KKPartnerPlayerService, "KKPartnerPlayerService").apply {
            setSessionActivity(sessionActivityPendingIntent)
        }
        // MediaBrowserServiceCompat needs the session token set in onCreate before browsing
        // clients can connect.
        sessionToken = mediaSession.sessionToken
        mediaController = MediaControllerCompat(this, mediaSession).apply {
            controllerCallback?.let { registerCallback(it) }
        }
        // Drops a receiver left from an earlier create before making one for this session's token.
        becomingNoisyReceiver?.unregister()
        val token = mediaSession.sessionToken
        becomingNoisyReceiver = BecomingNoisyReceiver(this, token)
        // With no connected cast session, the switchPlayer call below gets exoPlayer again and
        // returns at once.
        currentPlayer = exoPlayer
        val newPlayer =  if (castContext?.castState == CastState.CONNECTED) {
            castPlayer
        } else {
            exoPlayer.also {
                // Creating the cast player lets it follow cast session changes
                castPlayer
            }
        }
        switchPlayer(newPlayer)
        // The connector is built after the players, so this is the first setPlayer it gets; the
        // overrides below add persistence and restarts around the default pause, stop and play.
        mediaSessionConnector = MediaSessionConnector(mediaSession, object : DefaultPlaybackController() {
            override fun onPause(player: Player) {
                super.onPause(player)
                AppLog.logger.log("Connector", "onPause")
                // Saves {index, position} under "52", the value init_restore later reads to resume
                // playback.
                gson.toJson(StoredPlaybackPosition(currentTrackIndex, currentPlayer.currentPosition)).also {
                    restorePrefs.edit().putString("52", it).apply()
                }
            }

            override fun onStop(player: Player) {
                AppLog.logger.log("Connector", "onStop: $player")
                super.onStop(player)
                // Clears every restore key, including "50", "51" and "52", so the recent item and
                // saved position are gone after a stop.
                restorePrefs.edit().clear().apply()
                queue.clear()
                becomingNoisyReceiver?.unregister()
            }

            override fun onPlay(player: Player) {
                AppLog.logger.log("Connector", "onPlay: ${currentPlayer.currentWindowIndex}")

                if (currentPlayer == exoPlayer) {
                    // runBlocking holds the calling thread until onPlayResumeCoroutine finishes;
                    // then an idle ExoPlayer is prepared again from the current source without
                    // resetting its position or state.
                    runBlocking {
                        onPlayResumeCoroutine(this@KKPartnerPlayerService)
                        if (exoPlayer.playbackState == Player.STATE_IDLE) {
                            currentMediaSource?.let { exoPlayer.prepare(it, false, false) }
                        }
                    }
                } else if (currentPlayer == castPlayer &&
                    mediaController.playbackState.state == PlaybackStateCompat.STATE_NONE &&
                    queue.isNotEmpty()) {
                    AppLog.logger.log("Connector", "Restart play cast player")
                    // On Cast, a session with no state but a non-empty queue restarts that queue
                    // from the first track at position 0.
                    startPlaying(queue, 0, 0)
                }
                // The default play runs last, after any re-prepare or restart above.
                super.onPlay(player)
            }
        }).also {
            it.setPlayer(currentPlayer, sessionCallback)
            it.setErrorMessageProvider(ErrorMessageProvider(gson))
        }

        mediaSession.isActive = true
    }

    override fun onDestroy() {
        AppLog.logger.log(TAG, "onDestroy")
        // Teardown order: receiver, foreground notification (true removes it), controller
        // callback, session, then the players.
        becomingNoisyReceiver?.unregister()
        becomingNoisyReceiver?.releaseContext()

        stopForeground(true)
        controllerCallback?.let {
            mediaController.unregisterCallback(it)
        }
        controllerCallback = null
        mediaSession.isActive = false
        mediaSession.release()
        currentPlayer.stop(true)
        // Both players are made in onCreate, so both are released, whichever is current.
        exoPlayer.release()
        castPlayer.release()
        super.onDestroy()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        AppLog.logger.log(TAG,
            "onGetRoot from ID[$clientUid] Package[$clientPackageName]")
        // With no token in memory, it reads the one saved under "33"; the connection is refused
        // only when that read gives null.
        if (authToken.isNullOrEmpty()) {
            val savedToken = defaultPrefs.getString("33", "") ?: return null
            authToken = savedToken
            SessionRepository.instance.token = savedToken
        }
        // A null tree or a null root from it also gives a null BrowserRoot, which refuses the
        // client.
        rootId = appMediaTree?.getRoot(authToken)
        return rootId?.let {
            val extras = Bundle().apply {
                putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            }
            BrowserRoot(it, extras)
        }
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Browsing ends any connected cast session, which brings playback back to ExoPlayer
        // through onCastSessionUnavailable.
        if (castContext?.castState == CastState.CONNECTED) {
            castContext?.sessionManager?.endCurrentSession(true)
        }
        AppLog.logger.log(TAG,"onLoadChildren from ID[$parentId]")
        appMediaTree?.run {
            var sentResult = false
            // A null child list from the tree falls through to the empty result with a network
            // error; at the root with isEnabled set, the recent item, if any, goes first.
            loadChildren(authToken, parentId)?.toMutableList()?.let {
                if (isEnabled && parentId == rootId) {
                    val item = getRecentPlaybackItem()
                    if (item != null) {
                        it.add(0, item)
                    }
                }
                result.sendResult(it)
                sentResult = true
            }
            // Each path sends exactly one result, as a browser Result allows.
            if (!sentResult) {
                result.sendResult(mutableListOf())
                setPlaybackError(0, "網路發生問題，請稍後再試")
            }
            return
        }
        result.sendResult(mutableListOf())
        setPlaybackError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, "尚不支援 AndroidAuto")
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        super.onRepeatModeChanged(repeatMode)
        AppLog.logger.log(TAG, "onRepeatModeChanged: $repeatMode")
        // Saved under "32" on every change, whichever player reported it.
        defaultPrefs.edit().putInt("32", repeatMode).apply()
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        super.onShuffleModeEnabledChanged(shuffleModeEnabled)
        // Needs more than one track and a valid current index; otherwise the order stays as it is
        // and only the flag is saved under "31".
        if (shuffleModeEnabled && queue.size > 1 && currentTrackIndex in queue.indices) {
            // Draw orders until the current track comes first
            var shuffleOrder: ShuffleOrder.DefaultShuffleOrder
            do {
                // Each draw is a fresh random order, so for a queue of 5 the current track comes
                // first about once in 5 draws.
                shuffleOrder = ShuffleOrder.DefaultShuffleOrder(queue.size)
            } while (shuffleOrder.firstIndex != currentTrackIndex)
            currentMediaSource?.setShuffleOrder(shuffleOrder)
        }
        AppLog.logger.log(TAG, "onShuffleModeEnabledChanged: $shuffleModeEnabled")
        defaultPrefs.edit().putBoolean("31", shuffleModeEnabled).apply()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.logger.log(TAG, "onStartCommand: ${intent?.extras}")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        AppLog.logger.log(TAG, "onTaskRemoved")

        becomingNoisyReceiver?.unregister()
        becomingNoisyReceiver?.releaseContext()

        // The position is saved before stop(true), which resets the player and would lose it.
        restorePrefs.edit().run {
            val savedState = StoredPlaybackPosition(
                currentTrackIndex,
                currentPlayer.currentPosition
            )
            putString("52", gson.toJson(savedState))
            apply()
        }
        currentPlayer.stop(true)
        stopForeground(true)
        stopSelf()
    }
    //endregion
    //region MediaSource Callback
    inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        @SuppressLint("SwitchIntDef")
        private fun stateName(state: Int) = when(state) {
            PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
            PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
            PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
            PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
            PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
            PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
            else -> "STATE_ELSE"
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            AppLog.logger.log(TAG, "onPlaybackStateChanged: ${stateName(playbackState?.state ?: 0)}")
            // Counts a play only on the first STATE_PLAYING after a new track arrived; later
            // pauses and resumes of the same track do not count.
            if (awaitingPlayCount && playbackState?.let { it.state == PlaybackStateCompat.STATE_PLAYING } == true) {
                val playCount = defaultPrefs.getInt("KKPartnerPlayerServicePlayCount", 0) + 1
                defaultPrefs.edit().putInt("KKPartnerPlayerServicePlayCount", playCount).apply()
                awaitingPlayCount = false
            }
            // Each state change queues a notification update on the single-threaded scope, so
            // updates run in order.
            playbackState?.let { notificationScope.launch { UpdateNotificationCoroutine(it, this@KKPartnerPlayerService).run() } }
            currentMetadata?.let { m ->
                if (m.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0L) {
                    val currentDuration = currentPlayer.duration
                    if (currentDuration > 0) {
                        val metadata = MediaMetadataCompat.Builder()
                            .copyWithDuration(m, currentDuration)
                            .build()
                        mediaSession.setMetadata(metadata)
                    }
                }
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            AppLog.logger.log(TAG, "onMetadataChanged: ${currentMetadata?.description?.title} -> ${metadata?.description?.title}")
            // Only a change of media id notifies metadataListener, with the companion's
            // currentMediaId, and arms the play count.
            if (metadata != null && metadata.description.mediaId != currentMetadata?.description?.mediaId) {
                metadataListener?.onPlay(metadata, currentMediaId)
                awaitingPlayCount = true
            }
            currentMetadata = metadata
            val state = mediaController.playbackState
            state?.let {
                notificationScope.launch { UpdateNotificationCoroutine(it, this@KKPartnerPlayerService).run() }
            }
            // The track number is treated as 1-based: track number 3 sets currentTrackIndex to 2.
            metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)?.let {
                currentTrackIndex = it.toInt() - 1
            }
        }

        private fun updatePlaybackState(playbackState: PlaybackStateCompat) {
            notificationScope.launch {
                val id = notificationId ?: AppPlayerStatus.defaultNotificationId
                val notification = notificationBuilder.buildNotification(mediaSession.sessionToken)
                when (playbackState.state) {
                    PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> {
                        notificationManager.notify(id, notification)
                        if (!isForegroundService) {
                            startForeground(id, notification)
                            isForegroundService = true
                        }
                    }
                    else -> {
                        if (isForegroundService) {
                            stopForeground(false)
                            isForegroundService = false
                        }
                        notificationManager.notify(id, notification)
                    }
                }
            }
        }
    }

    /**
     * A nested class that reaches service state through the service reference. The connector calls
     * it for prepare and play requests and for the two custom commands.
     */
    class OpenApiPlaybackPreparer(internal val service : KKPartnerPlayerService) : MediaSessionConnector.PlaybackPreparer {
        internal val gson: Gson
            get() = service.gson

        override fun onPrepare() {
            AppLog.logger.log(TAG, "onPrepare")
        }

        /**
         * Bitmask of the actions the connector advertises for this preparer.
         */
        override fun getSupportedPrepareActions(): Long = PlaybackStateCompat.ACTION_PREPARE or
                PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PREPARE_FROM_URI or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or
                PlaybackStateCompat.ACTION_PLAY_FROM_URI

        /**
         * Checks in order: an error_code in extras, a tracks_json payload, then the media id
         * prefix before the first dot, which picks a playlist or album catalog; anything else
         * reports an unsupported media error.
         */
        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            AppLog.logger.log(TAG, "onPrepareFromMediaId: $mediaId")
            if (extras != null) {
                // Any error_code of 0 or more stops here and is reported as an expired
                // authentication, whatever its value; the message defaults to "Unknown Error".
                extras.getInt("error_code", -1).let {
                    if (it > -1) {
                        service.setPlaybackError(PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED, extras.getString("error_message") ?: "Unknown Error")
                        return
                    }
                }
            }
            val tracksJson = extras?.getString("tracks_json", null)
            if (tracksJson != null) {
                prepareFromTracksJson(mediaId, tracksJson, extras)
                return
            }

            // A null mediaId becomes ["unknown", "id"] and goes to the else branch.
            val mediaIdArray = mediaId?.split(".") ?: listOf("unknown", "id")
            when(mediaIdArray[0]) {
                PlaylistType.PLAYLIST.key -> prepareFromCatalog(mediaId!!, extras, PlaylistSource())
                PlaylistType.ALBUM.key -> prepareFromCatalog(mediaId!!, extras, AlbumSource())
                else -> {
                    AppLog.logger.log(TAG, "Unsupported MediaId .")
                    service.setPlaybackError(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, "不支援的媒體")
                }
            }
        }

        /**
         * Parses TrackEntity items, takes the start index from extras (getInt gives 0 when the key
         * is missing), and applies any token before playback starts.
         */
        private fun prepareFromTracksJson(mediaId: String?, tracksJson: String, extras: Bundle?) {
            val tType = PlaylistTypeToken().type
            val tracks: List<TrackEntity> = Gson().fromJson(tracksJson, tType)
            val startIndex = extras?.getInt("start_index") ?: -1
            val shuffle = service.defaultPrefs.getBoolean("31", false)
            extras?.getString("token")?.let {
                service.updateAuthToken(it)
            }
            // Clearing the old source keeps updateAuthToken and onPlay away from the queue being
            // replaced.
            service.currentMediaSource = null
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) {
                    // The shuffle flag saved under "31" is set on the player before the tracks
                    // start.
                    service.currentPlayer.shuffleModeEnabled = shuffle
                    StartPlayInputTracksCoroutine(mediaId ?: "", extras, tracks, startIndex, shuffle, this@OpenApiPlaybackPreparer).run()
                }
            }
        }

        /**
         * The catalog id is everything after the first dot: "P.abc.def" gives "abc.def". The
         * territory defaults to "TW".
         */
        private fun prepareFromCatalog(mediaIdString: String, extras: Bundle?, catalog: CatalogSource) {
            val startIndex = extras?.getInt("start_index") ?: -1
            val territory = extras?.getString("territory") ?: "TW"
            val shuffle = service.defaultPrefs.getBoolean("31", false)
            val catalogId = mediaIdString.substringAfter('.')

            extras?.getString("token")?.let {
                service.updateAuthToken(it)
            }
            service.currentMediaSource = null
            // A failed load sets the error state through LoadPlaylistErrorHandler.
            catalog.load(catalogId, territory, LoadPlaylistErrorHandler(mediaIdString, this), { info, tracks ->
                CoroutineScope(Dispatchers.Main).launch {
                    service.currentPlayer.shuffleModeEnabled = shuffle
                    TrackInfoLoadedCallback(mediaIdString, extras ?: Bundle(), startIndex, shuffle, this@OpenApiPlaybackPreparer)(info, tracks)
                }
            })
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            AppLog.logger.log(TAG, "onPrepareFromSearch: $query")
        }

        override fun onPrepareFromUri(uri: Uri?, extras: Bundle?) {
            AppLog.logger.log(TAG, "onPrepareFromUri: $uri")
        }

        /**
         * The custom command names the connector passes to onCommand.
         */
        override fun getCommands(): Array<String> = arrayOf(
            "init_restore",
            "update_token"
        )

        override fun onCommand(
            player: Player?,
            command: String?,
            extras: Bundle?,
            cb: ResultReceiver?
        ) {
            AppLog.logger.log(TAG, "onCommand: $command, $extras")
            when(command) {
                "init_restore" -> {
                    // The token is applied first. A fresh start from tracks_json happens only with
                    // an idle player, an empty queue, tracks in extras and a saved "52" position;
                    // every other case goes to RestorePlaybackCoroutine.
                    CoroutineScope(Dispatchers.IO).launch {
                        extras?.getString("token")?.let {
                            service.updateAuthToken(it)
                        }
                        val tracksJson = extras?.getString("tracks_json")
                        val savedStateJson = service.restorePrefs.getString("52", null)
                        if (player?.playbackState == Player.STATE_IDLE && service.queue.isEmpty() &&
                            tracksJson != null && savedStateJson != null) {
                            val tType = object: TypeToken<List<Track>>() {}.type
                            val tracks: List<Track> = gson.fromJson(tracksJson, tType)
                            val restoreState = gson.fromJson(savedStateJson, StoredPlaybackPosition::class.java)
                            withContext(Dispatchers.Main) {
                                // Starts paused at the saved index and position: saved {2, 30000}
                                // resumes track 2 at 30 s without playing.
                                service.startPlaying(tracks, restoreState.index, restoreState.position, false)
                            }
                        } else RestorePlaybackCoroutine(extras, this@OpenApiPlaybackPreparer, player ?: service.currentPlayer, cb).run()
                        // Result 0 is sent when the branch returns; startPlaying's own coroutine
                        // may still be building the source then.
                        cb?.send(0, null)
                    }
                }
                "update_token" -> {
                    extras?.getString("token")?.run {
                        service.updateAuthToken(this)
                    }
                }
            }
        }
    }
    //endregion
    // The navigator's queue is not limited to the queue's size: that is 0 when the navigator is
    // made for new tracks not yet in the queue (restore from tracks_json) or for an empty list,
    // and the base class refuses 0.
    class QueueNavigator(internal val service: KKPartnerPlayerService) :
        TimelineQueueNavigator(service.mediaSession, Int.MAX_VALUE) {
        internal val window = Timeline.Window()

        /**
         * After an error, the whole queue is rebuilt starting at the target window from position 0
         * and the flag is cleared; the block does not run in that case.
         */
        private fun runOrRestart(windowIndex: Int, block: () -> Unit) {
            if (service.playerError) {
                // If the player gives C.INDEX_UNSET (-1) as the next window, startPlaying clamps
                // it to 0 and the queue restarts from the first track.
                service.startPlaying(service.queue, windowIndex)
                service.playerError = false
            } else {
                block()
            }
        }

        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            // Windows outside the queue get an empty description.
            if (service.queue.isEmpty() || windowIndex >= service.queue.size) {
                return MediaDescriptionCompat.Builder().build()
            }
            // putTrackAt fills the metadata from the queue entry; when the description has extras,
            // they get the full metadata bundle.
            return MediaMetadataCompat.Builder()
                .putTrackAt(service.queue, windowIndex)
                .build().run {
                    return@run this.description.apply {
                        extras?.putAll(this@run.bundle)
                    }
                }
        }

        override fun onSkipToNext(player: Player) {
            AppLog.logger.log("Navigator", "onSkipToNext: ${player.nextWindowIndex}")
            runOrRestart(player.nextWindowIndex) {
                super.onSkipToNext(player)
                // Plays through the controller after moving, so skipping also resumes a paused
                // player.
                service.mediaController.transportControls.play()
            }
        }

        override fun onSkipToPrevious(player: Player) {
            AppLog.logger.log("Navigator", "onSkipToPrevious: ${player.previousWindowIndex}")
            // At the first track the previous index is C.INDEX_UNSET (-1), so the current window
            // is used and the current track starts again.
            val windowIndex = if (player.previousWindowIndex < 0) player.currentWindowIndex else player.previousWindowIndex
            runOrRestart(windowIndex, PrepareAndPlayAction(player, this, windowIndex))
        }

        override fun onSkipToQueueItem(player: Player, id: Long) {
            AppLog.logger.log("Navigator", "onSkipToQueueItem: ${id.toInt()}")
            // The queue item id is used as the window index: id 4 goes to window 4.
            runOrRestart(id.toInt()) {
                super.onSkipToQueueItem(player, id)
                service.mediaController.transportControls.play()
            }
        }
    }

    /**
     * Static settings shared by every instance and set from outside the service: notification id,
     * browse tree, metadata listener, API base URL and device id prefix.
     */
    companion object {
        private const val TAG = "KKPartnerPlayerService"

        var notificationId: Int? = null
        var appMediaTree: AutoManager? = null
        var metadataListener: MetadataListener? = null
        private var runningService: KKPartnerPlayerService? = null
        var currentMediaId: String? = null
        var currentMediaTitle: String? = null
        var apiBaseUrl: String? = null
        var deviceIdPrefix: String = ""
    }
}
