package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.mewx.wenku8_flutter.ReadingWidgetConfigureActivity;

import app.platform.ReadingCardWidgetBase;

/** Helpers of the reading widgets. */
public final class AppUtils {
    private AppUtils() {}

    /** Clamps a fraction to 0..1; NaN gives 0. */
    public static float clampFraction(float fraction) {
        if (!(fraction > 0.0F)) {
            return 0.0F;
        }
        return Math.min(1.0F, fraction);
    }

    /**
     * Decodes an image file so that its longest side is at most ReadingCardWidgetBase.COVER_SIZE
     * pixels (a power-of-two sample size, then scaled down). Null when the path is missing, not a
     * file or not an image.
     */
    public static Bitmap loadBitmap(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int limit = ReadingCardWidgetBase.COVER_SIZE;
        int sample = 1;
        while (longest / (sample * 2) >= limit) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= limit) {
            return bitmap;
        }
        float scale = (float) limit / side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** See ReadingWidgetConfigureActivity.completeConfiguration. */
    public static boolean completeConfiguration(Context context, int widgetId, boolean confirmed) {
        return ReadingWidgetConfigureActivity.completeConfiguration(context, widgetId, confirmed);
    }
}
