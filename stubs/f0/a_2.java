// Stand-in for a media library's assertion helper that only unreachable library fragments use.
package f0;

public final class a_2 {
    public static void i(Object reference) {}
}
