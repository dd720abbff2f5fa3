/*
 * A single Runnable that does one of three jobs, chosen by the constructor used. Kind 1 reads the
 * engine's voices into maps and posts a kind 0 task to the plugin handler. Kind 0 hands that list
 * to the Flutter result unless the engine generation has moved on or the plugin has detached. Kind
 * 2 reports a synthesis error code through finishSynthesis.
 */
package app.platform;

import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import tasks.ResultTask;
import helpers.StringHelpers;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class TtsCallbackTask implements Runnable {
    public final int kind;
    /**
     * The engine for kind 1, the voice list for kind 0, and for kind 2 a string passed as
     * finishSynthesis's third argument.
     */
    public final Object payload;
    public final SystemSpeechPlugin plugin;
    /**
     * Engine generation for kinds 0 and 1; the error code for kind 2.
     */
    public final int id;
    /**
     * MethodChannel.Result for kinds 0 and 1; for kind 2, the string passed first to
     * finishSynthesis.
     */
    public final Object target;

    public TtsCallbackTask(TextToSpeech textToSpeech, SystemSpeechPlugin systemSpeechPlugin, int i, MethodChannel.Result channelResult) {
        this.kind = 1;
        this.payload = textToSpeech;
        this.plugin = systemSpeechPlugin;
        this.id = i;
        this.target = channelResult;
    }

    @Override // java.lang.Runnable
    public void run() {
        switch (this.kind) {
            case 0:
                SystemSpeechPlugin systemSpeechPlugin = this.plugin;
                int i = this.id;
                MethodChannel.Result channelResult = (MethodChannel.Result) this.target;
                ArrayList arrayList = (ArrayList) this.payload;
                // A cancelled reply means the list came from an engine that has since been
                // replaced, or from a plugin that has detached.
                if (systemSpeechPlugin.detached || i != systemSpeechPlugin.engineGeneration) {
                    channelResult.error("TTS_CANCELLED", "音色检测已取消，请重新检测", null);
                    break;
                } else {
                    channelResult.success(arrayList);
                    break;
                }
            case 1:
                TextToSpeech textToSpeech = (TextToSpeech) this.payload;
                Handler handler = this.plugin.handler;
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                Iterable emptySet = SetsKt.emptySet();
                try {
                    // getVoices and getFeatures may return null; both fall back to the empty set.
                    Iterable voices = textToSpeech.getVoices();
                    if (voices == null) {
                        voices = emptySet;
                    }
                    ArrayList voiceList = new ArrayList(CollectionsKt.collectionSizeOrDefault(voices, 10));
                    for (Voice voice : (Iterable<Voice>) voices) {
                        Pair idEntry = new Pair("id", voice.getName());
                        // Chinese voices get the rewritten zh- tag, so locale zh becomes "zh-CN";
                        // other voices keep their own language tag.
                        String chineseTag = LocaleUtils.toChineseTag(voice.getLocale());
                        if (chineseTag == null) {
                            chineseTag = voice.getLocale().toLanguageTag();
                        }
                        Pair localeEntry = new Pair("locale", chineseTag);
                        Integer quality = Integer.valueOf(voice.getQuality());
                        Pair qualityEntry = new Pair("quality", quality);
                        Integer latency = Integer.valueOf(voice.getLatency());
                        Pair latencyEntry = new Pair("latency", latency);
                        Boolean valueOf = Boolean.valueOf(voice.isNetworkConnectionRequired());
                        Pair networkEntry = new Pair("networkRequired", valueOf);
                        Iterable features = voice.getFeatures();
                        if (features == null) {
                            features = emptySet;
                        }
                        voiceList.add(MapsKt.mapOf(new Pair[]{idEntry, localeEntry, qualityEntry, latencyEntry, networkEntry, new Pair("features", CollectionsKt.toList(features))}));
                    }
                    handler.post(new TtsCallbackTask(this.plugin, this.id, result, voiceList));
                    break;
                } catch (Exception e) {
                    // An exception from any single voice discards the whole list; the result then
                    // gets a ResultTask with code 6 on the handler.
                    handler.post(new ResultTask(result, 6));
                    break;
                }
            default:
                // The error code in id is built into the failure text by StringHelpers.wrapInt.
                this.plugin.finishSynthesis((String) this.target, StringHelpers.wrapInt(this.id, "系统语音合成失败（", "）"), (String) this.payload);
                break;
        }
    }

    public TtsCallbackTask(SystemSpeechPlugin systemSpeechPlugin, String str, int i, String str2) {
        this.kind = 2;
        this.plugin = systemSpeechPlugin;
        this.target = str;
        this.id = i;
        this.payload = str2;
    }

    public TtsCallbackTask(SystemSpeechPlugin systemSpeechPlugin, int i, MethodChannel.Result channelResult, ArrayList arrayList) {
        this.kind = 0;
        this.plugin = systemSpeechPlugin;
        this.id = i;
        this.target = channelResult;
        this.payload = arrayList;
    }
}
