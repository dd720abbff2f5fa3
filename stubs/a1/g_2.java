// Stand-in for a media library's cue chunk that only unreachable library fragments use.
package a1;

public class g_2 {
    public g_2(long time, Object cues) {}
}
