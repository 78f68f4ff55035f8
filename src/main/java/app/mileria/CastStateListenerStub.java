/*
 * Receiving side of the cast state listener binder: it dispatches incoming opcodes to the abstract
 * listener methods and writes the replies.
 */
package app.mileria;

import android.os.Parcel;

import com.google.android.gms.internal.cast.zzb;
import com.google.android.gms.internal.cast.zzc;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class CastStateListenerStub extends zzb implements CastStateListener {

  public CastStateListenerStub() {
    super("com.google.android.gms.cast.framework.ICastStateListener");
  }

  @Override
  protected final boolean zza(
      int opcode, Parcel data, Parcel reply, int flags) {
    // Opcode 1 replies with getWrapper(), 2 delivers a state change and 3 answers with a fixed
    // integer. Any other opcode returns false so the caller treats it as unhandled.
    switch (opcode) {
      case 1:
        IObjectWrapper wrapper = getWrapper();
        // The exception status is written before the payload because the caller reads the status
        // first.
        reply.writeNoException();
        zzc.zzf(reply, wrapper);
        break;
      case 3:
        reply.writeNoException();
        reply.writeInt(12451000);
        break;
      case 2:
        int state = data.readInt();
        zzc.zzb(data);
        onStateChanged(state);
        reply.writeNoException();
        break;
      default:
        return false;
    }

    return true;
  }
}
