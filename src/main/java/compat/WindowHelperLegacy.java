package compat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import core.InsetsController;
import widget.WidgetHelper;

/**
 * Status bar control below API 30 through the decor view's system UI flags: attach sets sticky
 * immersive mode, prepare hides the status bar, detach shows it and clears the full-screen flag.
 */
public final class WindowHelperLegacy extends WidgetHelper {
    public final Window window;
    public final InsetsController insets;

    public WindowHelperLegacy(Window window, InsetsController insets) {
        this.window = window;
        this.insets = insets;
    }

    @Override
    public void onAttachedToWindow() {
        View view = insets.view;
        int flags = view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE;
        view.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onPrepare() {
        View view = insets.view;
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onDetachedFromWindow() {
        View view = insets.view;
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
