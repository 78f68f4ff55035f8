/*
 * Holds only the media session flag and notification options, typed as Object here. The library's
 * CastMediaOptions also holds the expanded controller activity class name, media intent receiver
 * and image picker, and writes them into its parcel.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Stand-in for the cast framework's CastMediaOptions: whether a media session is wanted and the
 * notification options (callers pass null: no cast notification). A safe-parcel object, field 2 =
 * the media session flag; the notification options stay out of the parcel (always null here).
 */
public class CastMediaOptions extends AbstractSafeParcelable {
  public static final Parcelable.Creator<CastMediaOptions> CREATOR = new Parcelable.Creator<CastMediaOptions>() {
    @Override
    public CastMediaOptions createFromParcel(Parcel parcel) {
      boolean mediaSessionEnabled = false;
      int end = SafeParcelReader.validateObjectHeader(parcel);
      while (parcel.dataPosition() < end) {
        int header = SafeParcelReader.readHeader(parcel);
        if (SafeParcelReader.getFieldId(header) == 2) mediaSessionEnabled = SafeParcelReader.readBoolean(parcel, header);
        else SafeParcelReader.skipUnknownField(parcel, header);
      }
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new CastMediaOptions(mediaSessionEnabled, null);
    }

    @Override
    public CastMediaOptions[] newArray(int size) { return new CastMediaOptions[size]; }
  };

  private final boolean mediaSessionEnabled;
  private final Object notificationOptions;

  CastMediaOptions(boolean mediaSessionEnabled, Object notificationOptions) {
    this.mediaSessionEnabled = mediaSessionEnabled;
    this.notificationOptions = notificationOptions;
  }

  public boolean getMediaSessionEnabled() { return mediaSessionEnabled; }
  public Object getNotificationOptions() { return notificationOptions; }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    int start = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeBoolean(parcel, 2, mediaSessionEnabled);
    SafeParcelWriter.finishObjectHeader(parcel, start);
  }

  public static final class Builder {
    private boolean mediaSessionEnabled = true;
    private Object notificationOptions;

    public Builder setMediaSessionEnabled(boolean enabled) { mediaSessionEnabled = enabled; return this; }
    public Builder setNotificationOptions(Object options) { notificationOptions = options; return this; }
    public CastMediaOptions build() { return new CastMediaOptions(mediaSessionEnabled, notificationOptions); }
  }
}
