// Stand-in for a media library's codec utility that only unreachable library fragments use.
package s0;

public final class z_2 {
    public static String b(c0.p_2 format) {
        return null;
    }
}
