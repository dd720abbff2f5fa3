package app.platform;

import android.speech.tts.TextToSpeech;

/**
 * Receives the engine's init status. onInit may run on a binder thread or inside the TextToSpeech
 * constructor, before plugin.tts is assigned, so the status is posted to the handler with the
 * engine generation the start had.
 */
public final class InitListener implements TextToSpeech.OnInitListener {
    public final SystemSpeechPlugin plugin;
    public final int generation;

    public InitListener(SystemSpeechPlugin plugin, int generation) {
        this.plugin = plugin;
        this.generation = generation;
    }

    @Override
    public void onInit(int status) {
        this.plugin.handler.post(new EngineInitTask(this.plugin, this.generation, status));
    }
}
