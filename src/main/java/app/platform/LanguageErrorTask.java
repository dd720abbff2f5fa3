package app.platform;

import java.util.Locale;

/**
 * Answers a synthesize request whose language cannot be spoken: kind 0 when the engine refuses the
 * language, kind 1 when the named voice is missing, not installed or of another language.
 */
public final class LanguageErrorTask implements Runnable {
    public final SynthesisResultGuard reply;
    public final Locale locale;
    public final int kind;

    public LanguageErrorTask(SynthesisResultGuard reply, Locale locale, int kind) {
        this.reply = reply;
        this.locale = locale;
        this.kind = kind;
    }

    @Override
    public void run() {
        String tag = (this.locale == null ? Locale.SIMPLIFIED_CHINESE : this.locale).toLanguageTag();
        switch (this.kind) {
            case 0:
                this.reply.error("TTS_LANGUAGE_UNAVAILABLE", "系统语音不支持朗读语言 " + tag + "，请安装相应语言数据后重新检测", null);
                break;
            default:
                this.reply.error("TTS_LANGUAGE_UNAVAILABLE", "所选音色不可用或不支持朗读语言 " + tag + "，请重新检测音色", null);
                break;
        }
    }
}
