/*
 * Calls a cast context that lives behind a binder. Each method builds a request parcel with zza()
 * and sends it under a fixed code. The getters send through zzb and read the Parcel it returns;
 * requestAction sends through zzc and reads nothing back.
 */
package app.mileria;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.zza;
import com.google.android.gms.internal.cast.zzc;

/**
 * Client side of ICastContext. Codes: 1 extras, 3 request action, 5 session manager, 6 discovery
 * manager. The getters return null when the call fails.
 */
public final class CastContextProxy extends zza implements CastContext {
  CastContextProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.cast.framework.ICastContext");
  }

  @Override
  public final void requestAction(ClientRequest request) throws RemoteException {
    Parcel data = zza();
    zzc.zzf(data, request);

    // There is no catch here, so a RemoteException reaches the caller, unlike in the getters.
    zzc(3, data);
  }

  @Override
  public final Bundle getExtras() {
    try {
      Parcel reply = zzb(1, zza());
      // An int of 0 marks no bundle, so null comes back; any other value means a bundle follows.
      Bundle extras = reply.readInt() == 0 ? null : Bundle.CREATOR.createFromParcel(reply);
      // Recycled only after the bundle has been read out of it.
      reply.recycle();
      return extras;
    } catch (RemoteException e) {
      return null;
    }
  }

  @Override
  public final SessionManager getSessionManager() {
    IInterface manager = readInterface(5, "com.google.android.gms.cast.framework.ISessionManager");
    // Also null when the local object does not implement SessionManager.
    return manager instanceof SessionManager ? (SessionManager) manager : null;
  }

  @Override
  public final DiscoveryManager getDiscoveryManager() {
    IInterface manager = readInterface(6, "com.google.android.gms.cast.framework.IDiscoveryManager");
    return manager instanceof DiscoveryManager ? (DiscoveryManager) manager : null;
  }

  /** The reply's binder as its local interface; null for a remote one or a failed call. */
  private IInterface readInterface(int code, String descriptor) {
    try {
      Parcel reply = zzb(code, zza());
      IBinder binder = reply.readStrongBinder();
      reply.recycle();
      // queryLocalInterface returns null unless the binder's object lives in this process.
      return binder == null ? null : binder.queryLocalInterface(descriptor);
    } catch (RemoteException e) {
      return null;
    }
  }
}
