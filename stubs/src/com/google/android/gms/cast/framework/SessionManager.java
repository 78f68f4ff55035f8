package com.google.android.gms.cast.framework;

/** Stand-in for the cast framework's SessionManager: the CastContext's current session, and ending it. */
public class SessionManager {
  private final CastContext castContext;

  SessionManager(CastContext castContext) { this.castContext = castContext; }

  public CastSession getCurrentSession() { return castContext.session; }
  public CastSession getCurrentCastSession() { return castContext.session; }

  /** Ends the session and unselects the receiver's route (stopCasting: as "stop casting", else "disconnect"). */
  public void endCurrentSession(boolean stopCasting) { castContext.endCurrentSession(stopCasting); }
}
