/*
 * Rebuilds a LoggingConfig from a safe parcel by scanning field headers until the object's end.
 */
package app.mileria;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LoggingConfigCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Stays false when field 2 is absent, so an object without fields decodes as logging disabled.
    boolean enabled = false;

    int size = SafeParcelReader.validateObjectHeader(parcel);
    // size is the end position that validateObjectHeader returned. Unknown field ids are skipped,
    // so parcels carrying extra fields still decode.
    while (parcel.dataPosition() < size) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 2:
          enabled = SafeParcelReader.readBoolean(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, size);
    return new LoggingConfig(enabled);
  }

  @Override
  public final Object[] newArray(int size) {
    return new LoggingConfig[size];
  }
}
