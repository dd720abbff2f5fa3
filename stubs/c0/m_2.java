// Stand-in for a media library's key-event response handler that only unreachable library fragments use.
package c0;

public interface m_2 {
    void d(boolean handled);
}
