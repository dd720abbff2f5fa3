// Stand-in for a media library's consumer that only unreachable library fragments use.
package f0;

public interface h_2 {
    void accept(Object value);
}
