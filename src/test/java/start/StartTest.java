/*
 * Launches the app once and checks that its Flutter engine has 14 activity-aware plugins attached,
 * including the reading widget plugin. It then round-trips a value through the custom speech
 * channel, where an answer prints as "success" followed by its JSON value. A call on an
 * unregistered channel answers notImplemented.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dart.Dart;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchRegistersAllPluginsAndAnswersCalls() {
        Dart dart = Dart.launch();
        FlutterEngine engine = ((FlutterActivity) dart.activity()).getFlutterEngine();
        assertEquals(14, engine.getActivityControlSurface().list().size());
        assertTrue(engine.getPlugins().has(app.platform.ReadingWidgetPlugin.class));

        assertEquals("success true", dart.call("org.example.wenku8/custom_speech", "save", "voice-a").toString());
        // The load call returns the voice saved by the call before it.
        assertEquals("success \"voice-a\"", dart.call("org.example.wenku8/custom_speech", "load", null).toString());
        assertEquals("notImplemented", dart.call("org.example.wenku8/no_such_channel", "load", null).toString());
    }
}
