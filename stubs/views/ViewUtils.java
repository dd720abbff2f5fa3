// Stand-in for androidx.core's ViewCompat.dispatchUnhandledKeyEventBeforeCallback, used only by an unreachable
// library fragment (ReadingCardSupport.dispatchKeyEventCompat).
package views;

import android.view.KeyEvent;
import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static boolean dispatchUnhandledKeyEvent(View view, KeyEvent event) {
        return false;
    }
}
