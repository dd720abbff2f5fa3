// Stand-in for a media library's list helper that only unreachable library fragments use.
package A;

public final class m_2 {
    public static Object q(Object first, Object second) {
        return null;
    }
}
