// Stand-in for a media library's cue consumer that only unreachable library fragments use.
package K1;

public interface z_2 {
    void a(a1.a_2 cues);
}
