/*
 * Serves a Flutter method channel that lists installed text-to-speech engines, opens the system
 * speech settings, answers voice queries and writes synthesized speech into a cache file. Voice
 * and synthesis calls go through ensureEngine, which reuses the live TextToSpeech or starts a new
 * one and queues callbacks until failPendingCallbacks drains them. Only one synthesis runs at a
 * time: currentRequestId, currentResult and currentRequest mark it, a 30-second timeout guards it,
 * and finishSynthesis answers it from the output file. Engine tasks from releaseEngine and
 * cancelSynthesis run on one background thread, and timeouts are posted to the main-thread
 * handler.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import app.tasks.DelayedRunnable;
import R.TaskRunner;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class SystemSpeechPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The handler is bound to the main looper, so the posted timeouts run on the main thread.
     */
    public final Handler handler;
    /**
     * This is a single-thread executor, so engine tasks run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor;
    /**
     * Holds the callbacks queued by ensureEngine while an engine starts. failPendingCallbacks
     * invokes each one with the engine and a message, then empties the list.
     */
    public final ArrayList pendingCallbacks;
    public Context context;
    public MethodChannel channel;
    public TextToSpeech tts;
    public String engineName;
    /**
     * synthesize refuses new work while either currentRequestId or currentRequest is non-null.
     * SynthesisResultGuard clears the id when the call is answered, and finishSynthesis clears the
     * Job.
     */
    public String currentRequestId;
    public SynthesisResultGuard currentResult;
    public Job currentRequest;
    /**
     * engineTimeout guards engine start (15 s) and synthesisTimeout guards a request (30 s). Each
     * is removed from the handler when its wait ends early.
     */
    public DelayedRunnable engineTimeout;
    public TaskRunner synthesisTimeout;
    /**
     * switchingEngine is true from the creation of a new TextToSpeech until failPendingCallbacks
     * runs. While it is true, calls for the same engine are queued and calls for another engine
     * are refused.
     */
    public boolean switchingEngine;
    public volatile boolean detached;
    /**
     * Detach and cancel increment these counters, so a number captured earlier by a listener or
     * callback no longer equals the current value.
     */
    public volatile int engineGeneration;
    public volatile int requestGeneration;

    public SystemSpeechPlugin() {
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor(new SpeechThreadFactory());
        this.pendingCallbacks = new ArrayList();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        Context context = flutterPluginBinding.getApplicationContext();
        this.context = context;
        MethodChannel methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "org.example.wenku8/system_speech");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // The flag is set first so that any ensureEngine call made during teardown fails with
        // TTS_ENGINE instead of starting a new engine.
        this.detached = true;
        ++this.engineGeneration;
        ++this.requestGeneration;
        // An unanswered synthesize caller gets TTS_CANCELLED; the guard also clears
        // currentRequestId and the synthesis timeout.
        SynthesisResultGuard synthesisResultGuard = this.currentResult;
        if (synthesisResultGuard != null) {
            synthesisResultGuard.error("TTS_CANCELLED", "合成已取消", null);
        }
        this.cancelSynthesis("语音引擎已关闭");
        this.failPendingCallbacks(null, "语音引擎已关闭");
        // releaseEngine queues its task before shutdown. ExecutorService.shutdown still runs tasks
        // already submitted but rejects new ones.
        this.releaseEngine();
        this.tts = null;
        this.executor.shutdown();
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String string = methodCall.method;
        if (string != null) {
            // The switch uses the method name's hash code. Each case re-checks the name with
            // equals because different strings can share a hash, and a mismatch falls through to
            // notImplemented.
            switch (string.hashCode()) {
                case -1603842447: {
                    if (!string.equals("engines")) break;
                    PackageManager packageManager = this.context.getPackageManager();
                    Intent intent = new Intent("android.intent.action.TTS_SERVICE");
                    // Every installed service that answers the TTS_SERVICE intent is a candidate
                    // engine.
                    List<ResolveInfo> services = packageManager.queryIntentServices(intent, 0);
                    ArrayList<ResolveInfo> supported = new ArrayList<>();
                    for (ResolveInfo resolveInfo : services) {
                        // Only TTS services whose package LocaleUtils.isVoiceId accepts are listed.
                        if (LocaleUtils.isVoiceId(resolveInfo.serviceInfo.packageName)) {
                            supported.add(resolveInfo);
                        }
                    }
                    ArrayList<Map<String, String>> entries = new ArrayList<>(supported.size());
                    for (ResolveInfo resolveInfo : supported) {
                        Map<String, String> entry = new LinkedHashMap<>();
                        entry.put("id", resolveInfo.serviceInfo.packageName);
                        entry.put("name", resolveInfo.loadLabel(this.context.getPackageManager()).toString());
                        entries.add(entry);
                    }
                    // one entry per engine package
                    HashSet<String> seen = new HashSet<>();
                    ArrayList<Map<String, String>> unique = new ArrayList<>();
                    for (Map<String, String> entry : entries) {
                        // HashSet.add returns false for an id already seen, so only the first
                        // entry per package is kept; for example, ids [a, b, a] become [a, b].
                        if (seen.add(entry.get("id"))) {
                            unique.add(entry);
                        }
                    }
                    ArrayList<Map<String, String>> engines = unique;
                    // The @default entry is added in front only when some engine remains, so
                    // unique [a, b] gives [@default, a, b]. With no engines the reply is an empty
                    // list.
                    if (!unique.isEmpty()) {
                        Map<String, String> defaultEntry = new LinkedHashMap<>();
                        defaultEntry.put("id", "@default");
                        defaultEntry.put("name", "系统默认");
                        engines = new ArrayList<>();
                        engines.add(defaultEntry);
                        engines.addAll(unique);
                    }
                    result.success(engines);
                    return;
                }
                case -1367724422: {
                    if (!string.equals("cancel")) break;
                    // Only the request currently running is cancelled. An unknown or stale id is
                    // ignored, but the call is still answered with success.
                    String requestId = (String) methodCall.argument("requestId");
                    if (requestId != null && Objects.equals(this.currentRequestId, requestId)) {
                        ++this.requestGeneration;
                        SynthesisResultGuard synthesisResultGuard = this.currentResult;
                        if (synthesisResultGuard != null) {
                            synthesisResultGuard.error("TTS_CANCELLED", "合成已取消", null);
                        }
                        this.cancelSynthesis("合成已取消");
                        // If the engine for this request is still starting, the start is
                        // abandoned. The generation bump makes the number held by its InitListener
                        // stale, the half-built engine is released, and every queued callback is
                        // failed.
                        if (this.switchingEngine) {
                            ++this.engineGeneration;
                            this.releaseEngine();
                            this.tts = null;
                            this.engineName = null;
                            this.failPendingCallbacks(null, "合成已取消");
                        }
                    }
                    result.success(null);
                    return;
                }
                case 1434631203: {
                    if (!string.equals("settings")) break;
                    try {
                        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an
                        // activity from the application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Context context = this.context;
                        context.startActivity(intent);
                        result.success(null);
                        return;
                    }
                    catch (Exception exception) {
                        // Any failure to open the settings screen, such as no activity handling
                        // the action, is reported as TTS_SETTINGS.
                        result.error("TTS_SETTINGS", "请在手机设置搜索文字转语音，安装相应语言数据后重新检测", null);
                        return;
                    }
                }
                case -810990207: {
                    if (!string.equals("voices")) break;
                    // PageLauncher builds the reply once ensureEngine supplies a ready engine;
                    // engine errors go straight to result.
                    this.ensureEngine((String) methodCall.argument("engine"), result, new PageLauncher(this, result, 2));
                    return;
                }
                case 598183978: {
                    if (!string.equals("synthesize")) break;
                    String requestId = (String) methodCall.argument("requestId");
                    // Missing arguments become empty strings. An empty requestId then fails the
                    // 32-hex-digit check below, and the call gets TTS_INPUT.
                    if (requestId == null) {
                        requestId = "";
                    }
                    String text = (String) methodCall.argument("text");
                    if (text == null) {
                        text = "";
                    }
                    String voice = (String) methodCall.argument("voice");
                    if (voice == null) {
                        voice = "";
                    }
                    String localeTag = (String) methodCall.argument("locale");
                    Locale locale;
                    if (localeTag != null) {
                        // A tag needs 2 or 3 letters followed by up to four hyphenated parts of 2
                        // to 8 letters or digits, so zh-CN passes and zh_CN does not. A tag that
                        // matches but yields an empty or und language is also rejected.
                        Pattern pattern = Pattern.compile("[a-zA-Z]{2,3}(?:-[a-zA-Z0-9]{2,8}){0,4}");
                        String validTag = pattern.matcher(localeTag).matches() ? localeTag : null;
                        if (validTag != null) {
                            locale = Locale.forLanguageTag(validTag);
                            if (locale == null || LocaleUtils.normalizeLanguage(locale).length() <= 0 || LocaleUtils.normalizeLanguage(locale).equals("und")) {
                                locale = null;
                            }
                        } else {
                            locale = null;
                        }
                    } else {
                        locale = null;
                    }
                    // An absent locale is allowed and leaves locale null; only a tag that is
                    // supplied but invalid is an error.
                    if (localeTag != null && locale == null) {
                        result.error("TTS_INPUT", "朗读语言无效", null);
                        return;
                    }
                    String path = (String) methodCall.argument("path");
                    String filePath = path != null ? path : "";
                    File file = null;
                    try {
                        // getCanonicalFile resolves .. segments and symbolic links, so the
                        // cache-directory check below sees the real location.
                        file = new File(filePath).getCanonicalFile();
                    }
                    catch (Exception exception) {
                        // an unresolvable path is rejected below
                    }
                    Pattern idPattern = Pattern.compile("[a-f0-9]{32}");
                    // The request id must be 32 lowercase hex digits. The text must be non-blank
                    // and no longer than the engine input limit, capped at 3500, so with a limit
                    // of 4000 at most 3500 characters are accepted.
                    if (idPattern.matcher(requestId).matches() && !StringsKt.isBlank(text)
                            && text.length() <= Math.min(TextToSpeech.getMaxSpeechInputLength(), 3500)
                            && file != null) {
                        // The separator is part of the prefix. With cache dir /c, the path /c/x
                        // passes and /c2/x fails.
                        String canonicalPath = file.getPath();
                        String cacheDir;
                        try {
                            cacheDir = this.context.getCacheDir().getCanonicalPath();
                        } catch (IOException exception) {
                            // A failure to resolve the cache directory is rethrown unchecked
                            // instead of being answered on the channel.
                            throw sneakyThrow(exception);
                        }
                        // the output file must lie inside the app cache directory
                        if (canonicalPath.startsWith(cacheDir + File.separator)) {
                            String name = file.getName();
                            Pattern namePattern = Pattern.compile("[a-f0-9]{64}\\.wav\\.part");
                            // The file name must be 64 lowercase hex digits followed by .wav.part.
                            if (namePattern.matcher(name).matches()) {
                                // Only one synthesis may run at a time: a pending request id or a
                                // running Job makes the call fail with TTS_BUSY.
                                if (this.currentRequestId == null && this.currentRequest == null) {
                                    ++this.requestGeneration;
                                    int n = this.requestGeneration;
                                    this.currentRequestId = requestId;
                                    Ref.BooleanRef state = new Ref.BooleanRef();
                                    // Each request gets a fresh BooleanRef, which is given to both
                                    // the guard and SynthesizeCallback, so only the first answer
                                    // for this request reaches Flutter.
                                    SynthesisResultGuard channelResult = new SynthesisResultGuard(state, this, requestId, result);
                                    this.currentResult = channelResult;
                                    TaskRunner timeout = new TaskRunner(this, requestId, channelResult, 11);
                                    // The timeout is posted 30 seconds ahead. SynthesisResultGuard
                                    // and finishSynthesis remove it from the handler when the
                                    // request ends sooner.
                                    this.handler.postDelayed(timeout, 30_000L);
                                    this.synthesisTimeout = timeout;
                                    // Engine errors are sent through channelResult, so they also
                                    // clear currentRequestId and the timeout.
                                    this.ensureEngine((String) methodCall.argument("engine"), channelResult,
                                            new SynthesizeCallback(n, this, state, channelResult, voice, locale, file, requestId, text));
                                    return;
                                }
                                result.error("TTS_BUSY", "系统语音正在准备上一段", null);
                                return;
                            }
                        }
                    }
                    result.error("TTS_INPUT", "语音文本或缓存位置无效", null);
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    public final void ensureEngine(String engine, MethodChannel.Result result, Function1 callback) {
        // The engine id must pass LocaleUtils.isVoiceId and the plugin must still be attached;
        // otherwise the call fails with TTS_ENGINE.
        boolean supported = LocaleUtils.isVoiceId(engine);
        if (supported && !this.detached) {
            Context context = this.context;
            List<ResolveInfo> services = context.getPackageManager()
                    .queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"), 0);
            String defaultEngine;
            if (Objects.equals(engine, "@default")) {
                try {
                    // Reading the secure setting may throw; any failure leaves the request on the
                    // generic @default engine.
                    defaultEngine = Settings.Secure.getString(this.context.getContentResolver(), "tts_default_synth");
                }
                catch (Throwable throwable) {
                    defaultEngine = null;
                }
            } else {
                defaultEngine = engine;
            }
            // Suppose the setting names package p. If p is installed, @default becomes p. If p is
            // unset or not installed, engine stays @default.
            if (Objects.equals(engine, "@default")) {
                // use the configured system engine only when it is installed
                String installed = null;
                if (defaultEngine != null) {
                    for (ResolveInfo resolveInfo : services) {
                        if (Objects.equals(resolveInfo.serviceInfo.packageName, defaultEngine)) {
                            installed = defaultEngine;
                            break;
                        }
                    }
                }
                engine = installed != null ? installed : "@default";
            }
            // A named engine must be among the installed services, while @default only needs some
            // service to be installed.
            if (!Objects.equals(engine, "@default")) {
                boolean found = false;
                for (ResolveInfo resolveInfo : services) {
                    if (Objects.equals(resolveInfo.serviceInfo.packageName, engine)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    result.error("TTS_ENGINE", "该系统语音引擎尚未安装，请重新检测", null);
                    return;
                }
            } else if (services.isEmpty()) {
                result.error("TTS_ENGINE", "该系统语音引擎尚未安装，请重新检测", null);
                return;
            }
            // While a Job is running, no engine may be reused or replaced.
            if (this.currentRequest != null) {
                result.error("TTS_BUSY", "系统语音正在准备上一段", null);
                return;
            }
            // On the fast path the engine is the same, already started and not switching, so the
            // callback runs at once with the live instance.
            if (Objects.equals(this.engineName, engine) && !this.switchingEngine) {
                TextToSpeech current = this.tts;
                if (current != null) {
                    callback.invoke(current);
                    return;
                }
            }
            // Only one engine may be starting at a time; a request for a different engine is
            // refused rather than interrupting it.
            if (this.switchingEngine && !Objects.equals(this.engineName, engine)) {
                result.error("TTS_BUSY", "系统语音引擎正在切换", null);
                return;
            }
            // The callback is queued before any new start begins, so the next failPendingCallbacks
            // run includes it.
            this.pendingCallbacks.add(new PendingCallback(result, 1, callback));
            // an engine is already starting; the callback waits for it
            if (this.switchingEngine) {
                return;
            }
            // Starting a switch releases the previous engine, records the target in engineName and
            // bumps engineGeneration. InitListener keeps that generation number n.
            this.releaseEngine();
            this.tts = null;
            this.engineName = engine;
            this.switchingEngine = true;
            ++this.engineGeneration;
            int n = this.engineGeneration;
            DelayedRunnable timeout = new DelayedRunnable(11, this);
            // The 15-second timeout is removed by failPendingCallbacks.
            this.handler.postDelayed(timeout, 15_000L);
            this.engineTimeout = timeout;
            InitListener initListener = new InitListener(this, n);
            // A null engine name tells TextToSpeech to use the system default engine.
            String engineArgument = !Objects.equals(engine, "@default") ? engine : null;
            this.tts = new TextToSpeech(this.context, initListener, engineArgument);
            return;
        }
        result.error("TTS_ENGINE", "请选择受支持的系统语音引擎", null);
    }

    public final void releaseEngine() {
        TextToSpeech textToSpeech = this.tts;
        // Without an engine there is nothing to release. Otherwise the instance goes to the
        // background executor, and callers then clear tts themselves.
        if (textToSpeech == null) return;
        EngineTask task = new EngineTask(this, textToSpeech, 0);
        this.executor.execute(task);
    }

    public final void cancelSynthesis(String message) {
        Job job = this.currentRequest;
        if (job == null) {
            return;
        }
        TextToSpeech textToSpeech = this.tts;
        // The task is queued on the same single thread as releases, so it runs before any release
        // submitted later.
        EngineTask task = new EngineTask(this, textToSpeech, 1);
        this.executor.execute(task);
        // The non-null message makes finishSynthesis delete the output file and answer with
        // TTS_CANCELLED.
        this.finishSynthesis(job.id, message, "TTS_CANCELLED");
    }

    public final void finishSynthesis(String string, String message, String errorCode) {
        Job job = this.currentRequest;
        if (job == null) {
            return;
        }
        MethodChannel.Result jobResult = job.result;
        File file = job.file;
        // A finish for another request id leaves the running Job untouched.
        if (!Objects.equals(string, job.id)) {
            return;
        }
        this.currentRequest = null;
        TaskRunner timeout = this.synthesisTimeout;
        if (timeout != null) {
            this.handler.removeCallbacks(timeout);
        }
        this.synthesisTimeout = null;
        // success needs a non-trivial output file and no error message
        boolean ok = message == null && file.exists() && file.length() >= 45L;
        // With a null message, a 44-byte file fails the 45-byte minimum, so the file is deleted
        // and TTS_CONTENT is sent.
        if (ok) {
            jobResult.success(file.getPath());
            return;
        }
        file.delete();
        // Without a message the code is TTS_CONTENT whatever errorCode is; with a message,
        // errorCode and message are passed on.
        jobResult.error(message == null ? "TTS_CONTENT" : errorCode,
                message == null ? "系统语音没有生成有效音频" : message,
                null);
    }

    public final void failPendingCallbacks(TextToSpeech textToSpeech, String message) {
        DelayedRunnable timeout = this.engineTimeout;
        if (timeout != null) {
            this.handler.removeCallbacks(timeout);
        }
        this.engineTimeout = null;
        // The timeout and switchingEngine are cleared before the callbacks run, so a callback can
        // start a new ensureEngine cycle.
        this.switchingEngine = false;
        ArrayList callbacks = this.pendingCallbacks;
        // The list is copied and cleared before the loop, so entries that callbacks queue during
        // the loop neither disturb the iteration nor run in this round.
        List copy = new ArrayList(callbacks);
        callbacks.clear();
        for (Object callback : copy) {
            ((Function2) callback).invoke(textToSpeech, message);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
