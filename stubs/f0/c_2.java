// Stand-in for a media library's listener event that only unreachable library fragments use.
package f0;

public interface c_2 {
    void a(Object listener);
}
