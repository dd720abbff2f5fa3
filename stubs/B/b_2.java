// Stand-in for androidx.core's window helpers (WindowCompat.setDecorFitsSystemWindows(window, false) on API 35 and on
// API 30-34), called by WidgetHelper.setFullscreenImmersive.
package B;

import android.view.View;
import android.view.Window;

public final class b_2 {
    /** API 35 and above. */
    public static void e(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** API 30 to 34: also sets LAYOUT_STABLE on the decor view. */
    public static void d(Window window) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setDecorFitsSystemWindows(false);
    }
}
