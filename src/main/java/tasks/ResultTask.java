package tasks;

import io.flutter.plugin.common.MethodChannel.Result;

/** Answers a pending channel result with the error that {@code kind} selects, on the thread it is posted to. */
public final class ResultTask implements Runnable {
    public final Object result;
    public final int kind;

    public ResultTask(Object result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                // A cloud sources read or write failed (keystore, cipher, preferences or size).
                ((Result) result).error("cloud_sources", "云端书源设置读写失败，请重试", null);
                return;
            case 6:
                // The system speech engine's voice list could not be read.
                ((Result) result).error("TTS_ENGINE", "无法读取系统语音音色，请重新检测", null);
                return;
        }
    }
}
