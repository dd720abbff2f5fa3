package util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.platform.ImageData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import R.StorageHost;

/**
 * Static helpers of the app.
 */
public final class AppUtils {
  private AppUtils() {
  }

  /**
   * Writes the image into the shared gallery under Pictures/&lt;app label&gt;: a MediaStore row on
   * API 29 and later, a scanned file below that. Without the storage permission that API 28 and
   * lower need, throws SecurityException.
   */
  public static void saveToGallery(Context context, ImageData image) throws IOException {
    final String mime = image.mime == null ? "image/png" : image.mime;
    final String folder = appLabel(context);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      final ContentResolver resolver = context.getContentResolver();
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, image.name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      final Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
      if (uri == null) {
        throw new IOException("Gallery refused the image");
      }
      try {
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
          if (out == null) {
            throw new IOException("Gallery entry is not writable");
          }
          out.write(image.bytes);
        }
        final ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
      } catch (IOException | RuntimeException e) {
        resolver.delete(uri, null, null);
        throw e;
      }
      return;
    }
    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("WRITE_EXTERNAL_STORAGE not granted");
    }
    final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Pictures folder not available");
    }
    final int dot = image.name.lastIndexOf('.');
    final String base = dot > 0 ? image.name.substring(0, dot) : image.name;
    final String extension = dot > 0 ? image.name.substring(dot) : "";
    File file = new File(dir, image.name);
    // A new file never replaces an earlier save of the same name.
    for (int i = 1; file.exists(); i++) {
      file = new File(dir, base + " (" + i + ")" + extension);
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(image.bytes);
    } catch (IOException | RuntimeException e) {
      file.delete();
      throw e;
    }
    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
  }

  private static String appLabel(Context context) {
    final CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
    final String folder = label == null ? "" : label.toString().replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").trim();
    return folder.isEmpty() ? context.getPackageName() : folder;
  }

  /**
   * Stand-in for the emoji loader's font lookup, a library fragment that no entry point reaches
   * (TaskRunner case 0): no font provider is available, so the caller reports that.
   */
  public static StorageHost loadFontConfig(Object fontProvider) {
    return null;
  }
}
