import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's speech engine under Robolectric (the console's {@code tts engine} and {@code tts voice}).
 *
 * <p>API (all static):
 * <ul>
 * <li>{@code installEngine(Context, String pkg)}: installs a text-to-speech engine service of that package
 *     (a service answering {@code android.intent.action.TTS_SERVICE}, labelled with the package name); the first
 *     installed engine also becomes the system default ({@code tts_default_synth}).</li>
 * <li>{@code addVoice(String json)}: adds a voice to the engine, e.g.
 *     {@code {"name":"zh-cn-x-a","locale":"zh-CN","quality":400,"latency":200,"networkRequired":false,
 *     "features":["f1"]}}; only {@code name} and {@code locale} are required. Its language becomes available.</li>
 * <li>{@code configure(String json)}: how the engine behaves from now on, keys optional:
 *     {@code initStatus} (0 = SUCCESS, -1 = ERROR), {@code initMs} (delay of the init callback, -1 = never),
 *     {@code synthesisMs} (device time a synthesis takes before its onDone), {@code synthesisResult}
 *     (0 = success, else the error code given to onError), {@code silent} (true: the file gets the WAVE header
 *     but no samples, as from an engine that made no audio). Defaults: 0, 0, 0, 0, false.</li>
 * <li>{@code command(Context, String what, String argument)}: the console's {@code tts engine PACKAGE},
 *     {@code tts voice JSON} and {@code tts device JSON} (= configure); answers a line to print.</li>
 * <li>{@link Engine}: the shadow that makes TextToSpeech behave as a device's. Register it where the console
 *     and the tests run: {@code @Config(shadows = SpeechDevice.Engine.class)}.</li>
 * </ul>
 * With the shadow, a TextToSpeech calls its init listener on the main looper after {@code initMs}, with
 * {@code initStatus} (ERROR when no engine is installed); setLanguage selects a voice of that language;
 * synthesizeToFile writes a WAVE file (a 44-byte header, then the text as its samples), calls onStart, then onDone (or onError) after
 * {@code synthesisMs}; stop() ends a running synthesis with onStop. Robolectric resets the voices between tests;
 * call {@link #reset()} to reset the behaviour.
 */
public final class SpeechDevice {
    public static int initStatus = TextToSpeech.SUCCESS;
    public static long initMs = 0;
    public static long synthesisMs = 0;
    public static int synthesisResult = TextToSpeech.SUCCESS;
    public static boolean silent = false;

    private SpeechDevice() {
    }

    public static void reset() {
        initStatus = TextToSpeech.SUCCESS;
        initMs = 0;
        synthesisMs = 0;
        synthesisResult = TextToSpeech.SUCCESS;
        silent = false;
    }

    public static void installEngine(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        ComponentName service = new ComponentName(pkg, pkg + ".TtsService");
        ServiceInfo info = new ServiceInfo();
        info.packageName = pkg;
        info.name = service.getClassName();
        info.nonLocalizedLabel = pkg;
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(pm).addOrUpdateService(info);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        if (Settings.Secure.getString(context.getContentResolver(), "tts_default_synth") == null) {
            Settings.Secure.putString(context.getContentResolver(), "tts_default_synth", pkg);
        }
    }

    public static void addVoice(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Locale locale = Locale.forLanguageTag(o.getString("locale"));
        Set<String> features = new HashSet<>();
        JSONArray list = o.optJSONArray("features");
        for (int i = 0; list != null && i < list.length(); i++) {
            features.add(list.getString(i));
        }
        ShadowTextToSpeech.addVoice(new Voice(o.getString("name"), locale, o.optInt("quality", Voice.QUALITY_NORMAL),
                o.optInt("latency", Voice.LATENCY_NORMAL), o.optBoolean("networkRequired", false), features));
        ShadowTextToSpeech.addLanguageAvailability(locale);
    }

    public static void configure(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        initStatus = o.optInt("initStatus", initStatus);
        initMs = o.optLong("initMs", initMs);
        synthesisMs = o.optLong("synthesisMs", synthesisMs);
        synthesisResult = o.optInt("synthesisResult", synthesisResult);
        silent = o.optBoolean("silent", silent);
    }

    public static String command(Context context, String what, String argument) {
        try {
            switch (what) {
                case "engine":
                    installEngine(context, argument.trim());
                    return "engine " + argument.trim() + " installed";
                case "voice":
                    addVoice(argument);
                    return "voice " + new JSONObject(argument).getString("name") + " added";
                case "device":
                    configure(argument);
                    return "engine initStatus=" + initStatus + " initMs=" + initMs + " synthesisMs=" + synthesisMs
                            + " synthesisResult=" + synthesisResult + " silent=" + silent;
                default:
                    return "unknown: tts " + what + " (engine PACKAGE, voice JSON, device JSON)";
            }
        } catch (Exception e) {
            return "bad tts " + what + ": " + e.getMessage();
        }
    }

    static boolean anyEngine(Context context) {
        return !context.getPackageManager()
                .queryIntentServices(new android.content.Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty();
    }

    /** Shadow of TextToSpeech that answers as an installed engine service would. */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        private final Handler main = new Handler(Looper.getMainLooper());
        private Runnable running;
        private String runningId;

        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            if (listener == null || initMs < 0) {
                return;
            }
            int status = anyEngine(context) ? initStatus : TextToSpeech.ERROR;
            main.postDelayed(() -> listener.onInit(status), initMs);
        }

        @Implementation
        @Override
        protected int setLanguage(Locale locale) {
            int rc = isLanguageAvailable(locale);
            if (rc >= 0) {
                Voice chosen = null;
                for (Voice v : getVoices()) {
                    if (v.getLocale().getLanguage().equals(locale.getLanguage())
                            && (chosen == null || v.getLocale().getCountry().equals(locale.getCountry()))) {
                        chosen = v;
                    }
                }
                setVoice(chosen != null ? chosen : new Voice(locale.toLanguageTag(), locale, Voice.QUALITY_NORMAL,
                        Voice.LATENCY_NORMAL, false, new HashSet<>()));
            }
            return super.setLanguage(locale);
        }

        @Implementation
        @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
            int rc = super.synthesizeToFile(text, params, file, utteranceId);
            if (file.exists()) {
                writeWave(file, silent ? new byte[0] : (text + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (listener == null) {
                return rc;
            }
            int result = synthesisResult;
            main.post(() -> listener.onStart(utteranceId));
            Runnable done = () -> {
                running = null;
                if (result == TextToSpeech.SUCCESS) {
                    listener.onDone(utteranceId);
                } else {
                    listener.onError(utteranceId, result);
                }
            };
            running = done;
            runningId = utteranceId;
            main.postDelayed(done, synthesisMs);
            return rc;
        }

        /** As an engine writes its output: a 44-byte WAVE header (16-bit mono PCM, 22050 Hz), then the samples (here the text). */
        private static void writeWave(File file, byte[] samples) throws IOException {
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(36 + samples.length)
                    .put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(samples.length);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write(header.array());
                out.write(samples);
            }
        }

        @Implementation
        @Override
        protected int stop() {
            Runnable done = running;
            UtteranceProgressListener listener = getUtteranceProgressListener();
            if (done != null) {
                running = null;
                main.removeCallbacks(done);
                String id = runningId;
                if (listener != null) {
                    main.post(() -> listener.onStop(id, true));
                }
            }
            return super.stop();
        }

        @Implementation
        @Override
        protected void shutdown() {
            if (running != null) {
                main.removeCallbacks(running);
                running = null;
            }
            super.shutdown();
        }
    }
}
