package compat;

import android.view.Surface;

/** Surface frame rate on API 31 and up, where a rate may also switch the display mode. */
public final class SurfaceFrameRateApi {
    private SurfaceFrameRateApi() {
    }

    public static void setFrameRate(Surface surface, float rate) {
        surface.setFrameRate(rate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ALWAYS);
    }
}
