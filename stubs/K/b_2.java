// Stand-in for androidx.core's EdgeEffect helper below API 31 (EdgeEffectCompat.onPull), used only by an unreachable
// library fragment (WidgetHelper.pullEdgeEffect).
package K;

import android.widget.EdgeEffect;

public final class b_2 {
    public static void a(EdgeEffect effect, float deltaDistance, float displacement) {
        effect.onPull(deltaDistance, displacement);
    }
}
