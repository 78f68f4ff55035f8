/*
 * Base for in-process cast context implementations, plus a factory that turns an IBinder into a
 * CastContext: the local object itself when the binder lives in this process, otherwise a
 * CastContextProxy around the remote binder.
 */
package app.mileria;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.cast.zzb;

public abstract class CastContextStub extends zzb implements CastContext {
  public static CastContext asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }

    IInterface obj = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastContext");

    if (obj instanceof CastContext) {
      return (CastContext) obj;
    }

    return new CastContextProxy(binder);
  }

  protected CastContextStub() {
    super("com.google.android.gms.cast.framework.ICastContext");
  }
}
