package app.platform;

import android.speech.tts.TextToSpeech;

/**
 * Engine call run on the plugin's executor. Kind 0 shuts the engine down, kind 1 stops the
 * running utterance. A null engine does nothing, and engine failures are ignored.
 */
public final class EngineTask implements Runnable {
    public final SystemSpeechPlugin plugin;
    public final TextToSpeech engine;
    public final int kind;

    public EngineTask(SystemSpeechPlugin plugin, TextToSpeech engine, int kind) {
        this.plugin = plugin;
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (engine == null) {
            return;
        }
        try {
            switch (this.kind) {
                case 0:
                    engine.shutdown();
                    break;
                default:
                    engine.stop();
                    break;
            }
        } catch (Exception e) {
            // the engine is dropped either way
        }
    }
}
