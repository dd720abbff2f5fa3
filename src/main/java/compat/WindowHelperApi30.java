package compat;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import core.InsetsController;
import widget.WidgetHelper;

/**
 * Status bar control for API 30 and up through the window's insets controller: attach makes hidden
 * bars show transiently on a swipe, prepare hides the status bar, detach shows it again.
 */
public class WindowHelperApi30 extends WidgetHelper {
    public final Window window;
    public final InsetsController insets;

    public WindowHelperApi30(Window window, InsetsController insets) {
        this.window = window;
        this.insets = insets;
    }

    @Override
    public void onAttachedToWindow() {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public void onPrepare() {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.show(WindowInsets.Type.statusBars());
        }
    }
}
