/*
 * Creates named daemon threads for speech work, so these threads never keep the JVM from exiting.
 */
package app.platform;

import java.util.concurrent.ThreadFactory;

public final class SpeechThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "wenku-system-speech");
        thread.setDaemon(true);
        return thread;
    }
}
