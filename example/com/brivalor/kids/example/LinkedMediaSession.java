// Host side, for Robolectric: joins framework MediaControllers to the MediaSession of their token in
// this process. On a device the system's session service does this; Robolectric has none, so its
// own shadows leave controllers unconnected.
package com.brivalor.kids.example;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Pair;
import android.view.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shadows every framework MediaSession. Its setters run the real method and also keep a copy here,
 * which the Controller shadow serves and pushes to registered controller callbacks. Controller and
 * Controls calls go the other way: they are posted to the session's own callback on its handler,
 * so they run when the looper is idled.
 */
@Implements(MediaSession.class)
public class LinkedMediaSession extends ShadowMediaSession {
  /**
   * Every live session in creation order; a session joins on construction and leaves on release.
   */
  static final List<LinkedMediaSession> SESSIONS = new CopyOnWriteArrayList<>();
  @RealObject MediaSession real;
  /**
   * The last values set through the setters below; null until the first call.
   */
  PlaybackState state;
  MediaMetadata metadata;
  List<MediaSession.QueueItem> queue;
  Bundle extras;
  /**
   * Registered controller callbacks, each with the handler it is told on. Copy-on-write, so tell
   * iterates a snapshot even while callbacks register or unregister.
   */
  final List<Pair<MediaController.Callback, Handler>> controllers = new CopyOnWriteArrayList<>();

  /**
   * Finds the session whose token equals the given one. With no match it falls back to the most
   * recently created live session, and it returns null only when there are no sessions at all.
   */
  static LinkedMediaSession of(MediaSession.Token token) {
    for (LinkedMediaSession session : SESSIONS) if (session.real.getSessionToken().equals(token)) return session;
    return SESSIONS.isEmpty() ? null : SESSIONS.get(SESSIONS.size() - 1);
  }

  /** Calls the session's callback on its handler, as the system's session service would. */
  void run(Consumer<MediaSession.Callback> call) {
    // Reads the session's private callback handler, then the callback held inside it; when that
    // handler field is null, the call is dropped.
    Handler handler = ReflectionHelpers.getField(real, "mCallback");
    if (handler != null) {
      MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
      handler.post(() -> call.accept(callback));
    }
  }

  /**
   * Posts rather than calls, so each controller hears of the change on its own handler after the
   * setter returns.
   */
  private void tell(Consumer<MediaController.Callback> call) {
    for (Pair<MediaController.Callback, Handler> c : controllers) c.second.post(() -> call.accept(c.first));
  }

  /**
   * Shadow.directlyOn runs the framework's own method, skipping this shadow, so the real session
   * keeps its state too.
   */
  private void callReal(String method, Class<?> type, Object value) {
    Shadow.directlyOn(real, MediaSession.class, method, ClassParameter.from(type, value));
  }

  /**
   * Runs the parent shadow's constructor handling first, then records the session so controllers
   * can find it.
   */
  @Implementation @Override
  protected void __constructor__(Context context, String tag) {
    super.__constructor__(context, tag);
    SESSIONS.add(this);
  }

  @Implementation
  protected void setPlaybackState(PlaybackState state) {
    callReal("setPlaybackState", PlaybackState.class, state);
    this.state = state;
    tell(c -> c.onPlaybackStateChanged(state));
  }

  @Implementation
  protected void setMetadata(MediaMetadata metadata) {
    callReal("setMetadata", MediaMetadata.class, metadata);
    this.metadata = metadata;
    tell(c -> c.onMetadataChanged(metadata));
  }

  @Implementation
  protected void setQueue(List<MediaSession.QueueItem> queue) {
    callReal("setQueue", List.class, queue);
    this.queue = queue;
    tell(c -> c.onQueueChanged(queue));
  }

  @Implementation
  protected void setExtras(Bundle extras) {
    callReal("setExtras", Bundle.class, extras);
    this.extras = extras;
    tell(c -> c.onExtrasChanged(extras));
  }

  /**
   * After removal, of no longer finds this session by token, and each controller is told the
   * session was destroyed.
   */
  @Implementation
  protected void release() {
    SESSIONS.remove(this);
    tell(MediaController.Callback::onSessionDestroyed);
  }

  /**
   * Answers controller getters from the linked session's copies, and routes commands and media
   * buttons into that session's callback.
   */
  @Implements(MediaController.class)
  public static class Controller extends ShadowMediaController {
    @RealObject MediaController real;

    /**
     * Looked up on every call, so a controller reaches its token's session even if that session
     * was created after the controller.
     */
    private LinkedMediaSession session() {
      return of(real.getSessionToken());
    }

    /**
     * Null when no session exists at all; otherwise the session's last value, which may itself be
     * null.
     */
    @Implementation @Override
    protected PlaybackState getPlaybackState() { return session() == null ? null : session().state; }

    @Implementation @Override
    protected MediaMetadata getMetadata() { return session() == null ? null : session().metadata; }

    @Implementation
    protected List<MediaSession.QueueItem> getQueue() { return session() == null ? null : session().queue; }

    @Implementation @Override
    protected Bundle getExtras() { return session() == null ? null : session().extras; }

    @Implementation @Override
    protected void registerCallback(MediaController.Callback callback, Handler handler) {
      // When no handler is given, callbacks are told on the main looper.
      session().controllers.add(Pair.create(callback, handler != null ? handler : new Handler(Looper.getMainLooper())));
    }

    @Implementation @Override
    protected void unregisterCallback(MediaController.Callback callback) {
      // Removes every registration of that exact callback object, compared by identity.
      if (session() != null) session().controllers.removeIf(c -> c.first == callback);
    }

    @Implementation
    protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
      session().run(c -> c.onCommand(command, args, cb));
    }

    /**
     * Wraps the key event in a media button intent for the session callback and returns true at
     * once, before the callback runs.
     */
    @Implementation
    protected boolean dispatchMediaButtonEvent(KeyEvent event) {
      session().run(c -> c.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
      return true;
    }
  }

  /**
   * Matched by class name, since TransportControls is an inner class of MediaController.
   */
  @Implements(className = "android.media.session.MediaController$TransportControls")
  public static class Controls {
    @RealObject Object real;

    private void run(Consumer<MediaSession.Callback> call) {
      // this$0 holds the MediaController that created these controls; its token picks the session.
      MediaController controller = ReflectionHelpers.getField(real, "this$0");
      of(controller.getSessionToken()).run(call);
    }

    /**
     * Each control forwards to the session callback method of the same meaning, with its arguments
     * unchanged.
     */
    @Implementation protected void play() { run(MediaSession.Callback::onPlay); }
    @Implementation protected void pause() { run(MediaSession.Callback::onPause); }
    @Implementation protected void stop() { run(MediaSession.Callback::onStop); }
    @Implementation protected void skipToNext() { run(MediaSession.Callback::onSkipToNext); }
    @Implementation protected void skipToPrevious() { run(MediaSession.Callback::onSkipToPrevious); }
    @Implementation protected void seekTo(long position) { run(c -> c.onSeekTo(position)); }
    @Implementation protected void skipToQueueItem(long id) { run(c -> c.onSkipToQueueItem(id)); }
    @Implementation protected void playFromMediaId(String id, Bundle extras) { run(c -> c.onPlayFromMediaId(id, extras)); }
    @Implementation protected void sendCustomAction(String action, Bundle args) { run(c -> c.onCustomAction(action, args)); }
  }
}
