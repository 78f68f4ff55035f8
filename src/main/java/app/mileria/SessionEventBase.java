/*
 * Binder-side form of the events in SessionCallbacks, with the session passed as an IObjectWrapper
 * instead of a SessionHandle. SessionCallbackAdapter extends it by unwrapping the session and
 * forwarding the call.
 */
package app.mileria;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Receiver of session events, each carrying the session as a wrapper.
 */
public abstract class SessionEventBase {
  public abstract void onSessionMessage(IObjectWrapper wrapper, String namespace);
  public abstract void onSessionStartFailed(IObjectWrapper wrapper, int error);
  public abstract void onSessionEnded(IObjectWrapper wrapper);
  public abstract void onSessionResumeFailed(IObjectWrapper wrapper, int error);
  public abstract void onSessionSuspended(IObjectWrapper wrapper, int reason);
  public abstract void onSessionBooleanChanged(IObjectWrapper wrapper, boolean applicationStatus);
  public abstract void onNamespaceMessage(IObjectWrapper wrapper, String namespace);
  public abstract void onSessionError(IObjectWrapper wrapper, int errorCode);
  public abstract void onSessionStarted(IObjectWrapper wrapper);
  /**
   * SessionCallbackAdapter returns its callback target here in wrapped form, and unwrapping gives
   * back the exact SessionCallbacks it was built with.
   */
  public abstract IObjectWrapper getCallbackWrapper();
}
