package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowInsets;
import dart.Dart;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

/** Reader status and controls, frame rate and network status, as Dart uses them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final String STATUS = "org.example.reader/reader_status";
    private static final String CONTROLS = "org.example.reader/reader_controls";
    private static final String FRAME_RATE = "org.example.wenku8/frame_rate";

    private static void battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale).putExtra("status", status);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    @Test
    public void statusStreamSendsBatteryAndTimeUntilCancelled() {
        Dart d = Dart.launch();
        assertTrue(d.listen(STATUS, null).ok());
        List<Object> events = d.events.get(STATUS);
        assertEquals(1, events.size());
        Map<?, ?> first = (Map<?, ?>) events.get(0);
        assertTrue(first.get("time") instanceof Long);
        assertEquals(false, first.get("charging"));
        battery(45, 50, 2);
        d.idle();
        Map<?, ?> last = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals(90, last.get("battery"));
        assertEquals(true, last.get("charging"));
        d.cancel(STATUS);
        int seen = events.size();
        battery(1, 3, 5);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        d.idle();
        assertEquals(seen, events.size());
    }

    @Test
    public void listenWithStickyBatterySendsOneStatus() {
        battery(1, 3, 5);
        Dart d = Dart.launch();
        d.listen(STATUS, null);
        List<Object> events = d.events.get(STATUS);
        assertEquals(1, events.size());
        assertEquals(33, ((Map<?, ?>) events.get(0)).get("battery"));
        assertEquals(true, ((Map<?, ?>) events.get(0)).get("charging"));
    }

    @Test
    public void controlsSetBrightnessAndFullScreen() {
        Dart d = Dart.launch();
        Settings.System.putInt(d.activity().getContentResolver(), "screen_brightness", 51);
        assertEquals(0.2, (Double) d.call(CONTROLS, "brightness", null).value, 1e-6);
        assertTrue(d.call(CONTROLS, "apply", Dart.parse("{\"brightness\":0.3,\"hideStatusBar\":true}")).ok());
        assertEquals(0.3, (Double) d.call(CONTROLS, "brightness", null).value, 1e-6);
        int visible = d.activity().getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, visible & WindowInsets.Type.statusBars());
        d.call(CONTROLS, "apply", Dart.parse("{\"hideStatusBar\":false}"));
        visible = d.activity().getWindow().getInsetsController().getRequestedVisibleTypes();
        assertTrue((visible & WindowInsets.Type.statusBars()) != 0);
        Dart.Answer bad = d.call(CONTROLS, "apply", Dart.parse("{\"brightness\":1.5}"));
        assertEquals("brightness", bad.code);
    }

    @Test
    public void controlsAnswerNavigationAndInsets() {
        Dart d = Dart.launch();
        assertEquals(Dart.parse("{\"systemFloatingNavigation\":false}"),
                d.call(CONTROLS, "navigationCapabilities", null).value);
        assertTrue(d.call(CONTROLS, "navigationSettings", null).ok());
        Intent started = shadowOf(d.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
        Dart.Answer insets = d.call(CONTROLS, "windowInsets", null);
        assertTrue(insets.ok());
        assertNull(insets.value);
        assertEquals("notImplemented", d.call(CONTROLS, "zoom", null).kind);
    }

    @Test
    public void frameRateInfoSetAndDisplayChange() {
        Dart d = Dart.launch();
        Display.Mode mode = d.activity().getDisplay().getMode();
        int w = mode.getPhysicalWidth();
        int h = mode.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(mode.getModeId(), w, h, 120f),
                new Display.Mode(7, w, h, 60f), new Display.Mode(8, w, h, 90f));
        Map<?, ?> info = (Map<?, ?>) d.call(FRAME_RATE, "info", null).value;
        System.out.println("INFO " + Dart.json(info));
        assertEquals(true, info.get("controllerActive"));
        Dart.Answer set = d.call(FRAME_RATE, "set", Dart.parse("{\"target\":60}"));
        System.out.println("SET " + set + " " + d.log);
        Map<?, ?> after = (Map<?, ?>) set.value;
        assertEquals(60.0, after.get("target"));
        assertEquals(7, after.get("selectedModeId"));
        d.idle();
        assertEquals(7, d.activity().getWindow().getAttributes().preferredDisplayModeId);
        assertEquals("frame_rate", d.call(FRAME_RATE, "set", Dart.parse("{\"target\":47}")).code);
        d.invocations.clear();
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w400dp-h800dp");
        d.idle();
        assertTrue(d.log.toString(), d.log.contains("dart " + FRAME_RATE + " changed null"));
    }

    @Test
    public void networkEventsFollowTheDefaultNetwork() {
        Dart d = Dart.launch();
        String events = "org.example.wenku8/network_events";
        d.listen(events, null);
        System.out.println("NET " + d.events.get(events));
        ConnectivityManager cm = (ConnectivityManager) d.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        d.idle();
        List<Object> seen = d.events.get(events);
        assertEquals("offline", seen.get(seen.size() - 1));
        assertEquals("offline", d.call("org.example.wenku8/network_status", "getStatus", null).value);
    }
}
