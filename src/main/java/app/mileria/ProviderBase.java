package app.mileria;

import androidx.annotation.Nullable;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * A session provider as seen across the binder: its id, availability, and sessions as wrappers.
 */
public abstract class ProviderBase {
  public abstract String getProviderId();
  public abstract boolean isSessionAvailable();
  public abstract @Nullable IObjectWrapper findSessionWrapper(@Nullable String sessionId);
}
