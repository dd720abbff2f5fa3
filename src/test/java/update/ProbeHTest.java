package update;
import static org.robolectric.Shadows.shadowOf;
import android.os.Vibrator;
import android.os.VibratorManager;
import dart.Dart;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ProbeHTest {
  @Test public void p() {
    Dart d = Dart.launch();
    d.controller.windowFocusChanged(true);
    Vibrator v = d.activity().getSystemService(VibratorManager.class).getDefaultVibrator();
    System.out.println("PROBE focus=" + d.activity().getWindow().getDecorView().hasWindowFocus() + " hasVib=" + v.hasVibrator() + " amp=" + v.hasAmplitudeControl());
    Map<String,Object> a = new HashMap<>(); a.put("cue","success"); a.put("strength","strong");
    System.out.println("PROBE play=" + d.call(SettingsTest.HAPTICS, "play", a) + " vib=" + shadowOf(v).isVibrating() + " fb=" + shadowOf(d.activity().getWindow().getDecorView()).lastHapticFeedbackPerformed());
    shadowOf(v).setHasAmplitudeControl(true);
    System.out.println("PROBE play=" + d.call(SettingsTest.HAPTICS, "play", a) + " vib=" + shadowOf(v).isVibrating() + " pattern=" + Arrays.toString(shadowOf(v).getPattern()));
    System.out.println("PROBE caps=" + d.call(SettingsTest.HAPTICS, "capabilities", null));
    System.out.println("PROBE dbg=" + (d.activity().getApplicationInfo().flags & 2));
  }
}
