// Stand-in for androidx.core's EdgeEffect helper on API 31 (EdgeEffectCompat.Api31Impl), used only by unreachable
// library fragments (WidgetHelper.pullEdgeEffect, getPullDistance).
package K;

import android.widget.EdgeEffect;

public final class c_2 {
    public static float c(EdgeEffect effect, float deltaDistance, float displacement) {
        return effect.onPullDistance(deltaDistance, displacement);
    }

    public static float b(EdgeEffect effect) {
        return effect.getDistance();
    }
}
