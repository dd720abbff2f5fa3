package compat;

import android.view.Window;

import core.InsetsController;

/** Status bar control for API 35 and up: the same insets-controller calls as on API 30. */
public final class WindowHelperApi35 extends WindowHelperApi30 {
    public WindowHelperApi35(Window window, InsetsController insets) {
        super(window, insets);
    }
}
