/*
 * Client-side binder proxy for CastSession. Each method writes its arguments into the parcel from
 * zza() and hands it to zzc along with its own opcode: 1 bundle, 2 status code, 3 payload, 4
 * session request, 5 player state, 6 boolean state. The receiving side reads by opcode and
 * argument order, so these numbers and the write orders are fixed.
 */
package app.mileria;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.zza;
import com.google.android.gms.internal.cast.zzc;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public final class CastSessionProxy extends zza implements CastSession {
  /**
   * The descriptor string is the same one CastSessionStub uses for queryLocalInterface, so both
   * sides agree on the interface.
   */
  CastSessionProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.cast.framework.ICastSession");
  }

  @Override
  public final void sendBundle(Bundle bundle) throws RemoteException {
    Parcel data = zza();
    zzc.zzd(data, bundle);

    zzc(1, data);
  }

  @Override
  public final void sendPayload(ConnectionResult payload) throws RemoteException {
    Parcel data = zza();
    zzc.zzd(data, payload);

    zzc(3, data);
  }

  @Override
  public final void sendSessionRequest(ApplicationMetadata applicationMetadata, String namespace, String message, boolean flag) throws RemoteException {
    // The write order is the wire format: metadata, namespace, message, then flag.
    Parcel data = zza();
    zzc.zzd(data, applicationMetadata);
    data.writeString(namespace);
    data.writeString(message);
    // The boolean travels as int 1 or 0, the same encoding sendBooleanState uses.
    data.writeInt(flag ? 1 : 0);

    zzc(4, data);
  }

  @Override
  public final void sendPlayerState(int state) throws RemoteException {
    Parcel data = zza();
    data.writeInt(state);

    zzc(5, data);
  }

  @Override
  public final void sendStatusCode(int statusCode) throws RemoteException {
    Parcel data = zza();
    data.writeInt(statusCode);

    zzc(2, data);
  }

  @Override
  public final void sendBooleanState(boolean enabled, int unused) throws RemoteException {
    Parcel data = zza();
    data.writeInt(enabled ? 1 : 0);
    // The second argument is always sent as zero.
    data.writeInt(0);

    zzc(6, data);
  }
}
