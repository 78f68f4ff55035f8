/*
 * Callbacks that SessionCallbackAdapter calls with the unwrapped SessionHandle once the session's
 * class matches. Each method pairs with one SessionEventBase method: for example, onSessionEnded
 * arrives as onEnded.
 */
package app.mileria;

/**
 * Session events delivered by SessionCallbackAdapter, one method per event.
 */
public interface SessionCallbacks {
  void onMessageReceived(SessionHandle session, String namespace);
  void onStartFailed(SessionHandle session, int error);
  void onEnded(SessionHandle session);
  void onResumeFailed(SessionHandle session, int error);
  void onSuspended(SessionHandle session, int reason);
  void onBooleanChanged(SessionHandle session, boolean applicationStatus);
  void onNamespaceMessage(SessionHandle session, String namespace);
  void onError(SessionHandle session, int errorCode);
  void onStarted(SessionHandle session);
}
