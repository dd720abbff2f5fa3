package app.platform;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;
import android.webkit.TracingConfig;

public abstract class ApiCompat {
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static ActivityManager.TaskDescription newTaskDescription(int color, String label) {
        // An icon resource of 0 means no icon.
        return new ActivityManager.TaskDescription(label, 0, color);
    }

    public static void setDecoderAllocator(ImageDecoder imageDecoder) {
        // The software allocator keeps decoded pixels in ordinary memory.
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
