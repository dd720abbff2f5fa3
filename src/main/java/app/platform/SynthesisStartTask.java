package app.platform;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.File;

import kotlin.jvm.internal.Ref;

/**
 * Starts the synthesis on the main thread once the voice is set: the request becomes the running
 * Job, the progress listener is set and synthesizeToFile is called with the request id as the
 * utterance id. The Job is made only here, because the setup errors answer through the guard
 * alone. A refused start ends the Job with TTS_SYNTH.
 */
public final class SynthesisStartTask implements Runnable {
    public final int generation;
    public final SystemSpeechPlugin plugin;
    public final Ref.BooleanRef state;
    public final File outputFile;
    public final String text;
    public final SynthesisResultGuard reply;
    public final TextToSpeech engine;
    public final String utteranceId;

    public SynthesisStartTask(int generation, SystemSpeechPlugin plugin, Ref.BooleanRef state, File outputFile, String text, SynthesisResultGuard reply, TextToSpeech engine, String utteranceId) {
        this.generation = generation;
        this.plugin = plugin;
        this.state = state;
        this.outputFile = outputFile;
        this.text = text;
        this.reply = reply;
        this.engine = engine;
        this.utteranceId = utteranceId;
    }

    @Override
    public void run() {
        SystemSpeechPlugin plugin = this.plugin;
        if (this.generation != plugin.requestGeneration || plugin.detached || this.state.element) {
            return;
        }
        plugin.currentRequest = new Job(this.utteranceId, this.outputFile, this.reply);
        int status;
        try {
            this.engine.setOnUtteranceProgressListener(new TtsProgressListener(plugin));
            status = this.engine.synthesizeToFile(this.text, new Bundle(), this.outputFile, this.utteranceId);
        } catch (Exception e) {
            status = TextToSpeech.ERROR;
        }
        if (status != TextToSpeech.SUCCESS) {
            plugin.finishSynthesis(this.utteranceId, "系统语音合成失败", "TTS_SYNTH");
        }
    }
}
