package app.mileria;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import cast.ContextWrapper;
import common.Payload;

/**
 * Binder interface for a cast session. Remote calls go through CastSessionProxy; get instances
 * through CastSessionStub.asInterface.
 */
public interface CastSession extends IInterface {
  void sendBundle(@Nullable Bundle bundle) throws RemoteException;
  void sendPayload(Payload payload) throws RemoteException;
  void sendSessionRequest(ContextWrapper contextWrapper, @Nullable String namespace, String message, boolean flag) throws RemoteException;
  void sendPlayerState(int state) throws RemoteException;
  void sendStatusCode(int statusCode) throws RemoteException;
  void sendBooleanState(boolean enabled, int unused) throws RemoteException;
}
