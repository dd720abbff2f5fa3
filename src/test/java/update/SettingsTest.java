/*
 * Robolectric tests for three channels: cloud book sources, the palette and launcher icon, and
 * haptics. A fresh app is launched before each test, after a test key store provider has been
 * installed. Cloud sources are stored encrypted in the "cloud_sources_secure" preferences under
 * "config", and every failure answers one fixed error message. The palette channel reports tone
 * lists and switches which launcher alias is enabled. The haptics channel checks the cue and
 * strength names, then plays either on the decor view or through the default vibrator.
 */
package update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import org.robolectric.RuntimeEnvironment;
import dart.Dart;
import device.AndroidKeyStoreProvider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cloud sources, palette and haptics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String CLOUD = "org.example.wenku8/cloud_sources";
    static final String PALETTE = "org.example.wenku8/palette";
    static final String HAPTICS = "org.example.wenku8_flutter/haptics";
    private final Application app = RuntimeEnvironment.getApplication();
    private Dart d;

    @Before
    public void launch() {
        // The provider is installed before launch so that the cloud sources channel finds a key
        // store; cloudSourcesFailures removes it again to reach the no-keystore path.
        AndroidKeyStoreProvider.install();
        d = Dart.launch();
    }

    private SharedPreferences cloudPreferences() {
        return app.getSharedPreferences("cloud_sources_secure", 0);
    }

    @Test
    public void cloudSourcesAreKeptEncrypted() {
        assertEquals("success null", d.call(CLOUD, "write", "{\"a\":1}").toString());
        String stored = cloudPreferences().getString("config", "");
        // The stored value is two Base64 parts joined by a colon, never the plain JSON.
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertEquals("success \"{\\\"a\\\":1}\"", d.call(CLOUD, "read", null).toString());
        // Writing null removes the "config" key instead of storing an empty value, so a later read
        // answers null.
        assertEquals("success null", d.call(CLOUD, "write", null).toString());
        assertFalse(cloudPreferences().contains("config"));
        assertEquals("success null", d.call(CLOUD, "read", null).toString());
        assertEquals("notImplemented", d.call(CLOUD, "delete", null).toString());
    }

    @Test
    public void cloudSourcesFailures() {
        String error = "error cloud_sources 云端书源设置读写失败，请重试";
        // A string of 65,537 characters is refused with the same message as the other failures.
        assertEquals(error, d.call(CLOUD, "write", new String(new char[65537])).toString());
        // A well-formed but undecryptable value and a value with no colon both fail the read with
        // that one message.
        cloudPreferences().edit().putString("config", "AAAA:AAAA").commit();
        assertEquals("tampered", error, d.call(CLOUD, "read", null).toString());
        cloudPreferences().edit().putString("config", "no separator").commit();
        assertEquals(error, d.call(CLOUD, "read", null).toString());
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        assertEquals("no keystore", error, d.call(CLOUD, "write", "{}").toString());
    }

    @Test
    public void paletteReadsTonesAndSwitchesTheLauncherIcon() {
        Map<?, ?> theme = (Map<?, ?>) d.call(PALETTE, "read", null).value;
        List<?> palettes = (List<?>) theme.get("palettes");
        // Five palettes of 13 tones each.
        assertEquals(5, palettes.size());
        for (Object tones : palettes) {
            assertEquals(13, ((List<?>) tones).size());
        }
        assertEquals(true, theme.get("iconSupported"));
        assertEquals(false, theme.get("themedIcon"));
        // Enabling the themed icon enables the LauncherMonet alias and disables LauncherOriginal,
        // and read then reports themedIcon from that state.
        assertEquals("success null", d.call(PALETTE, "icon", Dart.args("enabled", true)).toString());
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".LauncherMonet")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + ".LauncherOriginal")));
        assertEquals(true, ((Map<?, ?>) d.call(PALETTE, "read", null).value).get("themedIcon"));
        // A missing or non-boolean "enabled" argument is refused with the palette error.
        assertEquals("error palette 配色或图标设置未完成，请重试", d.call(PALETTE, "icon", Dart.args()).toString());
        assertEquals("error palette 配色或图标设置未完成，请重试", d.call(PALETTE, "icon", Dart.args("enabled", "yes")).toString());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // no themed icon on debuggable builds
        theme = (Map<?, ?>) d.call(PALETTE, "read", null).value;
        // On a debuggable build the icon switch is reported as unsupported and refused, while
        // themedIcon still reflects the component state left by the earlier call.
        assertEquals(false, theme.get("iconSupported"));
        assertEquals(true, theme.get("themedIcon"));
        assertEquals("error palette 配色或图标设置未完成，请重试", d.call(PALETTE, "icon", Dart.args("enabled", false)).toString());
    }

    @Test
    public void hapticsReportAndRejectBadCues() {
        Map<?, ?> caps = (Map<?, ?>) d.call(HAPTICS, "capabilities", null).value;
        // "sdk" reports Build.VERSION.SDK_INT, which is 35 under this Robolectric setup.
        assertEquals(35, caps.get("sdk"));
        assertEquals(true, caps.get("hasVibrator"));
        assertTrue(caps.containsKey("hasAmplitudeControl") && caps.containsKey("hapticFeedbackEnabled"));
        // Without window focus nothing is played.
        d.controller.windowFocusChanged(false);
        // Without focus a valid cue answers false rather than an error, yet unknown cue or
        // strength names are still rejected.
        assertEquals("success false", d.call(HAPTICS, "play", Dart.args("cue", "success", "strength", "strong")).toString());
        assertEquals("error BAD_CUE Unknown haptic cue", d.call(HAPTICS, "play", Dart.args("cue", "nope")).toString());
        assertEquals("error BAD_STRENGTH Unknown haptic strength",
                d.call(HAPTICS, "play", Dart.args("cue", "action", "strength", "loud")).toString());
    }

    /**
     * The activity's default vibrator, which the haptics channel falls back to.
     */
    private Vibrator focusedVibrator() {
        return d.activity().getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    @Test
    public void hapticsPlayOnTheViewOrTheVibrator() {
        Vibrator vibrator = focusedVibrator();
        // A plain string argument is taken as the cue. The success cue plays as the view's CONFIRM
        // feedback and leaves the vibrator idle.
        assertEquals("success true", d.call(HAPTICS, "play", "success").toString());
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(d.activity().getWindow().getDecorView()).lastHapticFeedbackPerformed());
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertEquals("success true", d.call(HAPTICS, "play", Dart.args("cue", "error", "strength", "light")).toString());
        // With amplitude control, the light error cue plays on the vibrator as alternating off and
        // on times: no delay, then three 18 ms pulses separated by 60 ms gaps.
        assertArrayEquals(new long[] {0, 18, 60, 18, 60, 18}, shadowOf(vibrator).getPattern());
    }
}
