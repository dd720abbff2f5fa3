package app.platform;

/**
 * Applies an engine-init status. It is ignored if no init is pending, the plugin is detached, or a
 * newer engineGeneration exists.
 */
public final class EngineInitTask implements Runnable {
    public final SystemSpeechPlugin handler;
    public final int generation;
    public final int transport;

    public EngineInitTask(SystemSpeechPlugin systemSpeechPlugin, int i, int i2) {
        this.handler = systemSpeechPlugin;
        this.generation = i;
        this.transport = i2;
    }

    @Override // java.lang.Runnable
    public void run() {
        SystemSpeechPlugin plugin = this.handler;
        int i = this.generation;
        int status = this.transport;
        if (plugin.switchingEngine && !plugin.detached && i == plugin.engineGeneration) {
            // 0 is TextToSpeech.SUCCESS. Any other status shuts down and clears the engine before
            // reporting failure.
            if (status == 0) {
                plugin.failPendingCallbacks(plugin.tts, null);
                return;
            }
            plugin.releaseEngine();
            plugin.tts = null;
            plugin.failPendingCallbacks(null, "系统语音引擎初始化失败");
        }
    }
}
