// Stand-in for the Flutter embedding's key-event response handler (KeyEventChannel.EventResponseHandler) that only unreachable library fragments use.
package c0;

public interface m_2 {
    void d(boolean handled);
}
