// Stand-in for androidx.core's KeyEventDispatcher.Component (superDispatchKeyEvent), used only by an unreachable
// library fragment (ReadingCardSupport.dispatchKeyEventCompat).
package views;

import android.view.KeyEvent;

public interface SurfaceController {
    boolean superDispatchKeyEvent(KeyEvent event);
}
