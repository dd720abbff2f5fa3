package device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

/**
 * Robolectric's package manager, except that it reads an APK archive that no test registered from
 * the file itself, as a device does (see UpdateDevice.read).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo known = super.getPackageArchiveInfo(path, flags);
        if (known != null) {
            return known;
        }
        try {
            return UpdateDevice.read(new File(path), flags);
        } catch (Exception e) {
            return null;
        }
    }
}
