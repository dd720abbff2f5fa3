// Stand-in for a collections library's immutable list that only unreachable library fragments use.
package collect;

public class FrozenList {
    public static FrozenList copyOf(Object elements) {
        return new FrozenList();
    }
}
