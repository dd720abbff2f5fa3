package app.platform;

/**
 * An engine callback for one utterance, run on the main thread: 2 stop, 3 done, 4 error without a
 * code. finishSynthesis ignores ids other than the running Job's.
 */
public final class UtteranceEventTask implements Runnable {
    public final SystemSpeechPlugin plugin;
    public final String utteranceId;
    public final int event;

    public UtteranceEventTask(SystemSpeechPlugin plugin, String utteranceId, int event) {
        this.plugin = plugin;
        this.utteranceId = utteranceId;
        this.event = event;
    }

    @Override
    public void run() {
        switch (this.event) {
            case 2:
                this.plugin.finishSynthesis(this.utteranceId, "合成已取消", "TTS_CANCELLED");
                break;
            case 3:
                // Success when the file holds audio, TTS_CONTENT otherwise.
                this.plugin.finishSynthesis(this.utteranceId, null, "TTS_CONTENT");
                break;
            default:
                this.plugin.finishSynthesis(this.utteranceId, "系统语音合成失败", "TTS_SYNTH");
                break;
        }
    }
}
