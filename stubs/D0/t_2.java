// Stand-in for a media library's stream metadata that only unreachable library fragments use.
package D0;

public class t_2 {
    public long j;
    public int c;
    public long e;
}
