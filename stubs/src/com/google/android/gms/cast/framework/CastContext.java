/*
 * Reads the CastOptions from the OptionsProvider class named in the manifest meta-data, adds one
 * MediaRouter route for the receiver app's cast category, opens a CastSession when that route is
 * selected and ends it when it is unselected, telling state listeners synchronously. The shared
 * instance is rebuilt, with the media router reset, whenever it is asked for with a different
 * application context.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import com.google.android.gms.cast.CastMediaControlIntent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' CastContext (the served cast framework needs Play services):
 * reads the manifest's OptionsProvider, publishes one receiver device ("Living Room TV") as a
 * MediaRouter route of the options' cast category, and runs a CastSession while that route is
 * selected. Main thread only; state listeners are told synchronously.
 */
public class CastContext {
  public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
      "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
  private static CastContext instance;

  private final Context context;
  private final CastOptions options;
  private final MediaRouteSelector mergedSelector;
  private final MediaRouteProvider receiver;
  private final SessionManager sessionManager = new SessionManager(this);
  private final List<CastStateListener> listeners = new CopyOnWriteArrayList<>();
  private int castState = CastState.NOT_CONNECTED;
  CastSession session;

  /** Throws IllegalStateException when the manifest names no usable OptionsProvider. */
  public static CastContext getSharedInstance(Context context) {
    checkMainThread();
    Context app = context.getApplicationContext();
    if (instance == null || instance.context != app) {
      if (instance != null) resetRouter();
      instance = new CastContext(app);
    }
    return instance;
  }

  public static CastContext getSharedInstance() {
    checkMainThread();
    return instance;
  }

  private CastContext(Context context) {
    this.context = context;
    String name;
    try {
      Bundle meta = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      name = meta == null ? null : meta.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
    } catch (PackageManager.NameNotFoundException e) {
      name = null;
    }
    if (name == null) {
      throw new IllegalStateException("No OptionsProvider in the manifest meta-data " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
    }
    try {
      options = ((OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance()).getCastOptions(context);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Failed to initialize CastContext.", e);
    }
    String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
    mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
    receiver = new Receiver(context, category);
    MediaRouter.getInstance(context).addProvider(receiver);
  }

  public CastOptions getCastOptions() { return options; }
  public MediaRouteSelector getMergedSelector() { return mergedSelector; }
  public SessionManager getSessionManager() { return sessionManager; }
  public int getCastState() { return castState; }
  public void addCastStateListener(CastStateListener listener) { listeners.add(listener); }
  public void removeCastStateListener(CastStateListener listener) { listeners.remove(listener); }

  private void setCastState(int state) {
    castState = state;
    for (CastStateListener l : listeners) l.onCastStateChanged(state);
  }

  private void startSession() {
    if (session != null) return;
    session = new CastSession();
    // Both states are reported at once, in one call, whereas the framework stays CONNECTING until
    // the device answers.
    setCastState(CastState.CONNECTING);
    setCastState(CastState.CONNECTED);
  }

  private void endSession() {
    CastSession s = session;
    if (s == null) return;
    session = null;
    setCastState(CastState.NOT_CONNECTED);
    s.end();
  }

  void endCurrentSession(boolean stopCasting) {
    endSession();
    MediaRouter router = MediaRouter.getInstance(context);
    if (router.getSelectedRoute().getProviderInstance() == receiver) {
      router.unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }
  }

  /**
   * A new Application is a new test under Robolectric, which also resets the framework's media
   * router; androidx's process-wide router, bound to the old one, has to start afresh too.
   */
  private static void resetRouter() {
    try {
      Field global = MediaRouter.class.getDeclaredField("sGlobal");
      global.setAccessible(true);
      global.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void checkMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Must be called from the main thread.");
  }

  /** The receiver device: one route whose controller starts and ends the session. */
  private final class Receiver extends MediaRouteProvider {
    Receiver(Context context, String category) {
      super(context);
      IntentFilter filter = new IntentFilter();
      filter.addCategory(category);
      setDescriptor(new MediaRouteProviderDescriptor.Builder()
          .addRoute(new MediaRouteDescriptor.Builder("receiver", "Living Room TV")
              .addControlFilter(filter)
              .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
              .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
              .build())
          .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
      return new RouteController() {
        @Override public void onSelect() { startSession(); }
        @Override public void onUnselect(int reason) { endSession(); }
      };
    }
  }
}
