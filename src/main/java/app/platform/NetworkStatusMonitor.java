/*
 * Tracks the default network as "online", "checking", "offline" or "unknown", pushing it over an
 * event channel and answering it on request over a method channel. onListen registers a
 * NetworkListener whose events are posted to the main-thread handler. NetworkStateUpdate and
 * ResultDispatch apply those events: they write activeNetwork, capabilities and pending, then call
 * sendStatus. unregister drops the callback and resets that state, and it runs before each new
 * listen so that one listen's callback is dropped before the next is registered.
 */
package app.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

/** Publishes network status over an event channel. */
public final class NetworkStatusMonitor
    implements io.flutter.embedding.engine.plugins.FlutterPlugin, io.flutter.plugin.common.EventChannel.StreamHandler {
  public final Handler handler = new Handler(Looper.getMainLooper());
  public ConnectivityManager connectivityManager;
  public io.flutter.plugin.common.EventChannel eventChannel;
  public io.flutter.plugin.common.MethodChannel statusChannel;
  public io.flutter.plugin.common.EventChannel.EventSink eventSink;
  public NetworkListener callback;
  public Network activeNetwork;
  public NetworkCapabilities capabilities;
  /**
   * Reset to false by each network change and by unregister; ResultDispatch passes it to statusFor
   * as blocked.
   */
  public boolean pending;
  public String lastStatus;

  @Override
  public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    connectivityManager = binding.getApplicationContext()
        .getSystemService(ConnectivityManager.class);
    eventChannel = new io.flutter.plugin.common.EventChannel(
        binding.getBinaryMessenger(), "org.example.wenku8/network_events");
    eventChannel.setStreamHandler(this);
    statusChannel = new io.flutter.plugin.common.MethodChannel(
        binding.getBinaryMessenger(), "org.example.wenku8/network_status");
    statusChannel.setMethodCallHandler((call, result) -> {
      if ("getStatus".equals(call.method)) {
        // Before any listen or after unregister, lastStatus and capabilities are null, so this
        // answers "checking".
        result.success(lastStatus == null
            ? statusFor(capabilities, false)
            : lastStatus);
      } else {
        result.notImplemented();
      }
    });
  }

  @Override
  public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    // unregister runs before connectivityManager is cleared, since it needs the manager to drop
    // the callback.
    unregister();
    if (eventChannel != null) eventChannel.setStreamHandler(null);
    if (statusChannel != null) statusChannel.setMethodCallHandler(null);
    eventChannel = null;
    statusChannel = null;
    connectivityManager = null;
  }

  @Override
  public void onListen(Object arguments, io.flutter.plugin.common.EventChannel.EventSink sink) {
    // Unregistering first also clears lastStatus, so the first status of every listen reaches the
    // new sink even if it equals the old one.
    unregister();
    eventSink = sink;
    ConnectivityManager manager = connectivityManager;
    if (manager == null) {
      sendStatus("unknown");
      return;
    }
    NetworkListener newCallback = new NetworkListener(this, sink);
    try {
      // registerDefaultNetworkCallback throws SecurityException without the network-state
      // permission; callback then stays null and "unknown" is sent.
      manager.registerDefaultNetworkCallback(newCallback);
      callback = newCallback;
      activeNetwork = manager.getActiveNetwork();
      capabilities = activeNetwork == null
          ? null
          : manager.getNetworkCapabilities(activeNetwork);
      sendStatus(activeNetwork == null
          ? "offline"
          : statusFor(capabilities, false));
    } catch (SecurityException ignored) {
      sendStatus("unknown");
    }
  }

  @Override
  public void onCancel(Object arguments) {
    unregister();
  }

  /**
   * Null capabilities give "checking", and capabilities lacking INTERNET give "offline", unless
   * blocked has already forced "offline".
   */
  public static String statusFor(
      NetworkCapabilities capabilities, boolean blocked) {
    Boolean internet = capabilities == null
        ? null
        : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    boolean validated = capabilities != null &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // blocked=true forces "offline" whatever the capabilities. Otherwise INTERNET without
    // VALIDATED gives "checking", and both give "online".
    if (blocked) return "offline";
    if (internet == null) return "checking";
    if (!internet) return "offline";
    if (!validated) return "checking";
    return "online";
  }

  public void sendStatus(String status) {
    // Repeats are dropped, and lastStatus is recorded even when no sink is attached.
    if (!Objects.equals(lastStatus, status)) {
      lastStatus = status;
      io.flutter.plugin.common.EventChannel.EventSink sink = eventSink;
      if (sink != null) sink.success(status);
    }
  }

  public void unregister() {
    NetworkListener oldCallback = callback;
    if (oldCallback != null) {
      try {
        ConnectivityManager manager = connectivityManager;
        // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
        // registered; that case is ignored.
        if (manager != null) manager.unregisterNetworkCallback(oldCallback);
      } catch (IllegalArgumentException ignored) {
      }
    }
    callback = null;
    // Clearing eventSink makes runnables already posted by the old listener fail their owner
    // check.
    eventSink = null;
    activeNetwork = null;
    capabilities = null;
    lastStatus = null;
    pending = false;
  }
}
