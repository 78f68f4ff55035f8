/*
 * Keeps the cast options, session repository and task scheduler given at construction, along with
 * a logger tagged PrecacheManager.
 */
package app.mileria;

import com.google.android.gms.cast.internal.Logger;

import support.TaskScheduler;

public class PrecacheManager {
  public PrecacheManager(
      CastOptions castOptions, SessionRepository sessionRepository, TaskScheduler taskScheduler) {
    this.castOptions = castOptions;
    this.sessionRepository = sessionRepository;
    this.taskScheduler = taskScheduler;
  }

  private final CastOptions castOptions;
  private final SessionRepository sessionRepository;
  private final TaskScheduler taskScheduler;
  private final Logger logger = new Logger("PrecacheManager");
}
