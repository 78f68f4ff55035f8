// Stand-in for ExoPlayer's extension-mediasession TimelineQueueNavigator (not served at 2.14.2): a
// small working replacement, not the original. Each window of the player's timeline is one queue
// item whose id is the window index; skips seek between windows.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Assertions;
import java.util.ArrayList;
import java.util.List;

public abstract class TimelineQueueNavigator implements MediaSessionConnector.QueueNavigator {
  private final MediaSessionCompat session;

  /** maxQueueSize must be positive, as in the library; beyond that the whole timeline is the queue. */
  public TimelineQueueNavigator(MediaSessionCompat session, int maxQueueSize) {
    Assertions.checkState(maxQueueSize > 0);
    this.session = session;
  }

  public abstract MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);

  @Override public void onTimelineChanged(Player player) {
    List<QueueItem> queue = new ArrayList<>();
    int count = player.getCurrentTimeline().getWindowCount();
    for (int w = 0; w < count; w++) queue.add(new QueueItem(getMediaDescription(player, w), w));
    session.setQueue(queue);
  }

  @Override public void onSkipToNext(Player player) {
    int next = player.getNextWindowIndex();
    if (next != C.INDEX_UNSET) player.seekTo(next, 0);
  }

  /** To the previous window, or at the first to the start of the current one. */
  @Override public void onSkipToPrevious(Player player) {
    int previous = player.getPreviousWindowIndex();
    player.seekTo(previous == C.INDEX_UNSET ? player.getCurrentWindowIndex() : previous, 0);
  }

  @Override public void onSkipToQueueItem(Player player, long id) {
    if (id >= 0 && id < player.getCurrentTimeline().getWindowCount()) player.seekTo((int) id, 0);
  }
}
