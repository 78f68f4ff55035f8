/*
 * Callback contract notified with each new integer cast state, plus an object wrapper.
 */
package app.mileria;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CastStateListener extends IInterface {
  void onStateChanged(int newState);
  IObjectWrapper getWrapper();
}
