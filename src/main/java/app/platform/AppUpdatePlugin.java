/*
 * Bridges a Flutter method channel to app-update work on Android. It reports the running package's
 * version details and opens system pages through the currently attached activity. It hands inspect
 * and install requests to a single background thread as PackageQueryTask jobs. The activity
 * reference is set and cleared by the activity lifecycle callbacks, while the channel, context and
 * PackageHelper are created when the engine attaches. Engine detachment clears the channel handler
 * and shuts the executor down, so calls are only served between engine attach and detach.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel;
import pkg.PackageHelper;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import kotlin.Pair;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdatePlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    public Context context;
    public MethodChannel channel;
    public PackageHelper packages;
    public Activity activity;
    public boolean attached;
    /**
     * One worker thread, so inspect and install jobs run one at a time in the order they were
     * queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs block with the live activity and leaves answering result to block on success. A missing
     * or finishing activity, or any exception thrown by block, is reported as an error on result
     * instead.
     */
    public final void openPage(Result result, Function1 block) {
        Activity page = this.activity;
        if (page != null && !page.isFinishing()) {
            try {
                block.invoke(page);
                return;
            } catch (Exception e) {
                result.error("OPEN", "系统页面无法打开，请重试", null);
                return;
            }
        }
        result.error("NO_ACTIVITY", "请在应用内重试", null);
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Context applicationContext = binding.getApplicationContext();
        context = applicationContext;
        // Built from the application context, so it stays valid while activities come and go.
        packages = new PackageHelper(applicationContext, 1);
        attached = true;
        (channel = new MethodChannel(binding.getBinaryMessenger(), "org.example.reader/app_updates"))
                .setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        attached = false;
        // The handler is cleared first so no new calls arrive before the executor is shut down.
        // shutdownNow interrupts a running job and drops queued ones.
        channel.setMethodCallHandler(null);
        executor.shutdownNow();
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "info":
                    try {
                        Context packageContext = packages.context;
                        // Android P and later report signers through GET_SIGNING_CERTIFICATES;
                        // older releases only support GET_SIGNATURES.
                        PackageInfo info = packageContext.getPackageManager().getPackageInfo(
                                packageContext.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                        // Any failure while reading the package or building this map ends in the
                        // VERSION error below rather than a partial reply.
                        Map map = MapsKt.mapOf(
                                new Pair("package", context.getPackageName()),
                                new Pair("version", info.versionName),
                                new Pair("build", PackageHelper.buildNumber(info)),
                                new Pair("abis", ArraysKt.toList(Build.SUPPORTED_ABIS)));
                        result.success(map);
                        return;
                    } catch (Exception e) {
                        result.error("VERSION", "无法读取当前应用版本", null);
                        return;
                    }
                case "openRelease":
                    openPage(result, new PageLauncher(call, result, 1));
                    return;
                case "allowInstalls":
                    openPage(result, new PageLauncher(this, result, 0));
                    return;
                // Both inspect and install break out of the switch to share the argument parsing
                // and background job below.
                case "inspect":
                    break;
                case "install":
                    break;
                default:
                    result.notImplemented();
                    return;
            }
            String path = (String) call.argument("path");
            // Missing path or version arguments become empty strings, so the task always receives
            // non-null text.
            String expectedPath = path == null ? "" : path;
            String version = (String) call.argument("version");
            String expectedVersion = version == null ? "" : version;
            Number build = (Number) call.argument("build");
            // Reading build as Number accepts whichever integer type the channel decoded, such as
            // Integer for small values and Long for large ones. An absent build stays null.
            Long expectedBuild = build != null ? Long.valueOf(build.longValue()) : null;
            PackageQueryTask task = new PackageQueryTask(call, this, expectedPath, expectedVersion, expectedBuild,
                    result);
            // Queued on the single worker thread; onMethodCall itself returns without replying
            // here.
            executor.execute(task);
            return;
        }
        // A call with no method name is also treated as not implemented.
        result.notImplemented();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
