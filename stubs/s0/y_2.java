// Stand-in for a media library's codec score provider that only unreachable library fragments use.
package s0;

public interface y_2 {
    int b(Object candidate);
}
