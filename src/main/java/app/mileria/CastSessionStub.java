/*
 * Base for in-process cast session implementations, plus a factory that turns an IBinder into a
 * CastSession: the local object when the binder lives in this process, otherwise a
 * CastSessionProxy around the remote binder.
 */
package app.mileria;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.cast.zzb;

public abstract class CastSessionStub extends zzb implements CastSession {
  public static CastSession asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }

    IInterface obj = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastSession");

    if (obj instanceof CastSession) {
      return (CastSession) obj;
    }

    return new CastSessionProxy(binder);
  }

  protected CastSessionStub() {
    super("com.google.android.gms.cast.framework.ICastSession");
  }
}
