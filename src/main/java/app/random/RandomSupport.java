package app.random;

import kotlin.random.jdk8.PlatformThreadLocalRandom;
import android.os.Build;

/**
 * Holds the shared random sources. The backing implementation is chosen
 * once, from the SDK level.
 */
public abstract class RandomSupport {
    /**
     * Shared instance created when the class is first loaded, independent of the SDK level.
     */
    public static final DefaultRandom DEFAULT = new DefaultRandom();
    /**
     * Assigned once in the static initializer, so every caller shares the same source for the life
     * of the class.
     */
    public static final kotlin.random.AbstractPlatformRandom source;

    static {
        Integer level = Integer.valueOf(Build.VERSION.SDK_INT);
        // Below API 34 a per-thread Random is used; otherwise, or when the level is unknown, PlatformThreadLocalRandom.
        source = level != null && level.intValue() < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new PerThreadRandom() : new PlatformThreadLocalRandom();
    }

    public RandomSupport() {}

    public RandomSupport(int i) {}
}
