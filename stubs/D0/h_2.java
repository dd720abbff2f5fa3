// Stand-in for a media library's timestamp seeker that only unreachable library fragments use.
package D0;

public interface h_2 {
    g_2 f(p_2 input, long target);

    default void h() {}
}
