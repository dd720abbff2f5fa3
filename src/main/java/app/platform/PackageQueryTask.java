/*
 * Runs the package inspection for an "inspect" call, or the query for any other method, and hands
 * the outcome back on plugin.mainHandler. A VerifiedUpdate goes to ResultDispatch with kind 0, and
 * any thrown Exception goes to TaskRunner with kind 1.
 */
package app.platform;

import android.os.Handler;

import R.TaskRunner;

/** Inspects or queries an update package off the main thread and posts the outcome. */
public final class PackageQueryTask implements Runnable {
    public final io.flutter.plugin.common.MethodCall call;
    public final AppUpdatePlugin plugin;
    public final String packageName;
    public final String version;
    public final Long expectedBuild;
    public final io.flutter.plugin.common.MethodChannel.Result result;

    public PackageQueryTask(
        io.flutter.plugin.common.MethodCall call,
        AppUpdatePlugin plugin,
        String packageName,
        String version,
        Long expectedBuild,
        io.flutter.plugin.common.MethodChannel.Result result) {
      this.call = call;
      this.plugin = plugin;
      this.packageName = packageName;
      this.version = version;
      this.expectedBuild = expectedBuild;
      this.result = result;
    }

    @Override
    public void run() {
      Handler mainHandler = plugin.mainHandler;
      try {
        boolean inspect = "inspect".equals(call.method);
        VerifiedUpdate verified = inspect
            ? plugin.packages.inspectPackage(
                packageName, version, expectedBuild)
            : plugin.packages.queryPackage(packageName, version, expectedBuild);
        // Replies go through the main handler because Flutter expects method-channel results on
        // the platform thread.
        mainHandler.post(new ResultDispatch(plugin, call, result, verified, 0));
      } catch (Exception failure) {
        mainHandler.post(new TaskRunner(plugin, result, failure, 1));
      }
    }
}
