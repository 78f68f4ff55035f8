package app.mileria;

import androidx.annotation.Nullable;

/**
 * A session type offered next to the default cast session. findSession returns null when there is
 * no session for the id.
 */
public interface SessionProvider {
  String getId();
  boolean isAvailable();
  @Nullable SessionHandle findSession(String sessionId);
}
