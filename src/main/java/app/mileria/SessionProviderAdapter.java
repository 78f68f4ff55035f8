/*
 * Exposes a SessionProvider through ProviderBase by forwarding its id and availability queries,
 * and returns the wrapper of a found session.
 */
package app.mileria;

import androidx.annotation.Nullable;

import com.google.android.gms.dynamic.IObjectWrapper;

final class SessionProviderAdapter extends ProviderBase {
  final SessionProvider provider;

  @Override
  public final String getProviderId() {
    return provider.getId();
  }

  @Override
  public final boolean isSessionAvailable() {
    return provider.isAvailable();
  }

  @Override
  public final @Nullable IObjectWrapper findSessionWrapper(@Nullable String sessionId) {
    SessionHandle session = provider.findSession(sessionId);
    // A session that is not found maps to null, not to a wrapper around null.
    return session == null ? null : session.getWrapper();
  }

  SessionProviderAdapter(SessionProvider provider, SessionContext sessionContext) {
    this.provider = provider;
  }
}
