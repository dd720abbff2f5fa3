package app.platform;

import android.app.Activity;
import android.net.Network;

import app.errors.ErrorTask;
import app.tasks.ResultTask;

/**
 * One runnable for two callbacks. kind decides how first, second and third are cast: 0 runs a task
 * and reports back on the UI thread, and any other value applies a change to the network blocked
 * state.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;

    public CallbackRunnable(Object first, Object second, Object third, boolean flag, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    // Runs the task off the main thread and hands its outcome back on the UI thread.
                    N2.a_2 task = (N2.a_2) this.first;
                    StorageHost host = (StorageHost) this.second;
                    Activity activity = host.activity;
                    s2.p_2 result = (s2.p_2) this.third;
                    try {
                        Object value = task.c();
                        activity.runOnUiThread(new ResultTask(host, result, value, 2));
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorTask(result, e, flag));
                    }
                    return;
                }
            default:
                {
                    NetworkStatusStream stream = (NetworkStatusStream) this.first;
                    s2.h_2 sink = (s2.h_2) this.second;
                    Network network = (Network) this.third;
                    // A callback made for an earlier sink is dropped, so a late event cannot
                    // overwrite a newer stream's state.
                    if (stream.eventSink == sink && O2.h_2.a(stream.network, network)) {
                        // The blocked state is stored before sending, so the emitted status
                        // includes it.
                        boolean blocked = stream.blocked = flag;
                        stream.send(NetworkStatusStream.statusOf(stream.capabilities, blocked));
                    }
                    return;
                }
        }
    }
}
