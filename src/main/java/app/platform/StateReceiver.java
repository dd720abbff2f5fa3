/*
 * BroadcastReceiver bound to one event sink. On every broadcast it asks
 * ReaderStatusPlugin.batteryStatus for a fresh status map using the receiving context, then sends
 * that map to the sink, so each broadcast yields one event.
 */
package app.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/** Sends the current status to the event sink on each broadcast. */
public final class StateReceiver extends BroadcastReceiver {
    public final io.flutter.plugin.common.EventChannel.EventSink sink;
    public final ReaderStatusPlugin target;

    public StateReceiver(io.flutter.plugin.common.EventChannel.EventSink sink, ReaderStatusPlugin target) {
      this.sink = sink;
      this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Map<String, Object> status = ReaderStatusPlugin.batteryStatus(target, context);
      sink.success(status);
    }
}
