// Stand-in for a collections library's supplier type that only unreachable library fragments use.
package J1;

public interface j_2 {
    Object get();
}
