/*
 * Robolectric tests that drive the system speech channel the way Dart would, through the Dart
 * helper's call and send, against the SpeechDevice fake, whose Engine shadow the Config annotation
 * installs. The fake's static settings (init delay and status, synthesis delay and result,
 * silence) are reset before and after every test, and most tests first install one engine with two
 * voices through device(). A blocking call() is used where the answer comes at once, and send()
 * with idle() or advance() on the main looper clock where a test must see a request pending, timed
 * out or cancelled. The last test checks the small plugins on other channels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.platform.SystemSpeechPlugin;
import dart.Dart;
import io.flutter.embedding.android.FlutterActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** System speech (engines, voices, synthesize, cancel, settings) and the small speech plugins, over the channels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechDevice.Engine.class)
public class SpeechTest {
    /**
     * Channel that call() sends every speech method to.
     */
    static final String TTS = "org.example.wenku8/system_speech";
    /**
     * synthesizeWritesTheFile expects the fake's wave data to hold exactly this text followed by a
     * newline.
     */
    static final String TEXT = "今天天气很好。我们去公园散步吧。晚上一起读书。";
    Dart dart;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Tests change the fake's static fields, so they are reset before the activity launches
        // and again in tearDown.
        SpeechDevice.reset();
        dart = Dart.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        SpeechDevice.reset();
    }

    /**
     * Installs the package com.example.tts and adds zh-a (with quality and features) and en-a
     * (networkRequired); enginesAndVoices calls this only after its first check.
     */
    void device() throws Exception {
        SpeechDevice.installEngine(app, "com.example.tts");
        SpeechDevice.addVoice("{\"name\":\"zh-a\",\"locale\":\"zh-CN\",\"quality\":400,\"features\":[\"f\"]}");
        SpeechDevice.addVoice("{\"name\":\"en-a\",\"locale\":\"en-US\",\"networkRequired\":true}");
    }

    Dart.Answer call(String method, Object arguments) {
        return dart.call(TTS, method, arguments);
    }

    static Map<String, Object> engine(String engine) {
        return Map.of("engine", engine);
    }

    /**
     * Builds n copies of c by replacing the NUL chars of a new array, so hex('a', 3) gives "aaa";
     * used for 32-char request ids and 64-char file names.
     */
    static String hex(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    /**
     * The same name under the data dir instead of the cache dir is refused as TTS_INPUT.
     */
    String path(char c) {
        return new File(app.getCacheDir(), hex(c, 64) + ".wav.part").getPath();
    }

    /**
     * Map.of throws on null values, so every argument here must be non-null.
     */
    Map<String, Object> synth(String id, String text, String locale, String voice, String engine, String path) {
        return Map.of("requestId", id, "text", text, "locale", locale, "voice", voice, "engine", engine, "path", path);
    }

    /**
     * The id and file name both come from c, so the 'a' and 'b' requests share neither.
     */
    Map<String, Object> synth(char c) {
        return synth(hex(c, 32), TEXT, "zh-CN", "@default", "@default", path(c));
    }

    @Test
    public void enginesAndVoices() throws Exception {
        // With no engine installed the list is empty.
        assertEquals("success []", call("engines", null).toString());
        device();
        // The default entry comes first, then the installed package with its package name as both
        // id and name.
        assertEquals(Arrays.asList(Map.of("id", "@default", "name", "系统默认"), Map.of("id", "com.example.tts", "name", "com.example.tts")),
                call("engines", null).value);
        Dart.Answer voices = call("voices", engine("@default"));
        assertEquals(2, ((List<?>) voices.value).size());
        String json = voices.toString();
        // latency 300 appears although neither added voice JSON sets it.
        assertTrue(json, json.contains("\"id\":\"zh-a\"") && json.contains("\"locale\":\"zh-CN\"") && json.contains("\"quality\":400")
                && json.contains("\"features\":[\"f\"]") && json.contains("\"networkRequired\":true") && json.contains("\"latency\":300"));
    }

    @Test
    public void synthesizeWritesTheFile() throws Exception {
        device();
        assertEquals(path('a'), call("synthesize", synth('a')).value);
        byte[] wave = Files.readAllBytes(new File(path('a')).toPath());
        // Compares the "RIFF" tag and everything after the 44-byte WAV header; bytes 4 to 43 are
        // not checked.
        assertEquals("RIFF" + TEXT + "\n", new String(wave, 0, 4, StandardCharsets.UTF_8) + new String(wave, 44, wave.length - 44, StandardCharsets.UTF_8));
        // A request naming the installed engine, its en-US voice and another id and path succeeds
        // as well.
        assertEquals(path('b'), call("synthesize", synth(hex('b', 32), TEXT, "en-US", "en-a", "com.example.tts", path('b'))).value);
    }

    @Test
    public void busyThenCancel() throws Exception {
        device();
        // Holds each synthesis for 5 s of looper time, so the first request is still running when
        // the next ones arrive.
        SpeechDevice.synthesisMs = 5_000;
        Dart.Answer first = dart.send(TTS, "synthesize", synth('a'));
        dart.idle();
        assertEquals("no answer", first.kind);
        // Only one synthesis runs at a time; a second is refused while the first is pending.
        assertEquals("TTS_BUSY", call("synthesize", synth('b')).code);
        // Cancel names the first request by id, answers at once, and the pending call gets
        // TTS_CANCELLED.
        assertEquals("success null", call("cancel", Map.of("requestId", hex('a', 32))).toString());
        assertEquals("TTS_CANCELLED", first.code);
        // Past the 5 s the fake finishes, yet the cancelled answer stays an error.
        dart.advance(6_000);
        assertEquals("error", first.kind);
        SpeechDevice.synthesisMs = 0;
        // The cancelled request no longer blocks a new one.
        assertTrue(call("synthesize", synth('b')).ok());
    }

    @Test
    public void inputAndEngineErrors() throws Exception {
        device();
        String id = hex('a', 32);
        // Each input rule is broken once: an id with an uppercase first char, blank text, a path
        // in the data dir rather than the cache dir, and zh_CN instead of zh-CN all give
        // TTS_INPUT.
        assertEquals("TTS_INPUT", call("synthesize", synth("A" + id.substring(1), TEXT, "zh-CN", "@default", "@default", path('a'))).code);
        assertEquals("TTS_INPUT", call("synthesize", synth(id, " ", "zh-CN", "@default", "@default", path('a'))).code);
        assertEquals("TTS_INPUT", call("synthesize", synth(id, TEXT, "zh-CN", "@default", "@default", new File(app.getDataDir(), hex('a', 64) + ".wav.part").getPath())).code);
        assertEquals("TTS_INPUT", call("synthesize", synth(id, TEXT, "zh_CN", "@default", "@default", path('a'))).code);
        // An unknown voice and a locale no voice has (fr-FR) give TTS_LANGUAGE_UNAVAILABLE rather
        // than TTS_INPUT.
        assertEquals("TTS_LANGUAGE_UNAVAILABLE", call("synthesize", synth(id, TEXT, "zh-CN", "nobody", "@default", path('a'))).code);
        assertEquals("TTS_LANGUAGE_UNAVAILABLE", call("synthesize", synth(id, TEXT, "fr-FR", "@default", "@default", path('a'))).code);
        // An engine that is not installed, or an id with a space, gives TTS_ENGINE for synthesize
        // and voices alike.
        assertEquals("TTS_ENGINE", call("synthesize", synth(id, TEXT, "zh-CN", "@default", "com.missing", path('a'))).code);
        assertEquals("TTS_ENGINE", call("voices", engine("bad engine")).code);
        // The plugin gives a null reply to a method it doesn't handle, which the helper reports as
        // notImplemented.
        assertEquals("notImplemented", call("speak", null).toString());
    }

    @Test
    public void settingsStartsTheSpeechSettings() {
        assertEquals("success null", call("settings", null).toString());
        // The settings call starts an activity with the system's speech settings action.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void engineStartTimeoutAndLateInit() throws Exception {
        device();
        // Delays the fake engine's init by 20 s of looper time.
        SpeechDevice.initMs = 20_000;
        Dart.Answer voices = dart.send(TTS, "voices", engine("@default"));
        dart.idle();
        assertEquals("no answer", voices.kind);
        // After 15 s the start has timed out and the call gets TTS_ENGINE.
        dart.advance(15_000);
        assertEquals("TTS_ENGINE", voices.code);
        dart.advance(10_000); // the late init of the dropped engine changes nothing
        // A start without delay then answers, so the timed-out start leaves nothing that blocks a
        // later call.
        SpeechDevice.initMs = 0;
        assertTrue(call("voices", engine("@default")).ok());
    }

    @Test
    public void initFailure() throws Exception {
        device();
        // A negative init status makes the engine start fail, for voices and synthesize alike.
        SpeechDevice.initStatus = -1;
        assertEquals("error TTS_ENGINE 系统语音引擎初始化失败", call("voices", engine("@default")).toString());
        assertEquals("TTS_ENGINE", call("synthesize", synth('a')).code);
        // With status 0 the next synthesis succeeds, so the earlier failure does not stick.
        SpeechDevice.initStatus = 0;
        assertTrue(call("synthesize", synth('a')).ok());
    }

    @Test
    public void synthesisTimeoutIgnoresTheLateAnswer() throws Exception {
        device();
        // Synthesis takes 40 s; at 30 s the call has already timed out with TTS_TIMEOUT.
        SpeechDevice.synthesisMs = 40_000;
        Dart.Answer slow = dart.send(TTS, "synthesize", synth('a'));
        dart.advance(30_000);
        assertEquals("TTS_TIMEOUT", slow.code);
        // At 45 s the fake has finished, but the answer stays the timeout error.
        dart.advance(15_000);
        assertEquals("error", slow.kind);
        SpeechDevice.synthesisMs = 0;
        // The timed-out request doesn't keep the plugin busy.
        assertTrue(call("synthesize", synth('b')).ok());
    }

    @Test
    public void engineErrorAndShortOutput() throws Exception {
        device();
        // A negative synthesis result is reported as TTS_CONTENT with the number in the message.
        SpeechDevice.synthesisResult = -3;
        assertEquals("error TTS_CONTENT 系统语音合成失败（-3）", call("synthesize", synth('a')).toString());
        SpeechDevice.synthesisResult = 0;
        // The fake writes no audio; for the short text this gives TTS_CONTENT and the partial file
        // is removed.
        SpeechDevice.silent = true;
        assertEquals("TTS_CONTENT", call("synthesize", synth(hex('a', 32), "短句。", "zh-CN", "@default", "@default", path('a'))).code);
        assertFalse(new File(path('a')).exists());
    }

    @Test
    public void staleVoiceListIsCancelled() throws Exception {
        device();
        // A second installed engine; the first list, for com.example.tts, is fetched normally.
        SpeechDevice.installEngine(app, "com.other.tts");
        assertTrue(call("voices", engine("com.example.tts")).ok());
        // Reaches the plugin instance on the activity's engine to use its executor.
        SystemSpeechPlugin plugin = (SystemSpeechPlugin) ((FlutterActivity) dart.activity()).getFlutterEngine().getPlugins().get(SystemSpeechPlugin.class);
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the executor until the gate opens, so both voice requests below queue behind this
        // task.
        plugin.executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The list for the old engine is built after the switch to another engine began.
        Dart.Answer stale = dart.send(TTS, "voices", engine("com.example.tts"));
        dart.idle();
        // The request for com.other.tts is sent while the stale one is still queued.
        Dart.Answer fresh = dart.send(TTS, "voices", engine("com.other.tts"));
        dart.idle();
        // Opens the gate; idle() alone may not wait long enough for the background work, so it is
        // repeated up to 100 times until fresh answers.
        gate.countDown();
        for (int i = 0; i < 100 && fresh.kind.equals("no answer"); i++) {
            dart.idle();
        }
        // The stale list answers TTS_CANCELLED while the list for the new engine succeeds.
        assertEquals("TTS_CANCELLED", stale.code);
        assertTrue(fresh.toString(), fresh.ok());
    }

    @Test
    public void smallPlugins() {
        String p = "org.example.wenku8/";
        // custom_speech: clear answers true, load then gives null, and save with a bare number
        // gives BAD_ARGS.
        assertEquals("success true", dart.call(p + "custom_speech", "clear", null).toString());
        assertEquals("success null", dart.call(p + "custom_speech", "load", null).toString());
        assertEquals("BAD_ARGS", dart.call(p + "custom_speech", "save", 42).code);
        // Saving true is read back as enabled, while available stays false.
        assertEquals("success true", dart.call(p + "lan_reading_config", "save", true).toString());
        assertEquals(Map.of("enabled", true, "available", false), dart.call(p + "lan_reading_config", "load", null).value);
        assertEquals("UNAVAILABLE", dart.call(p + "lan_reading_config", "other", null).code);
        // LAN discovery refuses start with UNAVAILABLE.
        assertEquals("UNAVAILABLE", dart.call(p + "lan_discovery", "start", null).code);
        // The listening enhancement channel has another prefix; set true is read back by get, and
        // an unknown method gives UNSUPPORTED.
        String le = "com.example.reader/listening_enhancement";
        assertEquals("success true", dart.call(le, "set", true).toString());
        assertEquals("success true", dart.call(le, "get", null).toString());
        assertEquals("success null", dart.call(le, "apply", null).toString());
        assertEquals("UNSUPPORTED", dart.call(le, "other", null).code);
    }
}
