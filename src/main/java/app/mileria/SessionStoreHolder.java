/*
 * Holds one SessionRepository reference given at construction, marked non-null.
 */
package app.mileria;

import androidx.annotation.NonNull;

public class SessionStoreHolder {
  private final SessionRepository sessionStore;

  public SessionStoreHolder(@NonNull SessionRepository sessionStore) {
    this.sessionStore = sessionStore;
  }
}
