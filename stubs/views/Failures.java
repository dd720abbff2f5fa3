// Stand-in for the throwable that androidx.core's unhandled-key dispatch reaches when a view's listeners are present,
// used only by an unreachable library fragment (ReadingCardSupport.onUnhandledKeyEvent).
package views;

import java.util.ArrayList;

public final class Failures {
    private Failures() {
    }

    public static RuntimeException listenerFailure(int index, ArrayList<?> listeners) {
        return new UnsupportedOperationException("unhandled key listener " + index);
    }
}
