/*
 * Applies a requested frame rate to a SurfaceView's surface and notifies the FrameRateController
 * on each holder callback. Creation and change re-apply the rate; destruction forgets what was
 * applied. rate keeps the requested value, surfaceState.appliedRate the value known to be on the
 * current surface, and errorName the simple class name of the last rejection.
 */
package app.platform;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import compat.SurfaceFrameRateApi;
import state.SurfaceCache;

public final class SurfaceLifecycleListener implements SurfaceHolder.Callback {
    public final FrameRateController listener;
    public final SurfaceView view;
    public float rate = 0.0f;
    public String errorName = null;
    // Remembers the rate last applied to the surface so it is only set again when it changes
    public final SurfaceCache surfaceState = new SurfaceCache();

    public SurfaceLifecycleListener(FrameRateController listener, SurfaceView view) {
        this.listener = listener;
        this.view = view;
        view.getHolder().addCallback(this);
    }

    /**
     * Without force, a call is skipped only when the last attempt failed and the rate is
     * unchanged. Otherwise the rate is stored and, from API 30, set on a valid surface unless
     * appliedRate already equals it; API 31 and above go through SurfaceFrameRateApi.
     */
    public final void applyRate(float rate, boolean force) {
        if (this.errorName == null || rate != this.rate || force) {
            this.rate = rate;
            Surface surface = this.view.getHolder().getSurface();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below API 30 the rate is only stored, and errorName keeps its old value.
                return;
            }
            try {
                if (!surface.isValid()) {
                    // An invalid surface clears appliedRate, so the rate is set again once the
                    // surface is valid.
                    this.surfaceState.appliedRate = null;
                } else if (this.surfaceState.appliedRate == null || this.surfaceState.appliedRate.floatValue() != rate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        SurfaceFrameRateApi.setFrameRate(surface, rate);
                    } else {
                        PlatformCompat.setSurfaceFrameRate(surface, rate);
                    }
                    this.surfaceState.appliedRate = Float.valueOf(rate);
                }
                this.errorName = null;
            } catch (IllegalArgumentException e) {
                // A rejected rate clears appliedRate and records the exception name; the same rate
                // is not retried until it changes or is forced.
                this.surfaceState.appliedRate = null;
                this.errorName = e.getClass().getSimpleName();
            } catch (IllegalStateException e) {
                this.surfaceState.appliedRate = null;
                this.errorName = e.getClass().getSimpleName();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The new surface has no rate on it yet, so appliedRate is cleared to force the set.
        this.surfaceState.appliedRate = null;
        applyRate(this.rate, true);
        this.listener.notifyStateChanged();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        applyRate(this.rate, true);
        this.listener.notifyStateChanged();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceState.appliedRate = null;
        // Clearing the error lets the next unforced applyRate try again, even with an unchanged
        // rate.
        this.errorName = null;
        this.listener.notifyStateChanged();
    }
}
