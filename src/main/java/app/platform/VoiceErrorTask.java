package app.platform;

/**
 * Answers a synthesize request whose voice setup failed: kind 0 when setVoice is refused, kind 1
 * when the engine's voice afterwards has another language or is not installed, kind 2 when the
 * setup threw.
 */
public final class VoiceErrorTask implements Runnable {
    public final SynthesisResultGuard reply;
    public final int kind;

    public VoiceErrorTask(SynthesisResultGuard reply, int kind) {
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                this.reply.error("TTS_LANGUAGE_UNAVAILABLE", "无法使用所选音色，请重新检测音色", null);
                break;
            case 1:
                this.reply.error("TTS_LANGUAGE_UNAVAILABLE", "系统语音缺少朗读语言的数据，请安装相应语言数据后重新检测", null);
                break;
            default:
                this.reply.error("TTS_SYNTH", "系统语音合成失败", null);
                break;
        }
    }
}
