// Stand-in for androidx.core's ViewCompat.UnhandledKeyEventManager state, used only by an unreachable library fragment
// (ReadingCardSupport.onUnhandledKeyEvent).
package views;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class ViewKeyTracker {
    public WeakHashMap<View, Boolean> viewsWithListeners;
    public SparseArray<WeakReference<View>> capturedKeys;
    public WeakReference<KeyEvent> lastEvent;
}
