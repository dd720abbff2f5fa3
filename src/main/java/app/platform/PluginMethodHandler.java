/*
 * Routes calls from the import plugin's two method channels. Kind 0 answers takePendingSourceJson
 * itself and forwards every other local-tools call to the share handler. Any other kind forwards
 * calls to the document channel. Each forwarder reads the plugin's current handler on every call
 * and answers NO_ACTIVITY when no activity is attached.
 */
package app.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PluginMethodHandler implements MethodChannel.MethodCallHandler {
    // 0 serves the local tools channel, any other value the book documents channel
    public final int kind;
    public final BookImportPlugin plugin;

    public PluginMethodHandler(BookImportPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0:
                if (!Intrinsics.areEqual(call.method, "takePendingSourceJson")) {
                    DocumentShareHandler documentShareHandler = plugin.activityHandler;
                    if (documentShareHandler != null) {
                        documentShareHandler.onMethodCall(call, result);
                        return;
                    } else {
                        result.error("NO_ACTIVITY", "This action needs the app page", null);
                        return;
                    }
                }
                // Pending text wins. Without it, the current activity intent is read directly if
                // it is still a JSON VIEW intent. That read also sets the pending name, which is
                // picked up just below.
                String text = plugin.pendingJson;
                if (text == null) {
                    ActivityPluginBinding binding = plugin.binding;
                    if (binding != null) {
                        Activity activity = binding.getActivity();
                        Intent intent = activity == null ? null : activity.getIntent();
                        if (intent != null && BookImportPlugin.isJsonViewIntent(intent)) {
                            text = plugin.readSourceJson(intent);
                        }
                    }
                }
                String name = plugin.pendingName;
                // Both fields are cleared whatever was found, so each text is handed out once and
                // a second call returns null.
                plugin.pendingJson = null;
                plugin.pendingName = null;
                Log.i("WenkuSourceJson", "takePending length=" + (text != null ? text.length() : -1) + " name=" + name);
                // The reply is a map with name and text, or null when there is no text; the name
                // itself may be null.
                result.success(text == null ? null : MapsKt.mapOf(new Pair("name", name), new Pair("text", text)));
                return;
            default:
                BookDocumentChannel bookDocumentChannel = this.plugin.documentHandler;
                if (bookDocumentChannel != null) {
                    bookDocumentChannel.onMethodCall(call, result);
                    return;
                } else {
                    result.error("NO_ACTIVITY", "请在文库页面执行文件操作", null);
                    return;
                }
        }
    }
}
