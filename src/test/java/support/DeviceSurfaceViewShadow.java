package support;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's SurfaceView: its holder always has a Surface (Robolectric's answers null), so code that sets a surface's
 * frame rate runs as on a device.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceViewShadow extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface();

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
