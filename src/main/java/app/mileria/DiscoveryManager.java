package app.mileria;

import android.os.IInterface;

/**
 * Binder interface reached through CastContext. It declares no calls of its own.
 */
public interface DiscoveryManager extends IInterface {}
