/*
 * Runs with the current activity once an update has been verified. It replies "permission" when
 * this app may not request package installs. Otherwise it opens the installer on the update file
 * through a content URI and replies "opened".
 */
package app.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

/** Opens the package installer for a verified update, or reports a missing permission. */
public final class InstallApkAction implements kotlin.jvm.functions.Function1 {
    public final AppUpdatePlugin plugin;

    public final io.flutter.plugin.common.MethodChannel.Result result;

    public final VerifiedUpdate update;

    public InstallApkAction(AppUpdatePlugin plugin,
                            io.flutter.plugin.common.MethodChannel.Result result,
                            VerifiedUpdate update) {
      this.plugin = plugin;
      this.result = result;
      this.update = update;
    }

    @Override
    public Object invoke(Object page) {
      Activity activity = (Activity) page;
      boolean allowed = plugin.context
          .getPackageManager()
          .canRequestPackageInstalls();
      if (!allowed) {
        result.success("permission");
        return kotlin.Unit.INSTANCE;
      }
      Context packagesContext = plugin.packages.context;
      // The authority is the package name plus ".updates"; FileProvider throws
      // IllegalArgumentException if no provider with that authority covers the file.
      Uri uri = FileProvider.getUriForFile(
          packagesContext, packagesContext.getPackageName() + ".updates", update.file);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri,
          "application/vnd.android.package-archive");
      // ClipData together with the read-grant flag lets the installer open the content URI.
      intent.setClipData(
          ClipData.newRawUri("APK", uri));
      intent.addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // If startActivity throws, no reply is sent from here.
      activity.startActivity(intent);
      result.success("opened");
      return kotlin.Unit.INSTANCE;
    }
}
