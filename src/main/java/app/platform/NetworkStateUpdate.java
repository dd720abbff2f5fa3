/*
 * Runs on the monitor's handler and applies a lost or available default network to the monitor's
 * shared fields, but only while the listen that produced it is still current.
 */
package app.platform;

import android.net.Network;

import java.util.Objects;

/** Applies a lost ({@code kind} 0) or available default network to the monitor. */
public final class NetworkStateUpdate implements Runnable {
    public final int kind;
    public final NetworkStatusMonitor monitor;
    public final io.flutter.plugin.common.EventChannel.EventSink owner;
    public final Network candidate;

    public NetworkStateUpdate(NetworkStatusMonitor monitor, io.flutter.plugin.common.EventChannel.EventSink owner, Network candidate, int kind) {
      this.kind = kind;
      this.monitor = monitor;
      this.owner = owner;
      this.candidate = candidate;
    }

    @Override
    public void run() {
      switch (kind) {
        case 0: {
          // A loss counts only for the active network: with A active, losing B changes nothing.
          if (monitor.eventSink == owner && Objects.equals(monitor.activeNetwork, candidate)) {
            monitor.activeNetwork = null;
            monitor.capabilities = null;
            monitor.pending = false;
            monitor.sendStatus("offline");
          }
          return;
        }
        default: {
          if (monitor.eventSink == owner) {
            // Availability is not Internet reachability; wait for capabilities.
            monitor.activeNetwork = candidate;
            // Capabilities and pending are reset so values from the previous network cannot
            // linger; sendStatus skips "checking" if it was already the last status.
            monitor.capabilities = null;
            monitor.pending = false;
            monitor.sendStatus("checking");
          }
          return;
        }
      }
    }
}
