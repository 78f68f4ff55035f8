/*
 * Shows as a Player the cast session that the CastContext holds while connected. loadItems,
 * play/pause, seek, stop, session callbacks and session changes go through report, which compares
 * the session's queue, window, state and play flags with what listeners were last told and queues
 * events only for what changed. Events raised while others are being delivered join the queue and
 * run after them.
 */
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Stand-in for ExoPlayer's extension-cast CastPlayer (not served at 2.14.2): a Player over the
 * stand-in receiver, i.e. the CastContext's CastSession while CONNECTED. loadItems puts a queue on
 * the receiver; play/pause, seek and stop act on it; the timeline has one window per queued item
 * (uid = the receiver's item id). Listeners hear each change; the SessionAvailabilityListener
 * hears the session come and go. Main thread only.
 */
public final class CastPlayer extends BasePlayer {
  public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
  }

  private static final Commands COMMANDS = new Commands.Builder().addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE_STOP,
      COMMAND_SEEK_TO_DEFAULT_POSITION, COMMAND_SEEK_TO_MEDIA_ITEM, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_MEDIA_ITEMS).build();

  private final CastContext castContext;
  private final CastStateListener castStateListener = state -> updateSession();
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private final ArrayDeque<Runnable> pendingEvents = new ArrayDeque<>();
  private boolean sendingEvents;
  private SessionAvailabilityListener availabilityListener;
  private CastSession session;
  private boolean playWhenReady;
  private int repeatMode = REPEAT_MODE_OFF;
  // What listeners were last told.
  private List<MediaQueueItem> items = Collections.emptyList();
  private Timeline timeline = Timeline.EMPTY;
  private int state = STATE_IDLE;
  private int index;
  private boolean reportedPlayWhenReady;
  private boolean playing;

  /** A null context is never available. */
  public CastPlayer(CastContext castContext) {
    // A null context is accepted here and leaves the player with no session, whereas the library's
    // constructor reads the session manager from the context at once and so fails on null.
    this.castContext = castContext;
    if (castContext != null) {
      castContext.addCastStateListener(castStateListener);
      updateSession();
    }
  }

  /** Told at once if a session is already running. */
  public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
    // The library's setter only stores the listener and does not call it for a session that
    // already exists.
    availabilityListener = listener;
    if (listener != null && session != null) listener.onCastSessionAvailable();
  }

  /** Puts the items on the receiver and plays from startIndex, positionMs. */
  public void loadItems(MediaQueueItem[] items, int startIndex, long positionMs, int repeatMode) {
    if (session == null) return;
    this.repeatMode = repeatMode;
    // A queue load starts playing on the receiver, as a device's queue load does by default.
    playWhenReady = true;
    session.load(items, startIndex, positionMs, true);
    report(DISCONTINUITY_REASON_AUTO_TRANSITION, false);
  }

  private void updateSession() {
    CastSession s = castContext.getCastState() == CastState.CONNECTED ? castContext.getSessionManager().getCurrentCastSession() : null;
    if (s == session) return;
    if (session != null) {
      // Told while the receiver still holds its media, so the caller can take it over.
      if (availabilityListener != null) availabilityListener.onCastSessionUnavailable();
      session.setListener(null);
    }
    session = s;
    if (s != null) s.setListener(() -> report(DISCONTINUITY_REASON_AUTO_TRANSITION, false));
    report(DISCONTINUITY_REASON_REMOVE, false);
    if (s != null && availabilityListener != null) availabilityListener.onCastSessionAvailable();
  }

  /** Tells listeners what changed since the last report, in ExoPlayer's order. */
  private void report(int discontinuityReason, boolean seeked) {
    List<MediaQueueItem> nowItems = session == null ? Collections.<MediaQueueItem>emptyList() : session.getItems();
    int nowState = getPlaybackState();
    int nowIndex = getCurrentWindowIndex();
    boolean pwr = playWhenReady;
    boolean nowPlaying = isPlaying();
    if (nowItems != items) {
      items = nowItems;
      Timeline t = timeline = nowItems.isEmpty() ? Timeline.EMPTY : new QueueTimeline(nowItems);
      send(l -> l.onTimelineChanged(t, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED));
      send(l -> l.onTimelineChanged(t, null, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED));
    }
    if (seeked || nowIndex != index) send(l -> l.onPositionDiscontinuity(discontinuityReason));
    if (nowState != state || pwr != reportedPlayWhenReady) send(l -> l.onPlayerStateChanged(pwr, nowState));
    if (nowState != state) send(l -> l.onPlaybackStateChanged(nowState));
    if (pwr != reportedPlayWhenReady) send(l -> l.onPlayWhenReadyChanged(pwr, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
    if (nowPlaying != playing) send(l -> l.onIsPlayingChanged(nowPlaying));
    index = nowIndex;
    state = nowState;
    reportedPlayWhenReady = pwr;
    playing = nowPlaying;
    if (sendingEvents) return;
    sendingEvents = true;
    try {
      for (Runnable r; (r = pendingEvents.poll()) != null; ) r.run();
    } finally {
      sendingEvents = false;
    }
  }

  private void send(Consumer<EventListener> event) {
    for (EventListener l : listeners) pendingEvents.add(() -> event.accept(l));
  }

  @Override public void addListener(EventListener listener) { listeners.add(listener); }
  @Override public void addListener(Listener listener) { listeners.add(listener); }
  @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
  @Override public void removeListener(Listener listener) { listeners.remove(listener); }

  @Override
  public int getPlaybackState() {
    if (session == null || session.getCurrentItemIndex() < 0) return STATE_IDLE;
    return session.isEnded() ? STATE_ENDED : session.isBuffering() ? STATE_BUFFERING : STATE_READY;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    if (session != null) session.setPlaying(playWhenReady && (getPlaybackState() == STATE_READY || getPlaybackState() == STATE_BUFFERING));
    report(DISCONTINUITY_REASON_AUTO_TRANSITION, false);
  }

  @Override
  public void seekTo(int windowIndex, long positionMs) {
    if (session == null || session.getCurrentItemIndex() < 0) return;
    session.seek(windowIndex, positionMs);
    session.setPlaying(playWhenReady);
    report(DISCONTINUITY_REASON_SEEK, true);
  }

  /** Stops the receiver's media; its queue is dropped either way. */
  @Override
  public void stop(boolean reset) {
    if (session != null) session.stop();
    report(DISCONTINUITY_REASON_REMOVE, false);
  }

  @Override
  public void release() {
    // The library's release also ends the current cast session; this one only detaches its
    // listeners and forgets the session, which keeps running.
    if (castContext != null) castContext.removeCastStateListener(castStateListener);
    if (session != null) session.setListener(null);
    session = null;
    listeners.clear();
  }

  @Override public boolean getPlayWhenReady() { return playWhenReady; }
  @Override public Timeline getCurrentTimeline() { return timeline; }
  @Override public int getCurrentWindowIndex() { return session == null ? 0 : Math.max(session.getCurrentItemIndex(), 0); }
  @Override public int getCurrentPeriodIndex() { return getCurrentWindowIndex(); }
  @Override public long getCurrentPosition() { return session == null ? 0 : session.getPositionMs(); }
  @Override public long getDuration() { return session == null || session.getDurationMs() == 0 ? C.TIME_UNSET : session.getDurationMs(); }
  @Override public long getBufferedPosition() { return getCurrentPosition(); }
  @Override public long getTotalBufferedDuration() { return 0; }
  @Override public long getContentPosition() { return getCurrentPosition(); }
  @Override public long getContentBufferedPosition() { return getBufferedPosition(); }
  /**
   * Only stores the mode, with no onRepeatModeChanged event and nothing sent to the receiver,
   * unlike the library, which sets the repeat mode of the receiver's queue.
   */
  @Override public void setRepeatMode(int repeatMode) { this.repeatMode = repeatMode; }
  @Override public int getRepeatMode() { return repeatMode; }
  @Override public Commands getAvailableCommands() { return getAvailableCommands(COMMANDS); }

  // Not used by the callers: harmless defaults.
  @Override public Looper getApplicationLooper() { return Looper.getMainLooper(); }
  /**
   * These media-item edits do nothing here, whereas the library's CastPlayer converts the items
   * and loads, inserts, moves or removes them in the receiver's queue.
   */
  @Override public void setMediaItems(List<MediaItem> items, boolean reset) {}
  @Override public void setMediaItems(List<MediaItem> items, int index, long positionMs) {}
  @Override public void addMediaItems(int index, List<MediaItem> items) {}
  @Override public void moveMediaItems(int from, int to, int newIndex) {}
  @Override public void removeMediaItems(int from, int to) {}
  @Override public void prepare() {}
  @Override public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }
  @Override public ExoPlaybackException getPlayerError() { return null; }
  @Override public void setShuffleModeEnabled(boolean enabled) {}
  @Override public boolean getShuffleModeEnabled() { return false; }
  @Override public boolean isLoading() { return false; }
  @Override public void setPlaybackParameters(PlaybackParameters parameters) {}
  @Override public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }
  @Override public TrackGroupArray getCurrentTrackGroups() { return TrackGroupArray.EMPTY; }
  @Override public TrackSelectionArray getCurrentTrackSelections() { return new TrackSelectionArray(); }
  @Override public List<Metadata> getCurrentStaticMetadata() { return Collections.emptyList(); }
  @Override public MediaMetadata getMediaMetadata() { return MediaMetadata.EMPTY; }
  @Override public boolean isPlayingAd() { return false; }
  @Override public int getCurrentAdGroupIndex() { return C.INDEX_UNSET; }
  @Override public int getCurrentAdIndexInAdGroup() { return C.INDEX_UNSET; }
  @Override public AudioAttributes getAudioAttributes() { return AudioAttributes.DEFAULT; }
  @Override public void setVolume(float volume) {}
  @Override public float getVolume() { return 1f; }
  @Override public void clearVideoSurface() {}
  @Override public void clearVideoSurface(Surface surface) {}
  @Override public void setVideoSurface(Surface surface) {}
  @Override public void setVideoSurfaceHolder(SurfaceHolder holder) {}
  @Override public void clearVideoSurfaceHolder(SurfaceHolder holder) {}
  @Override public void setVideoSurfaceView(SurfaceView view) {}
  @Override public void clearVideoSurfaceView(SurfaceView view) {}
  @Override public void setVideoTextureView(TextureView view) {}
  @Override public void clearVideoTextureView(TextureView view) {}
  @Override public VideoSize getVideoSize() { return VideoSize.UNKNOWN; }
  @Override public List<Cue> getCurrentCues() { return Collections.emptyList(); }
  @Override public DeviceInfo getDeviceInfo() { return new DeviceInfo(DeviceInfo.PLAYBACK_TYPE_REMOTE, 0, 0); }
  @Override public int getDeviceVolume() { return 0; }
  @Override public boolean isDeviceMuted() { return false; }
  @Override public void setDeviceVolume(int volume) {}
  @Override public void increaseDeviceVolume() {}
  @Override public void decreaseDeviceVolume() {}
  @Override public void setDeviceMuted(boolean muted) {}

  /** One window (and period) per queued item; uid = the receiver's item id. */
  private static final class QueueTimeline extends Timeline {
    private final List<MediaQueueItem> items;

    QueueTimeline(List<MediaQueueItem> items) { this.items = items; }

    @Override public int getWindowCount() { return items.size(); }
    @Override public int getPeriodCount() { return items.size(); }
    @Override public Object getUidOfPeriod(int i) { return items.get(i).getItemId(); }

    @Override
    public Window getWindow(int i, Window window, long defaultPositionProjectionUs) {
      MediaItem mediaItem = MediaItem.fromUri(items.get(i).getMedia().getContentId());
      return window.set(getUidOfPeriod(i), mediaItem, null, C.TIME_UNSET, C.TIME_UNSET, C.TIME_UNSET,
          true, false, null, 0, durationUs(i), i, i, 0);
    }

    @Override
    public Period getPeriod(int i, Period period, boolean setIds) {
      return period.set(getUidOfPeriod(i), getUidOfPeriod(i), i, durationUs(i), 0);
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
      for (int i = 0; i < items.size(); i++) if (getUidOfPeriod(i).equals(uid)) return i;
      return C.INDEX_UNSET;
    }

    private long durationUs(int i) {
      long ms = items.get(i).getMedia().getStreamDuration();
      return ms > 0 ? C.msToUs(ms) : C.TIME_UNSET;
    }
  }
}
