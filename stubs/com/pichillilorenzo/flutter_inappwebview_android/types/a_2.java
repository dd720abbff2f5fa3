// Stand-in for the API 29 step of androidx's edge-to-edge routine (no contrast scrim behind the system bars), which the
// shrinker placed in this package; called by WidgetHelper.setFullscreenImmersive.
package com.pichillilorenzo.flutter_inappwebview_android.types;

import android.view.Window;

public final class a_2 {
    public static void q(Window window) {
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
