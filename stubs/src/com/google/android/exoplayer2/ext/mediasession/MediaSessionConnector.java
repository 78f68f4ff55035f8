// Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector (not served at 2.14.2): a
// small working replacement, not the original. Session callbacks reach the playback controller,
// queue navigator and preparer; player changes publish the playback state, queue, metadata and modes.
package com.google.android.exoplayer2.ext.mediasession;

import static android.support.v4.media.MediaMetadataCompat.*;
import static android.support.v4.media.session.PlaybackStateCompat.*;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import java.util.Arrays;

public final class MediaSessionConnector {
  public interface PlaybackController {
    void onPlay(Player player);
    void onPause(Player player);
    void onStop(Player player);
  }

  public interface CommandReceiver {
    String[] getCommands();
    void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);
  }

  public interface PlaybackPreparer extends CommandReceiver {
    long getSupportedPrepareActions();
    void onPrepare();
    void onPrepareFromMediaId(String mediaId, Bundle extras);
    void onPrepareFromSearch(String query, Bundle extras);
    void onPrepareFromUri(Uri uri, Bundle extras);
  }

  public interface QueueNavigator {
    void onSkipToNext(Player player);
    void onSkipToPrevious(Player player);
    void onSkipToQueueItem(Player player, long id);
    /** Publishes the player's timeline as the session's queue. */
    void onTimelineChanged(Player player);
  }

  private final MediaSessionCompat session;
  private final PlaybackController controller;
  private final Listener listener = new Listener();
  private Player player;
  private PlaybackPreparer preparer;
  private QueueNavigator navigator;
  private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;
  private int metadataWindow = -1;

  public MediaSessionConnector(MediaSessionCompat session, PlaybackController controller) {
    this.session = session;
    this.controller = controller;
    session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setCallback(listener);
  }

  public void setPlayer(Player player, PlaybackPreparer preparer) {
    if (this.player != null) this.player.removeListener(listener);
    this.player = player;
    this.preparer = preparer;
    if (player != null) player.addListener(listener);
    update(true);
  }

  /** Kept for the next player change, which publishes the queue; callers may be off the player's thread. */
  public void setQueueNavigator(QueueNavigator navigator) {
    this.navigator = navigator;
  }

  /**
   * The library republishes the playback state when the provider changes; here the new provider
   * only applies from the next update.
   */
  public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> provider) {
    errorMessageProvider = provider;
  }

  private void update(boolean queue) {
    Player p = player;
    if (queue && navigator == null) session.setQueue(null);
    else if (queue && p != null) navigator.onTimelineChanged(p);
    if (p == null) return;
    long actions = preparer == null ? 0 : preparer.getSupportedPrepareActions();
    PlaybackStateCompat.Builder b = new PlaybackStateCompat.Builder();
    boolean empty = p.getCurrentTimeline().isEmpty();
    int state = STATE_NONE;
    ExoPlaybackException error = p.getPlayerError();
    if (error != null) {
      state = STATE_ERROR;
      Pair<Integer, String> m = errorMessageProvider == null ? null : errorMessageProvider.getErrorMessage(error);
      b.setErrorMessage(m == null ? 0 : m.first, m == null ? error.getMessage() : m.second);
    } else if (p.getPlaybackState() == Player.STATE_ENDED) {
      state = STATE_STOPPED;
    } else if (p.getPlaybackState() != Player.STATE_IDLE) {
      boolean ready = p.getPlaybackState() == Player.STATE_READY;
      state = !p.getPlayWhenReady() ? STATE_PAUSED : ready ? STATE_PLAYING : STATE_BUFFERING;
    }
    // These actions are published whether or not the player can seek, unlike the library, which
    // offers seeking only when the current window allows it.
    actions |= ACTION_PLAY | ACTION_PAUSE | ACTION_PLAY_PAUSE | ACTION_STOP | ACTION_SEEK_TO | ACTION_SET_SHUFFLE_MODE
        | ACTION_SET_REPEAT_MODE;
    if (navigator != null && !empty) actions |= ACTION_SKIP_TO_NEXT | ACTION_SKIP_TO_PREVIOUS | ACTION_SKIP_TO_QUEUE_ITEM;
    // The speed is fixed at 1 while playing, not taken from the player's playback parameters as
    // the library does.
    session.setPlaybackState(b.setActions(actions)
        .setState(state, p.getCurrentPosition(), state == STATE_PLAYING ? 1f : 0f)
        .setActiveQueueItemId(empty ? MediaSessionCompat.QueueItem.UNKNOWN_ID : p.getCurrentWindowIndex()).build());
    session.setShuffleMode(p.getShuffleModeEnabled() ? SHUFFLE_MODE_ALL : SHUFFLE_MODE_NONE);
    session.setRepeatMode(p.getRepeatMode()); // Player's OFF, ONE, ALL have the values of NONE, ONE, ALL
    // Metadata follows the timeline and the current window, not every state change.
    if (!queue && p.getCurrentWindowIndex() == metadataWindow) return;
    metadataWindow = p.getCurrentWindowIndex();
    session.setMetadata(empty || !(navigator instanceof TimelineQueueNavigator) ? null
        : metadata(p, ((TimelineQueueNavigator) navigator).getMediaDescription(p, metadataWindow)));
  }

  /** From the description's extras (the service puts the metadata bundle there), id and title. */
  private static MediaMetadataCompat metadata(Player p, MediaDescriptionCompat d) {
    MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();
    Bundle x = d.getExtras() == null ? new Bundle() : d.getExtras();
    for (String key : x.keySet()) {
      Object v = x.get(key);
      if (v instanceof Long) b.putLong(key, (Long) v);
      else if (v instanceof CharSequence) b.putText(key, (CharSequence) v);
    }
    if (!x.containsKey(METADATA_KEY_MEDIA_ID)) b.putString(METADATA_KEY_MEDIA_ID, d.getMediaId());
    if (!x.containsKey(METADATA_KEY_TITLE)) b.putText(METADATA_KEY_TITLE, d.getTitle());
    if (p.getDuration() > 0 && x.getLong(METADATA_KEY_DURATION) <= 0) b.putLong(METADATA_KEY_DURATION, p.getDuration());
    return b.build();
  }

  private final class Listener extends MediaSessionCompat.Callback implements Player.EventListener {
    // Player events, in the forms the service listens to (ExoPlayer 2.14.2 sends them beside the newer ones).
    @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { update(true); }
    @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { update(false); }
    @Override public void onPositionDiscontinuity(int reason) { update(false); }
    @Override public void onShuffleModeEnabledChanged(boolean enabled) { update(false); }
    @Override public void onRepeatModeChanged(int mode) { update(false); }
    @Override public void onPlayerError(ExoPlaybackException error) { update(false); }

    // Session callbacks; the default onMediaButtonEvent maps media buttons on the published actions.
    @Override public void onPlay() { if (player != null) controller.onPlay(player); }
    @Override public void onPause() { if (player != null) controller.onPause(player); }
    @Override public void onStop() { if (player != null) controller.onStop(player); }
    @Override public void onSeekTo(long position) { if (player != null) player.seekTo(position); }
    @Override public void onSkipToNext() { if (canSkip()) navigator.onSkipToNext(player); }
    @Override public void onSkipToPrevious() { if (canSkip()) navigator.onSkipToPrevious(player); }
    @Override public void onSkipToQueueItem(long id) { if (canSkip()) navigator.onSkipToQueueItem(player, id); }
    @Override public void onSetShuffleMode(int mode) {
      if (player != null) player.setShuffleModeEnabled(mode == SHUFFLE_MODE_ALL || mode == SHUFFLE_MODE_GROUP);
    }
    @Override public void onSetRepeatMode(int mode) {
      if (player != null && mode >= REPEAT_MODE_NONE) player.setRepeatMode(mode == REPEAT_MODE_GROUP ? REPEAT_MODE_ALL : mode);
    }
    @Override public void onCommand(String command, Bundle extras, ResultReceiver cb) {
      if (preparer != null && Arrays.asList(preparer.getCommands()).contains(command)) preparer.onCommand(player, command, extras, cb);
    }
    @Override public void onPrepare() { if (preparer != null) preparer.onPrepare(); }
    @Override public void onPrepareFromMediaId(String id, Bundle extras) { if (preparer != null) preparer.onPrepareFromMediaId(id, extras); }
    @Override public void onPrepareFromSearch(String query, Bundle extras) { if (preparer != null) preparer.onPrepareFromSearch(query, extras); }
    @Override public void onPrepareFromUri(Uri uri, Bundle extras) { if (preparer != null) preparer.onPrepareFromUri(uri, extras); }
    // playWhenReady is set before the preparer runs, so an error state the preparer publishes stays.
    @Override public void onPlayFromMediaId(String id, Bundle extras) { if (play()) preparer.onPrepareFromMediaId(id, extras); }
    @Override public void onPlayFromSearch(String query, Bundle extras) { if (play()) preparer.onPrepareFromSearch(query, extras); }
    @Override public void onPlayFromUri(Uri uri, Bundle extras) { if (play()) preparer.onPrepareFromUri(uri, extras); }

    private boolean canSkip() { return player != null && navigator != null; }
    private boolean play() {
      if (player != null) player.setPlayWhenReady(true);
      return preparer != null;
    }
  }
}
