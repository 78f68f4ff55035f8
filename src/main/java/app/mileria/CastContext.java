/*
 * Declares the binder-facing cast context: it accepts client requests and exposes discovery and
 * session managers plus an extras bundle.
 */
package app.mileria;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface CastContext extends IInterface {
  void requestAction(ClientRequest request) throws RemoteException;
  DiscoveryManager getDiscoveryManager();
  SessionManager getSessionManager();
  Bundle getExtras();
}
