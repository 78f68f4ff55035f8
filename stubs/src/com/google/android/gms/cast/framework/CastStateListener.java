package com.google.android.gms.cast.framework;

/** Stand-in for the cast framework's CastStateListener: told each new CastState code. */
public interface CastStateListener {
  void onCastStateChanged(int newState);
}
