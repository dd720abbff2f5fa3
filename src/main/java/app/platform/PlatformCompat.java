/*
 * Thin static wrappers over framework APIs that exist only on newer Android releases, so callers
 * must check the platform version before using each one. The row and column helpers are mirror
 * images for one-dimensional accessibility collections.
 */
package app.platform;

import android.graphics.Insets;
import android.os.VibrationAttributes;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Static helpers around framework vibration, accessibility, surface and window-inset APIs.
 */
public abstract class PlatformCompat {
    public static VibrationAttributes.Builder createVibrationAttributesBuilder() {
        return new VibrationAttributes.Builder();
    }

    public static VibrationAttributes.Builder applyTouchUsage(
            final VibrationAttributes.Builder builder) {
        // Marks vibrations built from this builder as touch feedback, and returns the same builder
        // for chaining.
        return builder.setUsage(VibrationAttributes.USAGE_TOUCH);
    }

    public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(final int rowCount) {
        // Describes a single-column, non-hierarchical list of rowCount rows; createRowItemInfo
        // places items in it.
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(
            final int rowIndex, final boolean heading) {
        // The item occupies row rowIndex and column 0, each spanning one cell, and heading flags
        // it as a section header.
        return new AccessibilityNodeInfo.CollectionItemInfo(rowIndex, 1, 0, 1, heading);
    }

    public static void setSurfaceFrameRate(final Surface surface, final float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }

    public static void clearInsetsAnimationCallback(final View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void setBuilderInsets(
            final WindowInsets.Builder builder,
            final int type,
            final Insets insets) {
        builder.setInsets(type, insets);
    }

    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(
            final int count) {
        // Mirror of the row form: one row holding count columns, with createColumnItemInfo placing
        // items at row 0 and the given column position.
        return new AccessibilityNodeInfo.CollectionInfo(1, count, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(
            final int position, final boolean heading) {
        return new AccessibilityNodeInfo.CollectionItemInfo(0, 1, position, 1, heading);
    }
}
