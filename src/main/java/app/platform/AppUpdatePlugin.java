package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import collections.ArrayConversions;
import collections.MapUtil;
import engine.ActivityWrapper;
import functions.BooleanCallback;
import lifecycle.ActivityAware;
import lifecycle.ActivityPluginBinding;
import messaging.JobResult;
import messaging.MethodCall;
import messaging.MethodCallHandler;
import messaging.MethodChannel;
import pkg.PackageHelper;
import plugins.FlutterPlugin;
import plugins.FlutterPluginBinding;
import results.ChannelResult;
import tuples.KeyValue;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles the app update channel. inspect and install run on one background thread, so these
 * queries execute one at a time in arrival order.
 */
public final class AppUpdatePlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    public Context context;
    public MethodChannel channel;
    public PackageHelper packages;
    public Activity activity;
    public boolean attached;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs block against the current activity and only reports failures: NO_ACTIVITY when there is
     * no activity or it is finishing, and OPEN when block throws.
     */
    public final void openPage(ChannelResult result, BooleanCallback block) {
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
        activity = (Activity) ((ActivityWrapper) binding).activity;
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Context applicationContext = binding.applicationContext;
        context = applicationContext;
        packages = new PackageHelper(applicationContext, 1);
        attached = true;
        (channel = new MethodChannel(binding.binaryMessenger, "org.example.reader/app_updates"))
                .setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        // Until the activity is reattached, openPage answers NO_ACTIVITY.
        activity = null;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        attached = false;
        channel.setMethodCallHandler(null);
        // shutdownNow interrupts a running query and drops any queued ones.
        executor.shutdownNow();
    }

    @Override
    public final void onMethodCall(MethodCall call, JobResult result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "info":
                    try {
                        Context packageContext = packages.context;
                        // GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES before
                        PackageInfo info = packageContext.getPackageManager().getPackageInfo(
                                packageContext.getPackageName(), Build.VERSION.SDK_INT >= 28 ? 134217728 : 64);
                        // Build.SUPPORTED_ABIS is listed in the device's order of preference.
                        Map map = MapUtil.mapOf(
                                new KeyValue("package", context.getPackageName()),
                                new KeyValue("version", info.versionName),
                                new KeyValue("build", PackageHelper.buildNumber(info)),
                                new KeyValue("abis", ArrayConversions.toList(Build.SUPPORTED_ABIS)));
                        ((ChannelResult) result).success(map);
                        return;
                    } catch (Exception e) {
                        ((ChannelResult) result).error("VERSION", "无法读取当前应用版本", null);
                        return;
                    }
                case "openRelease":
                    {
                        ChannelResult channelResult = (ChannelResult) result;
                        openPage(channelResult, new OpenPageAction(call, channelResult, 1));
                        return;
                    }
                case "allowInstalls":
                    {
                        ChannelResult channelResult = (ChannelResult) result;
                        openPage(channelResult, new OpenPageAction(this, channelResult, 0));
                        return;
                    }
                // inspect and install break out of the switch to share the argument parsing below.
                case "inspect":
                    break;
                case "install":
                    break;
                default:
                    ((ChannelResult) result).notImplemented();
                    return;
            }
            // A missing path or version becomes an empty string, but a missing build stays null.
            // Any Number is accepted, and longValue truncates fractions, so 12.9 becomes 12.
            String path = (String) call.argument("path");
            String expectedPath = path == null ? "" : path;
            String version = (String) call.argument("version");
            String expectedVersion = version == null ? "" : version;
            Number build = (Number) call.argument("build");
            Long expectedBuild = build != null ? Long.valueOf(build.longValue()) : null;
            ChannelResult channelResult = (ChannelResult) result;
            PackageQueryTask task = new PackageQueryTask(call, this, expectedPath, expectedVersion, expectedBuild,
                    channelResult);
            // The package query runs off the calling thread. The result is passed to the task,
            // which answers it.
            executor.execute(task);
            return;
        }
        ((ChannelResult) result).notImplemented();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
