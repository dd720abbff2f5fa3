package dart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mewx.wenku8_flutter.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Dart side of the app under Robolectric, for the tests and the console: launches an activity, sends method calls
 * and stream requests over the engine's messenger as Dart would, answers the app's own calls, and records what the app
 * sends (each line also goes to {@link #log}).
 */
public final class Dart {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    public ActivityController<? extends Activity> controller;
    public final List<String> log = new ArrayList<>();
    /** What the app's calls to Dart get back, by "CHANNEL METHOD"; missing ones get null. */
    public final Map<String, Object> answers = new HashMap<>();
    /** Calls the app made to Dart, as {channel, method, arguments}. */
    public final List<Object[]> invocations = new ArrayList<>();
    /** Events received, by channel. */
    public final Map<String, List<Object>> events = new HashMap<>();

    /** Launches MainActivity with a MAIN intent. */
    public static Dart launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static Dart launch(Intent intent) {
        Dart dart = new Dart();
        dart.start(MainActivity.class, intent);
        return dart;
    }

    public void start(Class<? extends Activity> activityClass, Intent intent) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // FileProvider keeps the roots it read in a static cache; each test's app has other folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // Shown in front, as a launched activity is: its window has the focus.
        controller = Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true);
        if (activity() instanceof FlutterActivity) {
            messenger().setDartSide(this::onMessage);
        }
        idle();
    }

    public Activity activity() {
        return controller.get();
    }

    public DartExecutor messenger() {
        return ((FlutterActivity) activity()).getFlutterEngine().getDartExecutor();
    }

    /** The answer of one method call. */
    public static final class Answer {
        public volatile String kind = "no answer";
        public volatile Object value;
        public String code;
        public String message;

        public boolean ok() {
            return kind.equals("success");
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success": return "success " + json(value);
                case "error": return "error " + code + " " + message;
                default: return kind;
            }
        }
    }

    /** Calls METHOD on CHANNEL and waits (main looper and background threads) until it is answered. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = send(channel, method, arguments);
        long deadline = System.currentTimeMillis() + 10_000;
        while (answer.kind.equals("no answer") && System.currentTimeMillis() < deadline) {
            idle();
        }
        idle();
        return answer;
    }

    /** Calls METHOD on CHANNEL without waiting: the answer fills in when it comes (after a picker's result, say). */
    public Answer send(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        messenger().dispatchMessageFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            if (reply == null) {
                answer.kind = "notImplemented";
                return;
            }
            try {
                answer.value = CODEC.decodeEnvelope(reply);
                answer.kind = "success";
            } catch (FlutterException e) {
                answer.code = e.code;
                answer.message = e.getMessage();
                answer.kind = "error";
            }
        });
        return answer;
    }

    /** A map of call arguments from keys and values. */
    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Listens to an event channel (as Dart's receiveBroadcastStream does). */
    public Answer listen(String channel, Object arguments) {
        events.computeIfAbsent(channel, k -> new ArrayList<>());
        return call(channel, "listen", arguments);
    }

    public Answer cancel(String channel) {
        Answer answer = call(channel, "cancel", null);
        events.remove(channel);
        return answer;
    }

    private void onMessage(String channel, ByteBuffer message, io.flutter.plugin.common.BinaryMessenger.BinaryReply reply) {
        if (events.containsKey(channel)) {
            Object event;
            try {
                event = message == null ? "end of stream" : CODEC.decodeEnvelope(message);
            } catch (FlutterException e) {
                event = "error " + e.code + " " + e.getMessage();
            }
            events.get(channel).add(event);
            log.add("event " + channel + " " + json(event));
            reply.reply(null);
            return;
        }
        MethodCall call = CODEC.decodeMethodCall(message);
        invocations.add(new Object[] {channel, call.method, call.arguments});
        log.add("dart " + channel + " " + call.method + " " + json(call.arguments));
        reply.reply(CODEC.encodeSuccessEnvelope(answers.get(channel + " " + call.method)));
    }

    /** Runs what is due on the main looper, and lets background threads finish their posts. */
    public void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper's clock. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A JSON text as channel values: objects become Maps, arrays Lists, whole numbers Integer or Long. */
    public static Object parse(String json) {
        try {
            return unwrap(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + json, e);
        }
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(unwrap(((JSONArray) value).get(i)));
            }
            return list;
        } else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value;
    }

    /** A channel value as JSON text (byte arrays as number lists). */
    public static String json(Object value) {
        Object wrapped = value instanceof String ? JSONObject.quote((String) value) : JSONObject.wrap(value);
        return wrapped == null ? String.valueOf(value) : wrapped.toString().replace("\\/", "/");
    }
}
