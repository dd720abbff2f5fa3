// Stand-in for a media library's event dispatcher that only unreachable library fragments use.
package o0;

public class e_2 {
    public int a;
}
