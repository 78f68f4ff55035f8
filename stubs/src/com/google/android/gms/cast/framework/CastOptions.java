/*
 * Holds only the receiver id, launch options and media options. The library's CastOptions carries
 * more settings, such as resuming a saved session.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

/** Stand-in for the cast framework's CastOptions: receiver id, launch options and media options. */
public class CastOptions {
  private final String receiverApplicationId;
  private final LaunchOptions launchOptions;
  private final CastMediaOptions castMediaOptions;

  CastOptions(String receiverApplicationId, LaunchOptions launchOptions, CastMediaOptions castMediaOptions) {
    this.receiverApplicationId = receiverApplicationId;
    this.launchOptions = launchOptions;
    this.castMediaOptions = castMediaOptions;
  }

  public String getReceiverApplicationId() { return receiverApplicationId; }
  public LaunchOptions getLaunchOptions() { return launchOptions; }
  public CastMediaOptions getCastMediaOptions() { return castMediaOptions; }

  public static final class Builder {
    private String receiverApplicationId = "";
    private LaunchOptions launchOptions = new LaunchOptions();
    private CastMediaOptions castMediaOptions = new CastMediaOptions.Builder().build();

    public Builder setReceiverApplicationId(String id) { receiverApplicationId = id; return this; }
    public Builder setLaunchOptions(LaunchOptions options) { launchOptions = options; return this; }
    public Builder setCastMediaOptions(CastMediaOptions options) { castMediaOptions = options; return this; }
    public CastOptions build() { return new CastOptions(receiverApplicationId, launchOptions, castMediaOptions); }
  }
}
