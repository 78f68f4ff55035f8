package app.mileria;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.a_2;
import com.google.android.gms.internal.cast.m0_2;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

/**
 * Client side of ICastSession. Each method writes its arguments into a parcel and sends it under a
 * fixed transaction code, and codes 1 to 6 must match the receiving side.
 */
public final class CastSessionProxy extends a_2 implements CastSession {
  CastSessionProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.cast.framework.ICastSession");
  }

  @Override
  public final void sendBundle(Bundle bundle) throws RemoteException {
    Parcel x = x();
    m0_2.c(x, bundle);

    B(1, x);
  }

  @Override
  public final void sendPayload(ConnectionResult payload) throws RemoteException {
    Parcel x = x();
    m0_2.c(x, payload);

    B(3, x);
  }

  @Override
  public final void sendSessionRequest(ApplicationMetadata contextWrapper, String namespace, String message, boolean flag) throws RemoteException {
    // The write order is the wire format: wrapper, namespace, message, then flag.
    Parcel x = x();
    m0_2.c(x, contextWrapper);
    x.writeString(namespace);
    x.writeString(message);
    // Booleans travel as int 1 or 0.
    x.writeInt(flag ? 1 : 0);

    B(4, x);
  }

  @Override
  public final void sendPlayerState(int state) throws RemoteException {
    Parcel x = x();
    x.writeInt(state);

    B(5, x);
  }

  @Override
  public final void sendStatusCode(int statusCode) throws RemoteException {
    Parcel x = x();
    x.writeInt(statusCode);

    // Code 2, even though this method is declared after the code 3 to 5 methods. The codes do not
    // follow declaration order.
    B(2, x);
  }

  @Override
  public final void sendBooleanState(boolean enabled, int unused) throws RemoteException {
    Parcel x = x();
    int flagValue = m0_2.b;
    x.writeInt(enabled ? 1 : 0);
    // The second argument is always sent as zero.
    x.writeInt(0);

    B(6, x);
  }
}
