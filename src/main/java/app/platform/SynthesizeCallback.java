package app.platform;

import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Gets the ready engine for one synthesize request and queues its voice setup on the executor.
 * A request that was cancelled, replaced or already answered does nothing. The request id is also
 * the utterance id, so engine callbacks can be matched to the Job.
 */
public final class SynthesizeCallback implements Function1 {
    public final int generation;
    public final SystemSpeechPlugin plugin;
    public final Ref.BooleanRef state;
    public final SynthesisResultGuard reply;
    public final String voice;
    public final Locale locale;
    public final File file;
    public final String requestId;
    public final String text;

    public SynthesizeCallback(int generation, SystemSpeechPlugin plugin, Ref.BooleanRef state, SynthesisResultGuard reply, String voice, Locale locale, File file, String requestId, String text) {
        this.generation = generation;
        this.plugin = plugin;
        this.state = state;
        this.reply = reply;
        this.voice = voice;
        this.locale = locale;
        this.file = file;
        this.requestId = requestId;
        this.text = text;
    }

    @Override
    public Object invoke(Object engine) {
        SystemSpeechPlugin plugin = this.plugin;
        if (this.generation == plugin.requestGeneration && !plugin.detached && !this.state.element) {
            plugin.executor.execute(new VoiceSetupTask(this.generation, plugin, this.voice, (TextToSpeech) engine, this.locale, this.file, this.reply, this.state, this.text, this.requestId));
        }
        return Unit.INSTANCE;
    }
}
