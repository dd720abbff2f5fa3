/*
 * Applies the status from a text-to-speech engine's initialization to the plugin, but only while
 * the plugin is switching engines, is still attached and is on the generation the task was created
 * with; otherwise the status is dropped.
 */
package app.platform;

import android.speech.tts.TextToSpeech;

public final class EngineInitTask implements Runnable {
    public final SystemSpeechPlugin plugin;
    public final int generation;
    public final int status;

    public EngineInitTask(SystemSpeechPlugin plugin, int generation, int status) {
        this.plugin = plugin;
        this.generation = generation;
        this.status = status;
    }

    @Override // java.lang.Runnable
    public void run() {
        SystemSpeechPlugin plugin = this.plugin;
        int generation = this.generation;
        int status = this.status;
        if (plugin.switchingEngine && !plugin.detached && generation == plugin.engineGeneration) {
            // Any status but SUCCESS shuts down and clears the engine before reporting failure.
            if (status == TextToSpeech.SUCCESS) {
                // On success the pending callbacks get the live engine and a null message.
                plugin.failPendingCallbacks(plugin.tts, null);
                return;
            }
            plugin.releaseEngine();
            plugin.tts = null;
            plugin.failPendingCallbacks(null, "系统语音引擎初始化失败");
        }
    }
}
