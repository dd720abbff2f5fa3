/*
 * Robolectric tests that launch the app through the Dart test harness and drive four channels. The
 * reader status stream is fed by sticky battery broadcasts and time ticks, and the reader controls
 * channel sets window brightness and the status bar. The frame rate channel maps a target rate
 * onto a display mode, and the network events stream follows the connectivity manager's default
 * network callbacks. Each test launches a fresh Dart, which collects stream events per channel in
 * d.events. d.idle() runs pending main-looper work, so broadcasts and callbacks reach the channel
 * before the next assertion.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowInsets;
import dart.Dart;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Reader status and controls, frame rate and network status, as Dart uses them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private static final String STATUS = "org.example.reader/reader_status";
    private static final String CONTROLS = "org.example.reader/reader_controls";
    private static final String FRAME_RATE = "org.example.wenku8/frame_rate";
    private static final String NET_EVENTS = "org.example.wenku8/network_events";

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED broadcast, so a receiver registered later still gets
     * the last one. Status 2 and 5 are BatteryManager's charging and full values, and the tests
     * expect both to report charging as true.
     */
    private static void battery(int level, int scale, int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", scale).putExtra("status", status);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /**
     * Throws on an empty list, so callers use it only after at least one event has arrived.
     */
    private static Object last(List<Object> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void statusStreamSendsBatteryAndTimeUntilCancelled() {
        Dart d = Dart.launch();
        // Listening emits one status at once, before any broadcast, so the stream starts with a
        // known snapshot.
        assertTrue(d.listen(STATUS, null).ok());
        List<Object> events = d.events.get(STATUS);
        assertEquals(1, events.size());
        Map<?, ?> first = (Map<?, ?>) events.get(0);
        assertTrue(first.get("time") instanceof Long);
        // No battery broadcast has been sent in this test yet, so the first snapshot carries no
        // battery value and charging is false.
        assertNull(first.get("battery"));
        assertEquals(false, first.get("charging"));
        // Level 45 of scale 50 is reported as a percentage: 45 * 100 / 50 = 90.
        battery(45, 50, 2);
        d.idle();
        assertEquals(90, ((Map<?, ?>) last(events)).get("battery"));
        assertEquals(true, ((Map<?, ?>) last(events)).get("charging"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        d.idle();
        // Three events so far: the initial snapshot, the battery change and the time tick.
        assertEquals(3, events.size());
        d.cancel(STATUS);
        // After cancelling, the receivers no longer add events, so the count stays at three.
        battery(1, 3, 5);
        d.idle();
        assertEquals(3, events.size());
    }

    @Test
    public void listenWithStickyBatterySendsOneStatus() {
        // The sticky broadcast is sent before launch, and listening picks it up in the first and
        // only event: 1 * 100 / 3 gives 33.
        battery(1, 3, 5);
        Dart d = Dart.launch();
        d.listen(STATUS, null);
        List<Object> events = d.events.get(STATUS);
        assertEquals(1, events.size());
        assertEquals(33, ((Map<?, ?>) events.get(0)).get("battery"));
        assertEquals(true, ((Map<?, ?>) events.get(0)).get("charging"));
    }

    @Test
    public void controlsSetBrightnessAndStatusBar() {
        Dart d = Dart.launch();
        // The system brightness of 51 on the 0 to 255 scale is read back as 51 / 255 = 0.2 while
        // the window sets no value of its own.
        Settings.System.putInt(d.activity().getContentResolver(), "screen_brightness", 51);
        assertEquals(0.2, (Double) d.call(CONTROLS, "brightness", null).value, 1e-6);
        // Sets the window brightness to 0.3 and requests that the status bar be hidden.
        assertTrue(d.call(CONTROLS, "apply", Dart.parse("{\"brightness\":0.3,\"hideStatusBar\":true}")).ok());
        assertEquals(0.3, (Double) d.call(CONTROLS, "brightness", null).value, 1e-6);
        int visible = d.activity().getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, visible & WindowInsets.Type.statusBars());
        // Without brightness the window drops its own value; without hideStatusBar the bar shows again.
        assertTrue(d.call(CONTROLS, "apply", Dart.parse("{}")).ok());
        assertEquals(0.2, (Double) d.call(CONTROLS, "brightness", null).value, 1e-6);
        visible = d.activity().getWindow().getInsetsController().getRequestedVisibleTypes();
        assertTrue((visible & WindowInsets.Type.statusBars()) != 0);
        // Values outside 0 to 1 are refused with the error code "brightness".
        assertEquals("brightness", d.call(CONTROLS, "apply", Dart.parse("{\"brightness\":1.5}")).code);
    }

    @Test
    public void controlsAnswerNavigationAndInsets() {
        Dart d = Dart.launch();
        assertEquals(Dart.parse("{\"systemFloatingNavigation\":false}"),
                d.call(CONTROLS, "navigationCapabilities", null).value);
        assertTrue(d.call(CONTROLS, "navigationSettings", null).ok());
        // The navigationSettings call opens the system settings screen rather than a
        // navigation-specific one.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(d.activity()).getNextStartedActivity().getAction());
        Dart.Answer insets = d.call(CONTROLS, "windowInsets", null);
        assertTrue(insets.ok());
        // Under Robolectric the insets call succeeds but has no value to report.
        assertNull(insets.value);
        // Methods the channel does not know answer notImplemented instead of an error.
        assertEquals("notImplemented", d.call(CONTROLS, "zoom", null).kind);
    }

    @Test
    public void frameRateInfoSetAndDisplayChange() {
        Dart d = Dart.launch();
        Display.Mode mode = d.activity().getDisplay().getMode();
        int w = mode.getPhysicalWidth();
        int h = mode.getPhysicalHeight();
        // The current mode is re-declared at 120 Hz, with 60 Hz as mode 7 and 90 Hz as mode 8, all
        // at the same resolution.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(mode.getModeId(), w, h, 120f),
                new Display.Mode(7, w, h, 60f), new Display.Mode(8, w, h, 90f));
        Map<?, ?> info = (Map<?, ?>) d.call(FRAME_RATE, "info", null).value;
        assertEquals(true, info.get("controllerActive"));
        // Rates come back as doubles in ascending order, whatever the order of the supported
        // modes.
        assertEquals(Arrays.asList(60.0, 90.0, 120.0), info.get("rates"));
        assertEquals("submitted", info.get("surfaceRequestState"));
        // Before any set, the surface is requested at the current mode's 120 Hz.
        assertEquals(120.0, info.get("surfaceRequestedRate"));
        // A target of 60 selects mode 7, the supported mode whose rate matches.
        Map<?, ?> set = (Map<?, ?>) d.call(FRAME_RATE, "set", Dart.parse("{\"target\":60}")).value;
        assertEquals(60.0, set.get("target"));
        assertEquals(7, set.get("selectedModeId"));
        // The controller applies the stored target to the window and tells Dart.
        assertEquals(7, d.activity().getWindow().getAttributes().preferredDisplayModeId);
        // The harness log records a "changed" call sent back to Dart, with null arguments.
        assertTrue(d.log.contains("dart " + FRAME_RATE + " changed null"));
        info = (Map<?, ?>) d.call(FRAME_RATE, "info", null).value;
        assertEquals(7, info.get("requestedModeId"));
        assertEquals(60.0, info.get("surfaceRequestedRate"));
        d.log.clear();
        // A display configuration change alone makes the controller send another "changed" call.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w400dp-h800dp");
        d.idle();
        assertTrue(d.log.contains("dart " + FRAME_RATE + " changed null"));
    }

    @Test
    public void frameRateRefusesBadTargetsAndStopsWithTheReader() {
        Dart d = Dart.launch();
        // 47 Hz matches no supported mode, and a missing target is also refused with the code
        // "frame_rate".
        assertEquals("frame_rate", d.call(FRAME_RATE, "set", Dart.parse("{\"target\":47}")).code);
        assertEquals("frame_rate", d.call(FRAME_RATE, "set", Dart.parse("{}")).code);
        // A negative target is accepted, unlike 47.
        assertTrue(d.call(FRAME_RATE, "set", Dart.parse("{\"target\":-1}")).ok());
        // Pausing the activity stops the controller, and info then reports it as inactive.
        d.controller.pause();
        Map<?, ?> info = (Map<?, ?>) d.call(FRAME_RATE, "info", null).value;
        assertEquals(false, info.get("controllerActive"));
        assertEquals("inactive", info.get("surfaceRequestState"));
    }

    @Test
    public void networkEventsFollowTheDefaultNetwork() {
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Prepares a default network that has both INTERNET and VALIDATED capabilities, which the
        // stream reports as "online".
        shadowOf(cm).setDefaultNetworkActive(true);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        Dart d = Dart.launch();
        d.listen(NET_EVENTS, null);
        List<Object> events = d.events.get(NET_EVENTS);
        assertEquals(Arrays.asList("online"), events);
        // With INTERNET but without VALIDATED, the state becomes "checking".
        NetworkCapabilities unvalidated = ShadowNetworkCapabilities.newInstance();
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(network, unvalidated);
        d.idle();
        assertEquals("checking", last(events));
        // A blocked default network is reported as "offline", whatever its capabilities.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onBlockedStatusChanged(network, true);
        }
        d.idle();
        assertEquals("offline", last(events));
        // Unblocking returns the state to "checking" before the loss makes it "offline", so both
        // states appear in order.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onBlockedStatusChanged(network, false);
            callback.onLost(network);
        }
        d.idle();
        assertEquals(Arrays.asList("online", "checking", "offline", "checking", "offline"), events);
        // The separate status channel answers with the same last state the stream sent.
        assertEquals("offline", d.call("org.example.wenku8/network_status", "getStatus", null).value);
    }
}
