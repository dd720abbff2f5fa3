// Stand-in for a media library's codec info that only unreachable library fragments use.
package s0;

public class l_2 {
    public String b;

    public boolean c(c0.p_2 format, boolean strict) {
        return false;
    }
}
