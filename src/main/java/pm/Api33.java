package pm;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/** API 33 calls used when the launcher aliases are switched together. */
public final class Api33 {
    private Api33() {
    }

    /** Nothing to prepare before an API 33 call; kept because the callers make it. */
    public static void prepare() {
    }

    /** The setting that puts name into state; the app is not killed, so a pending channel call stays alive. */
    public static PackageManager.ComponentEnabledSetting enabledSetting(ComponentName name, int state) {
        return new PackageManager.ComponentEnabledSetting(name, state, PackageManager.DONT_KILL_APP);
    }
}
