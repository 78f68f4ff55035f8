package com.google.android.gms.internal.cast;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the cast library's internal parcel helpers (obfuscated in the served AAR). */
public final class m0_2 {
  public static final int b = 0;

  private m0_2() {}

  /** Throws when the call left data unread. */
  public static void b(Parcel parcel) {
    int left = parcel.dataAvail();
    if (left > 0) throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
  }

  /** Writes 0 for null, else 1 and the value. */
  public static void c(Parcel parcel, Parcelable value) {
    if (value == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(1);
      value.writeToParcel(parcel, 0);
    }
  }

  public static void e(Parcel parcel, IInterface value) {
    parcel.writeStrongBinder(value == null ? null : value.asBinder());
  }
}
