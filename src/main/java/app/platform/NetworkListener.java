/*
 * Receives default-network callbacks for one listen of NetworkStatusMonitor and posts each to the
 * monitor's main-thread handler, tagged with that listen's event sink. The posted runnables
 * compare this sink with the monitor's current one, so events from a callback left over from an
 * earlier listen are dropped.
 */
package app.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Per-listen callback that posts default-network changes to the main thread. */
public final class NetworkListener extends ConnectivityManager.NetworkCallback {
    public final NetworkStatusMonitor monitor;
    public final io.flutter.plugin.common.EventChannel.EventSink owner;

    public NetworkListener(NetworkStatusMonitor monitor, io.flutter.plugin.common.EventChannel.EventSink owner) {
      this.monitor = monitor;
      this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
      // Kind 1 marks the network as available, 0 as lost.
      monitor.handler.post(new NetworkStateUpdate(monitor, owner, network, 1));
    }

    @Override
    public void onLost(Network network) {
      monitor.handler.post(new NetworkStateUpdate(monitor, owner, network, 0));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities nextCapabilities) {
      monitor.handler.post(new ResultDispatch(monitor, owner, network, nextCapabilities, 1));
    }

    @Override
    public void onBlockedStatusChanged(Network network, boolean blocked) {
      monitor.handler.post(new CallbackRunnable(monitor, owner, network, blocked, 1));
    }
}
