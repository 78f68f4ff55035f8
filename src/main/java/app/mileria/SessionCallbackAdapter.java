/*
 * Bridges wrapped session events to a typed SessionCallbacks listener. Each event method unwraps
 * the IObjectWrapper into a SessionHandle. It forwards the handle, with the event's extra
 * argument, only when the handle is an instance of the class given at construction and callbacks
 * is not null; otherwise the event is dropped without notice. getCallbackWrapper hands the
 * listener back out wrapped.
 */
package app.mileria;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

final class SessionCallbackAdapter extends SessionEventBase {
  private final SessionCallbacks callbacks;
  /**
   * Filters delivered events: handles of any other class are ignored, and a null handle also fails
   * isInstance, so it is dropped too.
   */
  private final Class sessionClass;

  @Override
  public final void onSessionMessage(IObjectWrapper wrapper, String namespace) {
    // The cast to SessionHandle throws ClassCastException when the wrapped object is of an
    // unrelated type, before the class filter runs.
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      // sessionClass.cast is the checked counterpart of the isInstance test above, so it cannot
      // fail here.
      callbacks.onMessageReceived((SessionHandle) sessionClass.cast(session), namespace);
    }
  }

  @Override
  public final void onSessionStartFailed(IObjectWrapper wrapper, int error) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onStartFailed((SessionHandle) sessionClass.cast(session), error);
    }
  }

  @Override
  public final void onSessionEnded(IObjectWrapper wrapper) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onEnded((SessionHandle) sessionClass.cast(session));
    }
  }

  @Override
  public final void onSessionResumeFailed(IObjectWrapper wrapper, int error) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onResumeFailed((SessionHandle) sessionClass.cast(session), error);
    }
  }

  @Override
  public final void onSessionSuspended(IObjectWrapper wrapper, int reason) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onSuspended((SessionHandle) sessionClass.cast(session), reason);
    }
  }

  @Override
  public final void onSessionBooleanChanged(IObjectWrapper wrapper, boolean applicationStatus) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onBooleanChanged((SessionHandle) sessionClass.cast(session), applicationStatus);
    }
  }

  @Override
  public final void onNamespaceMessage(IObjectWrapper wrapper, String namespace) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onNamespaceMessage((SessionHandle) sessionClass.cast(session), namespace);
    }
  }

  @Override
  public final void onSessionError(IObjectWrapper wrapper, int errorCode) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onError((SessionHandle) sessionClass.cast(session), errorCode);
    }
  }

  @Override
  public final void onSessionStarted(IObjectWrapper wrapper) {
    SessionHandle session = (SessionHandle) ObjectWrapper.unwrap(wrapper);

    if (sessionClass.isInstance(session) && callbacks != null) {
      callbacks.onStarted((SessionHandle) sessionClass.cast(session));
    }
  }

  /**
   * callbacks may be null. Every event method checks it, so with a null listener all events are
   * ignored.
   */
  public SessionCallbackAdapter(SessionCallbacks callbacks, Class sessionClass) {
    this.callbacks = callbacks;
    this.sessionClass = sessionClass;
  }

  @Override
  public final IObjectWrapper getCallbackWrapper() {
    // Wraps the listener itself, not this adapter, so whoever unwraps the result gets the
    // SessionCallbacks object.
    return ObjectWrapper.wrap(callbacks);
  }
}
