// Stand-in for a media library's position offset that only unreachable library fragments use.
package j0;

public class f_2 {
    public int g;
    public int e;
}
