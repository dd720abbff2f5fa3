// Stand-in for a media library's analytics accumulator that only unreachable library fragments use.
package k0;

public class j_2 {
    public Object v;
    public int x;
    public int y;
    public c0.H_2 n;
}
