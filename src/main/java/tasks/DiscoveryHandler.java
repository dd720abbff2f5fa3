package tasks;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handler of the lan_discovery channel (kind 12). LAN reading is not enabled in this build (the
 * lan_reading_config channel reports it unavailable), so every call is answered with UNAVAILABLE.
 */
public final class DiscoveryHandler implements MethodChannel.MethodCallHandler {
    public final int kind;

    public DiscoveryHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.error("UNAVAILABLE", "当前构建未启用局域网续读", null);
    }
}
