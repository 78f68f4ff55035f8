/*
 * Parcelable that carries one boolean, whether logging is enabled, as safe-parcel field 2, which
 * LoggingConfigCreator reads back.
 */
package app.mileria;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LoggingConfig extends AbstractSafeParcelable {
  public static final Parcelable.Creator<LoggingConfig> CREATOR = new LoggingConfigCreator();

  private final boolean enabled;

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int size = SafeParcelWriter.beginObjectHeader(parcel);

    SafeParcelWriter.writeBoolean(parcel, 2, enabled);
    SafeParcelWriter.finishObjectHeader(parcel, size);
  }

  /**
   * Package-private, so instances come from within this package, such as
   * CastOptions.DISABLED_LOGGING and the creator.
   */
  LoggingConfig(boolean enabled) {
    this.enabled = enabled;
  }
}
