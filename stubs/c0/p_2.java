// Stand-in for a media library's format that only unreachable library fragments use.
package c0;

public class p_2 {
    public String m;
}
