package app.platform;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;
import android.webkit.TracingConfig;

public abstract class ApiCompat {
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static ActivityManager.TaskDescription newTaskDescription(int n, String string) {
        // An icon resource of 0 means no icon, and n is the primary colour.
        return new ActivityManager.TaskDescription(string, 0, n);
    }

    public static void setDecoderAllocator(ImageDecoder imageDecoder) {
        // 1 is ImageDecoder.ALLOCATOR_SOFTWARE, which keeps decoded pixels in ordinary memory.
        imageDecoder.setAllocator(1);
    }
}
