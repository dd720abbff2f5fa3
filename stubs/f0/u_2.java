// Stand-in for a media library's utility that only unreachable library fragments use.
package f0;

public final class u_2 {
    public static long j(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
