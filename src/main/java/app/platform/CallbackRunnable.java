/*
 * Bundles two unrelated deferred actions into one Runnable, chosen by kind, and casts the three
 * Object fields differently in each branch. Kind 0 takes a Function0 task, a BookDocumentChannel
 * host and a MethodChannel.Result, then posts a TaskRunner with the value or an ErrorTask with the
 * exception to the host activity's UI thread. Any other kind takes a NetworkStatusMonitor, an
 * EventSink and a Network, and replays a blocked-state change onto the monitor.
 */
package app.platform;

import android.app.Activity;
import android.net.Network;

import app.errors.ErrorTask;
import R.TaskRunner;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 for the task path, every other value for the network path.
     */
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
                    Function0 task = (Function0) this.first;
                    BookDocumentChannel host = (BookDocumentChannel) this.second;
                    Activity activity = host.activity;
                    MethodChannel.Result result = (MethodChannel.Result) this.third;
                    try {
                        Object value = task.invoke();
                        activity.runOnUiThread(new TaskRunner(host, result, value, 2));
                    } catch (Exception e) {
                        activity.runOnUiThread(new ErrorTask(result, e, flag));
                    }
                    return;
                }
            default:
                {
                    NetworkStatusMonitor stream = (NetworkStatusMonitor) this.first;
                    EventChannel.EventSink sink = (EventChannel.EventSink) this.second;
                    Network network = (Network) this.third;
                    // Drops the update when the monitor has since moved to another sink or
                    // network, so a stale callback cannot overwrite the current status.
                    if (stream.eventSink == sink && Intrinsics.areEqual(stream.activeNetwork, network)) {
                        // flag is stored as the monitor's pending value and also passed as the
                        // blocked argument for the status sent.
                        boolean blocked = stream.pending = flag;
                        stream.sendStatus(NetworkStatusMonitor.statusFor(stream.capabilities, blocked));
                    }
                    return;
                }
        }
    }
}
