/*
 * Declares the calls a cast session sends across the binder: a bundle, a connection result, a
 * session request, a player state, a status code and a boolean state. Each call throws
 * RemoteException when the remote call fails.
 */
package app.mileria;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public interface CastSession extends IInterface {
  void sendBundle(@Nullable Bundle bundle) throws RemoteException;
  void sendPayload(ConnectionResult payload) throws RemoteException;
  void sendSessionRequest(ApplicationMetadata applicationMetadata, @Nullable String namespace, String message, boolean flag) throws RemoteException;
  void sendPlayerState(int state) throws RemoteException;
  void sendStatusCode(int statusCode) throws RemoteException;
  void sendBooleanState(boolean enabled, int unused) throws RemoteException;
}
