// Stand-in for a media library's frame reader that only unreachable library fragments use.
package D0;

public final class b_2 {
    public static boolean b(f0.o_2 data, t_2 streamInfo, int syncWord, r_2 holder) {
        return false;
    }
}
