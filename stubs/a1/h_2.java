// Stand-in for a media library's cue track that only unreachable library fragments use.
package a1;

import java.util.ArrayList;
import java.util.List;

public class h_2 {
    public final List<g_2> c = new ArrayList<>();
    public long j;

    public void b(g_2 chunk) {}
}
