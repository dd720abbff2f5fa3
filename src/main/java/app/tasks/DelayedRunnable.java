package app.tasks;

import app.platform.FrameRateController;
import app.platform.SystemSpeechPlugin;

/**
 * Deferred work selected by kind: 9 is queued when the book documents channel closes, 10 is the
 * frame rate controller's refresh, 11 the system speech engine-start timeout.
 */
public final class DelayedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 9: {
                // Runs last on a closed book documents channel's executor: the copies left in its
                // document cache (picked files, sync copies) are removed; a failed delete is left.
                java.io.File[] files = ((app.platform.BookDocumentChannel) this.target).documentDir.listFiles();
                if (files != null) {
                    for (java.io.File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
                return;
            }
            case 10:
                // A refresh selects the mode again for the current target and display.
                ((FrameRateController) this.target).start();
                return;
            case 11: {
                // An engine start that has not finished in time is dropped like a cancelled one:
                // its waiting callers get a null engine, and the next call starts a fresh engine.
                SystemSpeechPlugin plugin = (SystemSpeechPlugin) this.target;
                if (!plugin.switchingEngine || plugin.detached) {
                    return;
                }
                ++plugin.engineGeneration;
                plugin.releaseEngine();
                plugin.tts = null;
                plugin.engineName = null;
                plugin.failPendingCallbacks(null, "系统语音引擎启动超时，请重新检测");
                return;
            }
            default:
                break;
        }
    }
}
