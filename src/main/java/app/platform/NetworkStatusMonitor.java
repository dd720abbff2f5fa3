package app.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

/** Publishes network status over an event channel. */
public final class NetworkStatusMonitor
    implements o2.c_2, s2.i_2 {
  public final Handler handler = new Handler(Looper.getMainLooper());
  public ConnectivityManager connectivityManager;
  public android.support.v4.media.session.t_2 eventChannel;
  public s2.q_2 statusChannel;
  public s2.h_2 eventSink;
  public NetworkListener callback;
  public Network activeNetwork;
  public NetworkCapabilities capabilities;
  public boolean pending;
  public String lastStatus;

  @Override
  public void onAttachedToEngine(o2.b_2 binding) {
    connectivityManager = binding.a
        .getSystemService(ConnectivityManager.class);
    eventChannel = new android.support.v4.media.session.t_2(
        binding.c, "org.example.wenku8/network_events");
    eventChannel.v0(this);
    statusChannel = new s2.q_2(
        binding.c, "org.example.wenku8/network_status");
    statusChannel.b((call, result) -> {
      if ("getStatus".equals(call.a)) {
        // Before any listen, capabilities are null, so this answers "checking".
        result.success(lastStatus == null
            ? statusFor(capabilities, false)
            : lastStatus);
      } else {
        result.notImplemented();
      }
    });
  }

  @Override
  public void onDetachedFromEngine(o2.b_2 binding) {
    unregister();
    if (eventChannel != null) eventChannel.v0(null);
    if (statusChannel != null) statusChannel.b(null);
    eventChannel = null;
    statusChannel = null;
    connectivityManager = null;
  }

  @Override
  public void t(s2.h_2 sink) {
    // Each listen first drops the previous callback and state. This keeps at most one callback
    // registered, and the reset lastStatus makes sure the first status is always sent.
    unregister();
    eventSink = sink;
    ConnectivityManager manager = connectivityManager;
    if (manager == null) {
      sendStatus("unknown");
      return;
    }
    NetworkListener newCallback = new NetworkListener(this, sink);
    try {
      manager.registerDefaultNetworkCallback(newCallback);
      // Stored only after registration succeeds, so unregister never passes a callback that was
      // never registered.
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
  public void onCancel() {
    unregister();
  }

  public static String statusFor(
      NetworkCapabilities capabilities, boolean checking) {
    Boolean internet = capabilities == null
        ? null
        : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    boolean validated = capabilities != null &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // checking=true forces "offline" whatever the capabilities. Otherwise INTERNET without
    // VALIDATED gives "checking", and both give "online".
    if (checking) return "offline";
    if (internet == null) return "checking";
    if (!internet) return "offline";
    if (!validated) return "checking";
    return "online";
  }

  public void sendStatus(String status) {
    // Repeats are suppressed, so the sink sees only changes.
    if (!Objects.equals(lastStatus, status)) {
      lastStatus = status;
      s2.h_2 sink = eventSink;
      if (sink != null) sink.a(status);
    }
  }

  public void unregister() {
    NetworkListener oldCallback = callback;
    if (oldCallback != null) {
      try {
        ConnectivityManager manager = connectivityManager;
        if (manager != null) manager.unregisterNetworkCallback(oldCallback);
      } catch (IllegalArgumentException ignored) {
      }
    }
    callback = null;
    // Clearing the sink makes queued posts from the old listener fail their owner check.
    eventSink = null;
    activeNetwork = null;
    capabilities = null;
    lastStatus = null;
    pending = false;
  }
}
