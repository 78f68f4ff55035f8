/*
 * Writes its one int inside a safe-parcel object header and reads it back through CREATOR, so a
 * round trip returns the same value.
 */
package app.mileria;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Safe-parcel object holding a single int as field 2. CREATOR reads the same id.
 */
public final class PrecacheConfig extends AbstractSafeParcelable {
  public static final Parcelable.Creator<PrecacheConfig> CREATOR =
      new Parcelable.Creator<PrecacheConfig>() {
        @Override
        public PrecacheConfig createFromParcel(Parcel parcel) {
          // Stays 0 when field 2 is missing; if field 2 appears twice, the last copy wins.
          int value = 0;
          // The returned end position bounds the loop, and ensureAtEnd below throws if reading
          // stopped anywhere else.
          int size = SafeParcelReader.validateObjectHeader(parcel);
          while (parcel.dataPosition() < size) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) == 2) {
              value = SafeParcelReader.readInt(parcel, header);
            } else {
              SafeParcelReader.skipUnknownField(parcel, header);
            }
          }
          SafeParcelReader.ensureAtEnd(parcel, size);
          return new PrecacheConfig(value);
        }

        @Override
        public PrecacheConfig[] newArray(int size) {
          return new PrecacheConfig[size];
        }
      };

  /**
   * Set only by the constructor and read only by writeToParcel.
   */
  private final int value;

  PrecacheConfig(int value) {
    this.value = value;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // beginObjectHeader returns the header's position, which finishObjectHeader uses to fill in
    // the object's length once the field is written; flags are unused.
    int size = SafeParcelWriter.beginObjectHeader(parcel);

    SafeParcelWriter.writeInt(parcel, 2, value);
    SafeParcelWriter.finishObjectHeader(parcel, size);
  }
}
