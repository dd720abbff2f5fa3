// Stand-in for a media library's player listener that only unreachable library fragments use.
package c0;

import java.util.List;

public interface K_2 {
    void E(Object value);

    void g(e_2 event);

    void f(e0.c_2 cues);

    void e(D_2 item);

    void k(List list);
}
