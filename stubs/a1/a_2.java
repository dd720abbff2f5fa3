// Stand-in for a media library's timed cues that only unreachable library fragments use.
package a1;

public class a_2 {
    public Object a;
    public long b;
    public Object c;
}
