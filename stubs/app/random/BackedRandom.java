// Stand-in for the Kotlin standard library's platform random base (kotlin.random.AbstractPlatformRandom; its getImpl is backing() here) that only unreachable library fragments use.
package app.random;

import java.util.Random;

public abstract class BackedRandom extends kotlin.random.AbstractPlatformRandom {
    public abstract Random backing();

    @Override
    public Random getImpl() {
        return backing();
    }
}
