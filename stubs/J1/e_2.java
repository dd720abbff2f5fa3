// Stand-in for a collections library's function type that only unreachable library fragments use.
package J1;

public interface e_2 {
    Object apply(Object input);
}
