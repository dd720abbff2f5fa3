package core;

import android.view.View;

/** The decor view whose system bars the window helpers in compat change (below API 30 through its flags). */
public final class InsetsController {
    public final View view;

    public InsetsController(View view) {
        this.view = view;
    }
}
