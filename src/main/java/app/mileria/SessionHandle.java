package app.mileria;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * A session as handed across the binder: its wrapper.
 */
public interface SessionHandle {
  IObjectWrapper getWrapper();
}
