/*
 * Rebuilds a CastOptions from a safe parcel. It reads one field header at a time in a loop,
 * dispatches on the field id, and passes every value to the constructor at the end. The launch
 * options, media options, logging config and precache config are nested parcelables, each read
 * through its own CREATOR. The object header bounds the read, so the parcel is left positioned
 * right after this object for whatever follows.
 */
package app.mileria;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

/**
 * Reads the fields CastOptions.writeToParcel writes (ids 2 to 18). Unknown ids are skipped; absent
 * fields keep their zero values.
 */
public final class CastOptionsCreator implements Parcelable.Creator<CastOptions> {
  @Override
  public final CastOptions createFromParcel(Parcel parcel) {
    String receiverId = null;
    List<String> namespaces = null;
    boolean resumeSavedSession = false;
    LaunchOptions launchOptions = null;
    boolean autoResume = false;
    CastMediaOptions mediaOptions = null;
    boolean enableCastDiscovery = false;
    double reconnectionInterval = 0;
    boolean enableStatusNotifications = false;
    boolean enableMediaNotification = false;
    boolean enableSessionStorage = false;
    List<String> additionalSessionProviders = null;
    boolean enableDeviceFiltering = false;
    int field15 = 0;
    boolean enableAutoJoin = false;
    LoggingConfig loggingConfig = null;
    PrecacheConfig precacheConfig = null;

    // validateObjectHeader returns the position where this object's data ends, and that position
    // bounds the loop below.
    int size = SafeParcelReader.validateObjectHeader(parcel);
    // Fields may come in any order; a field id seen twice keeps its last value.
    while (parcel.dataPosition() < size) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 2: receiverId = SafeParcelReader.createString(parcel, header); break;
        case 3: namespaces = SafeParcelReader.createStringList(parcel, header); break;
        case 4: resumeSavedSession = SafeParcelReader.readBoolean(parcel, header); break;
        // Nested parcelables are read with their own creator from within this field's bounds.
        case 5: launchOptions = SafeParcelReader.createParcelable(parcel, header, LaunchOptions.CREATOR); break;
        case 6: autoResume = SafeParcelReader.readBoolean(parcel, header); break;
        case 7: mediaOptions = SafeParcelReader.createParcelable(parcel, header, CastMediaOptions.CREATOR); break;
        case 8: enableCastDiscovery = SafeParcelReader.readBoolean(parcel, header); break;
        case 9: reconnectionInterval = SafeParcelReader.readDouble(parcel, header); break;
        case 10: enableStatusNotifications = SafeParcelReader.readBoolean(parcel, header); break;
        case 11: enableMediaNotification = SafeParcelReader.readBoolean(parcel, header); break;
        case 12: enableSessionStorage = SafeParcelReader.readBoolean(parcel, header); break;
        case 13: additionalSessionProviders = SafeParcelReader.createStringList(parcel, header); break;
        case 14: enableDeviceFiltering = SafeParcelReader.readBoolean(parcel, header); break;
        // Field 15 is read as a plain int and passed on as is.
        case 15: field15 = SafeParcelReader.readInt(parcel, header); break;
        case 16: enableAutoJoin = SafeParcelReader.readBoolean(parcel, header); break;
        case 17: loggingConfig = SafeParcelReader.createParcelable(parcel, header, LoggingConfig.CREATOR); break;
        case 18: precacheConfig = SafeParcelReader.createParcelable(parcel, header, PrecacheConfig.CREATOR); break;
        // Id 1 also lands here, since no case reads it; skipping uses the length in the field's
        // header.
        default: SafeParcelReader.skipUnknownField(parcel, header); break;
      }
    }
    // Throws if reading stopped anywhere but the end computed above, for example when a field's
    // length ran past it.
    SafeParcelReader.ensureAtEnd(parcel, size);
    // Constructor parameters are in field-id order.
    return new CastOptions(receiverId, namespaces, resumeSavedSession, launchOptions, autoResume,
        mediaOptions, enableCastDiscovery, reconnectionInterval, enableStatusNotifications,
        enableMediaNotification, enableSessionStorage, additionalSessionProviders,
        enableDeviceFiltering, field15, enableAutoJoin, loggingConfig, precacheConfig);
  }

  @Override
  public final CastOptions[] newArray(int size) {
    // The array is filled with nulls, as Parcelable arrays are before reading.
    return new CastOptions[size];
  }
}
