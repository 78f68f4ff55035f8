package app.mileria;

/**
 * Context handed to SessionProviderAdapter. It has no members.
 */
public interface SessionContext {}
