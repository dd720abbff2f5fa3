/*
 * Replays a script of commands against the app under Robolectric, acting as both the device and
 * the Dart side. run reads the file named by the calls property and installs the device parts.
 * Unless the script begins with launch, it starts the default activity before the first command.
 * It passes each line through substitute to command, then calls flush. flush waits up to two
 * seconds for calls still pending in late, then prints late answers, started activities, new Dart
 * log entries and a move of the task to the back. Answers kept in kept feed the ${NAME...}
 * placeholders of later lines, and intents are written as JSON and built by intent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import dart.Dart;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start's console: plays the host (the device and the Dart side) for the app under Robolectric.
 * Run: mvn -q test -Dtest=Console -Dcalls=FILE ; FILE holds one command a line (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechDevice.Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {
    /**
     * One Dart instance drives the activity for the whole script; launch, command and flush all go
     * through it.
     */
    private final Dart dart = new Dart();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of dart.log entries already printed, so flush prints each entry once.
     */
    private int printed;
    /**
     * Task-moved-back state at the previous flush, so "task moved back" prints only when it turns
     * from false to true.
     */
    private boolean movedBack;
    /** Answers kept for later lines: "last" (the latest success) and the names given to `keep`. */
    private final Map<String, Object> kept = new java.util.HashMap<>();
    /** Calls still waiting for their answer, with the channel and method they went to. */
    private final Map<Dart.Answer, String> late = new java.util.LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        // A missing or empty value, or one still starting with "${", counts as unset: the test
        // prints usage and passes without running anything.
        if (calls == null || calls.isEmpty() || calls.startsWith("${")) {
            System.out.println("usage: mvn -q test -Dtest=Console -Dcalls=FILE");
            return;
        }
        // Providers, network and display modes must be in place before any activity starts.
        Devices.install(app);
        List<String> lines = Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8);
        boolean launched = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A script need not start with launch: the first other command launches MainActivity
            // with a MAIN intent, and a launch line at the top suppresses this.
            if (!launched && !line.startsWith("launch")) {
                launch(null);
                launched = true;
            }
            System.out.println("> " + line);
            try {
                // ${data} is replaced first, then ${NAME...} placeholders; the returned flag
                // records a launch so the implicit one never follows.
                launched |= command(substitute(line.replace("${data}", app.getDataDir().getAbsolutePath())));
            } catch (Exception | AssertionError e) {
                System.out.println("failed " + e);
            }
            flush();
        }
    }

    private boolean command(String line) throws Exception {
        // At most four words, the fourth keeping the rest of the line with its spaces, so "call ch
        // m {"a": 1}" gives [call, ch, m, {"a": 1}]; rest is everything after the command word.
        String[] w = line.split("\\s+", 4);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            case "launch":
                launch(rest.isEmpty() ? null : rest);
                return true;
            case "call":
                // The optional argument is parsed, and any "@file:PATH" string inside it is
                // replaced by that host file's bytes.
                Dart.Answer answer = dart.call(w[1], w[2], w.length > 3 ? hostBytes(Dart.parse(w[3])) : null);
                System.out.println(answer);
                if (answer.ok()) {
                    kept.put("last", answer.value);
                }
                // A pending call is kept with its "CHANNEL METHOD" label so flush can wait for it
                // and print it once it has an answer.
                if (answer.kind.equals("no answer")) {
                    late.put(answer, w[1] + " " + w[2]);
                }
                break;
            case "listen":
                // The argument is re-split into three parts so a JSON argument keeps its spaces.
                System.out.println(dart.listen(w[1], w.length > 2 ? Dart.parse(line.split("\\s+", 3)[2]) : null));
                break;
            case "cancel":
                System.out.println(dart.cancel(w[1]));
                break;
            case "keep":
                // keep NAME stores the latest successful answer under NAME, or null if no call has
                // succeeded yet.
                kept.put(w[1], kept.get("last"));
                break;
            case "answer":
                // Stores a reply under the key "CHANNEL METHOD" for later use by the Dart side.
                dart.answers.put(w[1] + " " + w[2], Dart.parse(w[3]));
                break;
            case "intent":
                dart.controller.newIntent(intent(rest));
                dart.idle();
                break;
            case "result": {
                // result CODE ok|other [JSON]: any word other than ok gives RESULT_CANCELED, and
                // the optional fourth part becomes the result intent.
                Intent data = w.length > 3 ? intent(line.split("\\s+", 4)[3]) : null;
                shadowOf(dart.activity()).callOnActivityResult(Integer.parseInt(w[1]),
                        w[2].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                dart.idle();
                break;
            }
            case "permission": {
                ShadowActivity.PermissionsRequest request = shadowOf(dart.activity()).getLastRequestedPermission();
                // With no recorded request, the answer carries empty permission and result arrays.
                String[] permissions = request == null ? new String[0] : request.requestedPermissions;
                boolean granted = w[2].equals("granted");
                if (granted) {
                    shadowOf(app).grantPermissions(permissions);
                }
                int[] results = new int[permissions.length];
                // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, applied
                // to every requested permission alike.
                java.util.Arrays.fill(results, granted ? 0 : -1);
                // As the system answers: the activity's open request ends, then the listeners hear the result.
                org.robolectric.util.ReflectionHelpers.setField(dart.activity(), "mHasCurrentPermissionsRequest", false);
                dart.activity().onRequestPermissionsResult(Integer.parseInt(w[1]), permissions, results);
                dart.idle();
                break;
            }
            case "file": {
                String[] p = line.split("\\s+", 3);
                File file = new File(app.getDataDir(), p[1]);
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(content(p.length > 2 ? p[2] : ""));
                }
                System.out.println(file.getAbsolutePath() + " " + Uri.fromFile(file));
                break;
            }
            case "doc": {
                String[] p = line.split("\\s+", 3);
                // doc NAME [TEXT|@HOSTFILE]: puts the content into the documents provider and
                // prints its URI and tree URI.
                System.out.println(Devices.document(app, p[1], content(p.length > 2 ? p[2] : "")));
                break;
            }
            case "tts":
                // tts needs both a subcommand and an argument; a line of only two words throws and
                // is reported as failed.
                System.out.println(Devices.speech(app, w[1], line.split("\\s+", 3)[2]));
                break;
            case "widget":
                widget(w);
                break;
            case "broadcast": {
                Intent broadcast = intent(rest);
                // Sticky, so receivers registered later still get the latest battery intent.
                if (Intent.ACTION_BATTERY_CHANGED.equals(broadcast.getAction())) {
                    app.sendStickyBroadcast(broadcast); // as the device sends it
                } else {
                    app.sendBroadcast(broadcast);
                }
                dart.idle();
                break;
            }
            case "network":
                System.out.println(Devices.network(app, w[1]));
                dart.idle();
                break;
            case "display":
                Devices.display(app, w[1]);
                dart.idle();
                break;
            case "wait":
                // wait MS moves time forward by that many milliseconds.
                dart.advance(Long.parseLong(w[1]));
                break;
            default:
                System.out.println("unknown command " + w[0]);
        }
        // Only launch returns true; every other command, known or not, returns false.
        return false;
    }

    private void launch(String intentJson) {
        // The "activity" key of the JSON picks the class; without it MainActivity starts.
        Intent intent = intentJson == null ? new Intent(Intent.ACTION_MAIN) : intent(intentJson);
        Class<? extends Activity> activity = org.mewx.wenku8_flutter.MainActivity.class;
        if (intent.getComponent() != null) {
            try {
                activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // An unknown class name reaches run's handler and prints as failed.
                throw new IllegalArgumentException(e);
            }
        }
        dart.start(activity, intent);
        // For a Flutter activity, prints how many plugins the engine's activity control surface
        // holds, with their simple names.
        if (dart.activity() instanceof FlutterActivity) {
            FlutterEngine engine = ((FlutterActivity) dart.activity()).getFlutterEngine();
            StringBuilder names = new StringBuilder();
            for (FlutterPlugin plugin : engine.getActivityControlSurface().list()) {
                names.append(names.length() == 0 ? "" : ", ").append(plugin.getClass().getSimpleName());
            }
            System.out.println("plugins (" + engine.getActivityControlSurface().list().size() + "): " + names);
        }
    }

    private void widget(String[] w) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (w[1].equals("add")) {
            // A name without a dot is taken from app.platform, so "widget add Foo" loads
            // app.platform.Foo.
            String name = w[2].contains(".") ? w[2] : "app.platform." + w[2];
            Class<? extends AppWidgetProvider> provider = Class.forName(name).asSubclass(AppWidgetProvider.class);
            // The widget's view comes from the initialLayout named in the provider's manifest
            // metadata.
            int id = shadowOf(manager).createWidget(provider, Devices.widgetLayout(app, provider));
            // The host knows each widget's provider (bindCard checks it): bind the id to it, then the provider redraws.
            android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
            info.provider = new android.content.ComponentName(app, provider);
            shadowOf(manager).addBoundWidget(id, info);
            // A fresh provider instance gets onUpdate for just this one id.
            provider.getDeclaredConstructor().newInstance().onUpdate(app, manager, new int[] {id});
            dart.idle();
            System.out.println("widget " + id);
            return;
        }
        // Any subcommand other than add prints the view tree of widget id w[2]; a fourth word
        // names a PNG file to render into.
        View view = shadowOf(manager).getViewFor(Integer.parseInt(w[2]));
        System.out.print(describe(view, ""));
        if (w.length > 3) {
            // Laid out as a host might: exactly 720 px wide and at most 360 px high.
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // At least 1×1, because a bitmap cannot have a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(w[3])) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + w[3]);
        }
    }

    private String describe(View view, String indent) {
        // Views without a positive id print "-".
        String id = view.getId() > 0 ? safeName(view.getId()) : "-";
        StringBuilder out = new StringBuilder(indent + view.getClass().getSimpleName() + " " + id
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " gone" : " invisible"));
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return out.toString();
    }

    private String safeName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // An id with no resource entry prints in hex, so 255 prints "0xff".
            return "0x" + Integer.toHexString(id);
        }
    }

    /** Prints what the app did since the last command: started activities and the Dart side's log. */
    private void flush() {
        // Waits at most two seconds of wall time, idling the app while any pending call is still
        // unanswered.
        long deadline = System.currentTimeMillis() + 2_000;
        while (late.keySet().stream().anyMatch(a -> a.kind.equals("no answer")) && System.currentTimeMillis() < deadline) {
            dart.idle();
        }
        // Answered calls leave late, are printed with their label, and a successful one becomes
        // the new "last".
        late.entrySet().removeIf(e -> {
            if (e.getKey().kind.equals("no answer")) {
                return false;
            }
            System.out.println("late answer " + e.getValue() + ": " + e.getKey());
            if (e.getKey().ok()) {
                kept.put("last", e.getKey().value);
            }
            return true;
        });
        // Requests for result are matched to started intents by the intent object itself, so the
        // request code is shown next to that same intent.
        Map<Intent, Integer> forResult = new java.util.IdentityHashMap<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(dart.activity()).getNextStartedActivityForResult()) != null) {
            forResult.put(next.intent, next.requestCode);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Integer code = forResult.get(started);
            // Only a request code of zero or more is shown, as " for CODE".
            System.out.println("started " + describe(started) + (code != null && code >= 0 ? " for " + code : ""));
        }
        while (printed < dart.log.size()) {
            System.out.println(dart.log.get(printed++));
        }
        if (shadowOf(dart.activity()).isTaskMovedToBack() && !movedBack) {
            System.out.println("task moved back");
        }
        movedBack = shadowOf(dart.activity()).isTaskMovedToBack();
    }

    private static String describe(Intent intent) {
        // Action, type and extras always print, even as "null"; data prints only when set.
        return intent.getAction() + " " + intent.getType() + " " + extras(intent.getExtras())
                + (intent.getData() == null ? "" : " data=" + intent.getData());
    }

    private static String extras(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder out = new StringBuilder("{");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // A length of 1 means only "{" is present, so no separator comes before the first
            // entry.
            out.append(out.length() == 1 ? "" : ", ").append(key).append('=')
                    .append(value instanceof Intent ? "(" + describe((Intent) value) + ")"
                    : value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value));
        }
        return out.append('}').toString();
    }

    /** ${NAME} and ${NAME.KEY.INDEX...}: a kept answer, or a part of it, as JSON. */
    private String substitute(String line) {
        // Group 1 is the kept name and group 2 the dotted path; "${last.items.0.id}" gives name
        // "last" and path ".items.0.id".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{(\\w+)((?:\\.[\\w-]+)*)}").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Object value = kept.get(m.group(1));
            for (String key : m.group(2).isEmpty() ? new String[0] : m.group(2).substring(1).split("\\.")) {
                // Each segment indexes a List or looks up a Map key, so with last =
                // {"items":[{"id":"a"}]} the path items.0.id reaches "a".
                value = value instanceof List ? ((List<?>) value).get(Integer.parseInt(key)) : ((Map<?, ?>) value).get(key);
            }
            // quoteReplacement keeps any $ or \ in the JSON from being read as group references.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(Dart.json(value)));
        }
        return m.appendTail(out).toString();
    }

    /** Arguments with each string "@file:HOSTFILE" replaced by that file's bytes. */
    @SuppressWarnings("unchecked")
    private static Object hostBytes(Object value) throws Exception {
        // "@file:/tmp/x" becomes content("@/tmp/x"), which is the bytes of /tmp/x.
        if (value instanceof String && ((String) value).startsWith("@file:")) {
            return content("@" + ((String) value).substring("@file:".length()));
        } else if (value instanceof Map) {
            // Maps and lists are changed in place, so the parsed structure must be mutable.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                e.setValue(hostBytes(e.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, hostBytes(list.get(i)));
            }
        }
        return value;
    }

    private static byte[] content(String text) throws Exception {
        // "@PATH" reads a host file; any other text becomes its UTF-8 bytes, so an empty text
        // gives zero bytes.
        return text.startsWith("@") ? Files.readAllBytes(Paths.get(text.substring(1))) : text.getBytes(StandardCharsets.UTF_8);
    }

    /** An intent from its JSON form: {"action","data","type","extras":{},"flags":N,"clip":[uris],"activity":class}. */
    @SuppressWarnings("unchecked")
    static Intent intent(String json) {
        Map<String, Object> spec = (Map<String, Object>) Dart.parse(json);
        Intent intent = new Intent((String) spec.get("action"));
        Context context = RuntimeEnvironment.getApplication();
        // Data and type may each be absent, and setDataAndType is called with whatever is present.
        Uri data = spec.get("data") == null ? null : Uri.parse((String) spec.get("data"));
        intent.setDataAndType(data, (String) spec.get("type"));
        if (spec.get("activity") != null) {
            intent.setClassName(context, (String) spec.get("activity"));
        }
        if (spec.get("flags") != null) {
            intent.setFlags(((Number) spec.get("flags")).intValue());
        }
        Map<String, Object> extras = (Map<String, Object>) spec.get("extras");
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                Object v = e.getValue();
                // Integers, longs, doubles and booleans keep their types, a list becomes an int[]
                // of its numbers, null stays null and anything else is stored as a string.
                if (v instanceof Integer) intent.putExtra(e.getKey(), (int) (Integer) v);
                else if (v instanceof Long) intent.putExtra(e.getKey(), (long) (Long) v);
                else if (v instanceof Double) intent.putExtra(e.getKey(), (double) (Double) v);
                else if (v instanceof Boolean) intent.putExtra(e.getKey(), (boolean) (Boolean) v);
                else if (v instanceof List) intent.putExtra(e.getKey(), ((List<?>) v).stream().mapToInt(x -> ((Number) x).intValue()).toArray());
                else intent.putExtra(e.getKey(), v == null ? null : String.valueOf(v));
            }
        }
        List<Object> clip = (List<Object>) spec.get("clip");
        if (clip != null && !clip.isEmpty()) {
            // The first URI starts the clip with an empty label, and each further URI is added as
            // another item.
            ClipData clipData = ClipData.newRawUri("", Uri.parse((String) clip.get(0)));
            for (int i = 1; i < clip.size(); i++) {
                clipData.addItem(new ClipData.Item(Uri.parse((String) clip.get(i))));
            }
            intent.setClipData(clipData);
        }
        return intent;
    }
}
