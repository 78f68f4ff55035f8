package support;

/** Stand-in for the cast library's task scheduler handed to PrecacheManager, which only stores it. */
public class TaskScheduler {}
