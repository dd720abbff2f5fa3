/*
 * Carries up to four values and a kind into a Runnable. Kind 0 finishes an update-package call,
 * and kind 1 applies new network capabilities to a NetworkStatusMonitor. Any other kind forwards
 * its values to a call on the second value.
 */
package app.platform;

import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Objects;

/** Main-thread work whose captured values depend on {@code kind}. */
public final class ResultDispatch implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ResultDispatch(
        Object first,
        Object second,
        Object third,
        Object fourth,
        int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
    }

    @Override
    public void run() {
      switch (kind) {
        case 0: {
          AppUpdatePlugin plugin = (AppUpdatePlugin) first;
          io.flutter.plugin.common.MethodCall call = (io.flutter.plugin.common.MethodCall) second;
          io.flutter.plugin.common.MethodChannel.Result result = (io.flutter.plugin.common.MethodChannel.Result) third;
          VerifiedUpdate update = (VerifiedUpdate) fourth;
          // When the plugin is no longer attached, it returns without replying.
          if (!plugin.attached) return;
          boolean inspect = "inspect".equals(call.method);
          // An "inspect" call answers with the verified version and build; any other method goes
          // on to open the installer through openPage.
          if (inspect) {
            String version = update.version;
            Long build = update.build;
            result.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("version", version), new kotlin.Pair("build", build)));
          } else {
            plugin.openPage(result, new InstallApkAction(plugin, result, update));
          }
          return;
        }
        case 1: {
          NetworkStatusMonitor monitor = (NetworkStatusMonitor) first;
          io.flutter.plugin.common.EventChannel.EventSink owner = (io.flutter.plugin.common.EventChannel.EventSink) second;
          Network candidate = (Network) third;
          NetworkCapabilities value = (NetworkCapabilities) fourth;
          // The update is dropped unless it comes from the current listen and concerns the active
          // network, so late capabilities for a lost or replaced network leave the status alone.
          if (monitor.eventSink == owner && Objects.equals(monitor.activeNetwork, candidate)) {
            monitor.capabilities = value;
            // The monitor's pending flag is passed as blocked, which reports "offline" while it
            // is set.
            monitor.sendStatus(NetworkStatusMonitor.statusFor(value, monitor.pending));
          }
          return;
        }
        default: {
          o0.e_2 source = (o0.e_2) first;
          v0.E_2 load = (v0.E_2) third;
          v0.B_2 data = (v0.B_2) fourth;
          int index = source.a;
          ((v0.I_2) second).n(index, load, data);
          return;
        }
      }
    }
}
