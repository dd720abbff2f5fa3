// Stand-in for androidx.core's API 28 helper that sets a window's display-cutout mode, called by
// WidgetHelper.setFullscreenImmersive.
package P1;

import android.view.WindowManager;

public final class b_2 {
    public static void s(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
