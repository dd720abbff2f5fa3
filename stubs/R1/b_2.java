// Stand-in for a media library's renderer owner that only unreachable library fragments use.
package R1;

public class b_2 {
    public Object j;
}
