// Stand-in for ExoPlayer's extension-mediasession DefaultPlaybackController (not served at 2.14.2):
// a small working replacement, not the original. Play and pause set playWhenReady; stop stops.
package com.google.android.exoplayer2.ext.mediasession;

import com.google.android.exoplayer2.Player;

public class DefaultPlaybackController implements MediaSessionConnector.PlaybackController {
  @Override public void onPlay(Player player) { player.setPlayWhenReady(true); }
  @Override public void onPause(Player player) { player.setPlayWhenReady(false); }
  @Override public void onStop(Player player) { player.stop(); }
}
