/*
 * Holds cast configuration that Builder assembles once and writeToParcel then serializes as a safe
 * parcelable with numbered fields. Builder collects the receiver id, namespaces, launch options
 * and media options. build() fills the remaining constructor slots with fixed literals and the
 * shared static defaults. The constructor normalizes null or empty inputs, so the receiver id,
 * namespace list and launch options are never null afterwards. setPrecacheConfig is the only
 * method that changes an instance after construction, and writeToParcel emits field ids 2 to 18,
 * which any reader of the parcel has to match.
 */
package app.mileria;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CastOptions extends AbstractSafeParcelable {
  @NonNull public static final Parcelable.Creator<CastOptions> CREATOR = new CastOptionsCreator();

  /**
   * Never null after construction, because the constructor maps both null and empty app ids to the
   * empty string.
   */
  private String receiverId;
  /**
   * A private copy of the caller's list, so later changes to the caller's list do not show here.
   * It is exposed only as a read-only view.
   */
  private final List supportedNamespaces;
  private final boolean resumeSavedSession;
  private LaunchOptions launchOptions;
  private final boolean autoResume;
  private final CastMediaOptions mediaOptions;
  private final boolean enableCastDiscovery;
  private PrecacheConfig precacheConfig;
  private final boolean enableAutoJoin;
  private final LoggingConfig loggingConfig;
  private final boolean enableDeviceFiltering;
  private final double reconnectionInterval;
  private final boolean enableStatusNotifications;
  /**
   * Kept as the caller's own list, not copied. Builder always passes its own non-null list, and
   * Collections.unmodifiableList in the getter and in writeToParcel would throw on null.
   */
  private final List additionalSessionProviders;
  private final boolean enableMediaNotification;
  private final boolean enableSessionStorage;

  /**
   * One shared instance with logging off, handed to every CastOptions that Builder builds.
   */
  @VisibleForTesting
  static final LoggingConfig DISABLED_LOGGING = new LoggingConfig(false);

  /**
   * One shared PrecacheConfig, built with 0, given to every Builder-built instance until
   * setPrecacheConfig replaces it.
   */
  @VisibleForTesting static final PrecacheConfig DEFAULT_STATE_CONFIG = new PrecacheConfig(0);

  /**
   * Used by build() when setMediaOptions was never called.
   */
  @VisibleForTesting static final CastMediaOptions DEFAULT_MEDIA_OPTIONS;

  static {
    // The default turns the media session off and sets no notification options.
    CastMediaOptions.Builder builder = new CastMediaOptions.Builder();

    builder.setMediaSessionEnabled(false);
    builder.setNotificationOptions(null);

    DEFAULT_MEDIA_OPTIONS = builder.build();
  }

  CastOptions(
      String appId,
      List namespaces,
      boolean resumeSavedSession,
      LaunchOptions launchOptions,
      boolean autoResume,
      CastMediaOptions mediaOptions,
      boolean enableCastDiscovery,
      double reconnectionInterval,
      boolean enableStatusNotifications,
      boolean enableMediaNotification,
      boolean enableSessionStorage,
      List additionalSessionProviders,
      boolean enableDeviceFiltering,
      int requestCompleteTimeout,
      boolean enableAutoJoin,
      LoggingConfig loggingConfig,
      PrecacheConfig precacheConfig) {

    // Null and empty inputs both collapse to the empty string, so getReceiverId and parcel field 2
    // always have a value.
    this.receiverId = TextUtils.isEmpty(appId) ? "" : appId;

    // A null list counts as zero entries, so the copy below is empty rather than null. The count
    // also presizes the ArrayList; for example, a list of 3 namespaces gives capacity 3 and then
    // addAll copies all 3.
    int count = namespaces == null ? 0 : namespaces.size();
    this.supportedNamespaces = new ArrayList(count);
    if (count > 0) {
      this.supportedNamespaces.addAll(namespaces);
    }

    this.resumeSavedSession = resumeSavedSession;
    // Falls back to a fresh LaunchOptions, so getLaunchOptions and parcel field 5 never see null.
    this.launchOptions = launchOptions == null ? new LaunchOptions() : launchOptions;
    this.autoResume = autoResume;
    // Stored as given. Builder has already swapped an absent value for DEFAULT_MEDIA_OPTIONS.
    this.mediaOptions = mediaOptions;
    this.enableCastDiscovery = enableCastDiscovery;
    this.reconnectionInterval = reconnectionInterval;
    this.enableStatusNotifications = enableStatusNotifications;
    this.enableMediaNotification = enableMediaNotification;
    this.enableSessionStorage = enableSessionStorage;
    this.additionalSessionProviders = additionalSessionProviders;
    this.enableDeviceFiltering = enableDeviceFiltering;
    this.enableAutoJoin = enableAutoJoin;

    // Both configs are stored as given. The precache config can still be replaced later through
    // setPrecacheConfig.
    this.loggingConfig = loggingConfig;
    this.precacheConfig = precacheConfig;
  }

  @NonNull
  public CastMediaOptions getMediaOptions() {
    return mediaOptions;
  }

  public boolean getEnableCastDiscovery() {
    return enableCastDiscovery;
  }

  @NonNull
  public LaunchOptions getLaunchOptions() {
    return launchOptions;
  }

  @NonNull
  public String getReceiverId() {
    return receiverId;
  }

  public boolean getAutoResume() {
    return autoResume;
  }

  public boolean getResumeSavedSession() {
    return resumeSavedSession;
  }

  @NonNull
  public List<String> getSupportedNamespaces() {
    // A read-only view over the private copy: any attempt to modify it throws
    // UnsupportedOperationException, and the stored list cannot change through it.
    return Collections.unmodifiableList(supportedNamespaces);
  }

  @Deprecated
  public double getReconnectionInterval() {
    return reconnectionInterval;
  }

  @NonNull
  public final List getAdditionalSessionProviders() {
    return Collections.unmodifiableList(additionalSessionProviders);
  }

  /**
   * The replacement is what field 18 carries on the next writeToParcel call.
   */
  public final void setPrecacheConfig(PrecacheConfig precacheConfig) {
    this.precacheConfig = precacheConfig;
  }

  public final boolean isEnableMediaNotification() {
    return enableMediaNotification;
  }

  public final boolean isEnableSessionStorage() {
    return enableSessionStorage;
  }

  public final boolean isEnableAutoJoin() {
    return enableAutoJoin;
  }

  public final boolean isEnableDeviceFiltering() {
    return enableDeviceFiltering;
  }

  @Override
  public final void writeToParcel(@NonNull Parcel parcel, int flags) {
    // beginObjectHeader returns the start position that finishObjectHeader needs in order to
    // backfill the object's length, so every field write has to stay between these two calls.
    int size = SafeParcelWriter.beginObjectHeader(parcel);

    // Fields 2 to 9 are read through the getters, which return the stored values, with the
    // namespace list wrapped read-only.
    SafeParcelWriter.writeString(parcel, 2, getReceiverId(), false);
    SafeParcelWriter.writeStringList(parcel, 3, getSupportedNamespaces(), false);
    SafeParcelWriter.writeBoolean(parcel, 4, getResumeSavedSession());
    SafeParcelWriter.writeParcelable(parcel, 5, getLaunchOptions(), flags, false);
    SafeParcelWriter.writeBoolean(parcel, 6, getAutoResume());
    SafeParcelWriter.writeParcelable(parcel, 7, getMediaOptions(), flags, false);
    SafeParcelWriter.writeBoolean(parcel, 8, getEnableCastDiscovery());
    SafeParcelWriter.writeDouble(parcel, 9, getReconnectionInterval());
    // Fields 10 to 14 and 16 to 18 are written straight from the instance fields.
    SafeParcelWriter.writeBoolean(parcel, 10, enableStatusNotifications);
    SafeParcelWriter.writeBoolean(parcel, 11, enableMediaNotification);
    SafeParcelWriter.writeBoolean(parcel, 12, enableSessionStorage);
    SafeParcelWriter.writeStringList(parcel, 13, Collections.unmodifiableList(additionalSessionProviders), false);
    SafeParcelWriter.writeBoolean(parcel, 14, enableDeviceFiltering);
    // Field 15 is written as a constant zero, whatever value the constructor received.
    SafeParcelWriter.writeInt(parcel, 15, 0);
    SafeParcelWriter.writeBoolean(parcel, 16, enableAutoJoin);
    SafeParcelWriter.writeParcelable(parcel, 17, loggingConfig, flags, false);
    SafeParcelWriter.writeParcelable(parcel, 18, precacheConfig, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, size);
  }

  /**
   * Defaults are set in the constructor. Only the receiver id, launch options and media options
   * have setters, so every other field reaches build() with its default.
   */
  public static final class Builder {
    /**
     * Stays null until setReceiverId is called. The CastOptions constructor then turns null into
     * the empty string.
     */
    private String receiverId;
    private boolean resumeSavedSession;
    private List supportedNamespaces;
    private LaunchOptions launchOptions;
    private boolean enableCastDiscovery;
    /**
     * Absent until setMediaOptions is called, which lets build() tell "never set" apart from a set
     * value.
     */
    private Optional mediaOptions;
    private boolean enableReconnect;
    private double reconnectionInterval;
    private boolean passive;
    private final List additionalProviders;
    private boolean enableStatusNotifications;
    private final Optional sessionOptionsA;
    private final Optional sessionOptionsB;

    public Builder() {
      // Each value here passes unchanged into build() unless one of the setters below replaces it.
      this.supportedNamespaces = new ArrayList();
      this.launchOptions = new LaunchOptions();
      this.enableCastDiscovery = true;
      this.mediaOptions = Optional.absent();
      this.enableReconnect = true;
      this.reconnectionInterval = 0.05000000074505806;
      this.passive = false;
      this.additionalProviders = new ArrayList();
      this.enableStatusNotifications = true;
      this.sessionOptionsA = Optional.absent();
      this.sessionOptionsB = Optional.absent();
    }

    @NonNull
    public CastOptions build() {
      // or() substitutes the static default only when the Optional is absent. Because
      // setMediaOptions uses Optional.of, a present value is never null, so media is never null.
      CastMediaOptions media = (CastMediaOptions) mediaOptions.or(DEFAULT_MEDIA_OPTIONS);
      // The default configs are null-checked before use.
      LoggingConfig disableLogging;
      // The assignment inside the argument captures the shared default in a local variable in the
      // same step that checks it. The message text is fixed and appears only if the default were
      // null.
      Preconditions.checkNotNull(disableLogging = DISABLED_LOGGING, "use Optional.orNull() instead of Optional.or(null)");
      PrecacheConfig noPrecaching;
      Preconditions.checkNotNull(noPrecaching = DEFAULT_STATE_CONFIG, "use Optional.orNull() instead of Optional.or(null)");

      // Arguments bind to the constructor purely by position. With the literals shown, every
      // Builder-built instance has enableStatusNotifications, enableMediaNotification and
      // enableAutoJoin false, and receives 0 in the requestCompleteTimeout slot.
      return new CastOptions(
          receiverId,
          supportedNamespaces,
          resumeSavedSession,
          launchOptions,
          enableCastDiscovery,
          media,
          enableReconnect,
          reconnectionInterval,
          false,
          false,
          passive,
          additionalProviders,
          enableStatusNotifications,
          0,
          false,
          disableLogging,
          noPrecaching);
    }

    @NonNull
    public Builder setMediaOptions(@NonNull CastMediaOptions mediaOptions) {
      // Optional.of throws on null, so a null argument fails here instead of inside build().
      this.mediaOptions = Optional.of(mediaOptions);
      return this;
    }

    @NonNull
    public Builder setLaunchOptions(@NonNull LaunchOptions launchOptions) {
      this.launchOptions = launchOptions;
      return this;
    }

    @NonNull
    public Builder setReceiverId(@NonNull String receiverId) {
      this.receiverId = receiverId;
      return this;
    }
  }
}
