package com.google.android.gms.internal.cast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the cast library's internal binder-stub base (obfuscated in the served AAR): a
 * Binder attached under its interface descriptor that checks each incoming call's interface token
 * and hands it to x().
 */
public class x_2 extends Binder implements IInterface {
  protected x_2(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code > LAST_CALL_TRANSACTION) {
      if (super.onTransact(code, data, reply, flags)) return true;
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    return x(code, data, reply, flags);
  }

  /** Handles one call; false for an unknown code. */
  protected boolean x(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return false;
  }
}
