package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.MediaQueueItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the cast framework's CastSession: a session on the stand-in receiver, which holds
 * the receiver's media: the loaded queue (item ids given by the receiver), the current item, the
 * position (following the clock while playing) and whether it plays. At the end of an item it
 * plays the next one; after the last one it has ended.
 */
public class CastSession {
  private static int nextItemId = 1;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable itemEnd = this::onItemEnd;
  private List<MediaQueueItem> items = Collections.emptyList();
  private int index = -1;
  private long position;
  private long since;
  private boolean playing;
  private boolean ended;
  private boolean buffering;
  private boolean playAfterBuffering;
  private Runnable listener;

  CastSession() {}

  /** The loaded queue; empty when nothing is loaded. */
  public List<MediaQueueItem> getItems() { return items; }
  /** Index of the current item in getItems(), -1 when nothing is loaded. */
  public int getCurrentItemIndex() { return index; }
  public boolean isPlaying() { return playing; }
  /** True while a loaded queue is still buffering on the receiver. */
  public boolean isBuffering() { return buffering; }
  /** True once the last item has played to its end. */
  public boolean isEnded() { return ended; }

  public long getPositionMs() {
    long p = playing ? position + SystemClock.elapsedRealtime() - since : position;
    long d = getDurationMs();
    return d > 0 ? Math.min(p, d) : p;
  }

  /** Stream duration of the current item, 0 when unknown or nothing is loaded. */
  public long getDurationMs() {
    return index < 0 ? 0 : Math.max(items.get(index).getMedia().getStreamDuration(), 0);
  }

  /** Called on the main thread when the receiver moves on by itself (an item ended). */
  public void setListener(Runnable listener) { this.listener = listener; }

  public void load(MediaQueueItem[] queue, int startIndex, long positionMs, boolean play) {
    List<MediaQueueItem> list = new ArrayList<>();
    for (MediaQueueItem item : queue) list.add(new MediaQueueItem.Builder(item).setItemId(nextItemId++).build());
    items = Collections.unmodifiableList(list);
    if (list.isEmpty()) {
      stop();
      return;
    }
    // The receiver buffers a newly loaded queue for a moment before it plays.
    set(startIndex, positionMs, false);
    buffering = true;
    playAfterBuffering = play;
    handler.postDelayed(() -> {
      buffering = false;
      set(index, position, playAfterBuffering);
      if (listener != null) listener.run();
    }, 300);
  }

  public void setPlaying(boolean play) {
    if (buffering) {
      playAfterBuffering = play;
      return;
    }
    if (index >= 0 && play != playing) set(index, getPositionMs(), play);
  }

  public void seek(int itemIndex, long positionMs) {
    if (index >= 0) set(itemIndex, positionMs, playing);
  }

  /** Stops the media: the queue is dropped. */
  public void stop() {
    handler.removeCallbacksAndMessages(null);
    buffering = false;
    items = Collections.emptyList();
    index = -1;
    position = 0;
    playing = ended = false;
  }

  void end() {
    stop();
    listener = null;
  }

  private void set(int itemIndex, long positionMs, boolean play) {
    index = Math.min(Math.max(itemIndex, 0), items.size() - 1);
    position = Math.max(positionMs, 0);
    since = SystemClock.elapsedRealtime();
    playing = play;
    ended = false;
    handler.removeCallbacks(itemEnd);
    long d = getDurationMs();
    if (play && d > 0) handler.postDelayed(itemEnd, Math.max(d - position, 0));
  }

  private void onItemEnd() {
    if (index + 1 < items.size()) {
      set(index + 1, 0, true);
    } else {
      set(index, getDurationMs(), false);
      ended = true;
    }
    if (listener != null) listener.run();
  }
}
