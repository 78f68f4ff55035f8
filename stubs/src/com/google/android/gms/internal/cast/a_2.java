package com.google.android.gms.internal.cast;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the cast library's internal binder-proxy base (obfuscated in the served AAR): writes
 * the interface token, sends a call to the remote binder and reads its exception header.
 */
public class a_2 implements IInterface {
  private final IBinder remote;
  private final String descriptor;

  protected a_2(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  /** A new call parcel holding the interface token. */
  protected final Parcel x() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  /** Sends the call; no reply expected. Recycles data. */
  protected final void B(int code, Parcel data) throws RemoteException {
    A(code, data).recycle();
  }

  /** Sends the call and returns the reply, past its exception header; the caller recycles it. */
  protected final Parcel A(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, data, reply, 0);
      reply.readException();
      return reply;
    } catch (RemoteException | RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
  }
}
