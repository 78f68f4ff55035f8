/*
 * Supplies one shared Closeable that does nothing when closed.
 */
package app.io;

import androidx.annotation.Nullable;

import java.io.Closeable;

public final class EmptyResource implements Closeable {
    /**
     * 缓存实例: 该空资源只能有一个实体.
     */
    private static final EmptyResource EMPTY = new EmptyResource(false, null);


    private EmptyResource(boolean cached, @Nullable Settings2 settings) {}

    /**
     * Ignores both arguments and always returns the single cached instance.
     */
    public static EmptyResource getInstance(boolean cached, @Nullable Options options) {
        return EMPTY;
    }

    /**
     * Nothing is held, so repeated calls are harmless.
     */
    @Override
    public final void close() {}
}
