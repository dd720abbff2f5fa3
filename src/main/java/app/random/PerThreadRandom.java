package app.random;

import java.util.Random;

/**
 * Random source backed by a per-thread {@link Random} instance.
 */
public final class PerThreadRandom extends kotlin.random.AbstractPlatformRandom {
    /**
     * Returns the calling thread's Random held by perThread; the cast assumes the slot holds a
     * Random.
     */
    public final RandomThreadLocal perThread = new RandomThreadLocal();

    @Override
    public final Random getImpl() {
        return (Random) perThread.get();
    }
}
