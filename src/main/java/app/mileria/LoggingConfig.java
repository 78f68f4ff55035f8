package app.mileria;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

/**
 * Safe-parcel object holding a single flag as field 2. LoggingConfigCreator reads the same id.
 */
public final class LoggingConfig extends ParcelableBase {
  public static final Parcelable.Creator<LoggingConfig> CREATOR = new LoggingConfigCreator();

  private final boolean enabled;

  @Override
  public final void writeToParcel(Parcel parcel, int variant) {
    boolean enabled = this.enabled;
    int size = ParcelWriter.beginObjectHeader(parcel);

    ParcelWriter.writeBoolean(parcel, 2, enabled);
    ParcelWriter.finishObjectHeader(parcel, size);
  }

  LoggingConfig(boolean enabled) {
    this.enabled = enabled;
  }
}
