package app.mileria;

/**
 * Process-wide holder of the auth token. The token is volatile, so a write from one thread is seen
 * by readers on any other.
 */
public class SessionRepository {
  public static final SessionRepository instance = new SessionRepository();

  private volatile String token;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
