/*
 * Robolectric tests drive the app_updates method channel through the Dart harness and check what
 * it answers and which activities it starts. launch() runs before each test: it installs the
 * update device setup, pins the installed version code to 5, creates the updates folder in the
 * cache dir and only then launches Dart, so every newer-build check compares against 5. apk()
 * builds a signed test APK once into a shared folder and copies it into the updates folder. call()
 * packs path, version and build into the map the channel reads, and rejected() asserts the shared
 * APK_REJECTED error.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import org.robolectric.RuntimeEnvironment;
import dart.Dart;
import device.DevicePackageManager;
import device.UpdateDevice;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** App updates: info, release and settings pages, the update package checks, install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackageManager.class)
public class UpdateTest {
    static final String CH = "org.example.reader/app_updates";
    /** APKs made once per run with aapt and jarsigner. */
    static final File APKS = new File("target/device/apks");
    private final Application app = RuntimeEnvironment.getApplication();
    private Dart d;
    private File updates;

    @Before
    public void launch() throws Exception {
        UpdateDevice.install(app);
        // Build 5 is the base for every newer check: genuine() builds 7, which is accepted, while
        // old.apk builds 5 and is rejected because equal is not newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(5);
        // Packages must sit inside this cache subfolder; everyCheckRejects shows that a copy in
        // the files dir and a path climbing out with ../.. are both refused.
        updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        // Dart is launched after the version code and folder are set up, so the channel sees both
        // from its first call.
        d = Dart.launch();
    }

    /** A copy in the update folder of an APK of that package, build and version, signed by keystore. */
    private File apk(String name, String pkg, long build, String version, File keystore) throws Exception {
        File built = new File(APKS, name);
        // A built APK is reused while its file exists, so changing the build arguments for an
        // existing name only takes effect once that file in APKS is deleted.
        if (!built.isFile()) {
            UpdateDevice.buildApk(built, pkg, build, version, keystore);
        }
        File copy = new File(updates, name);
        // REPLACE_EXISTING lets several tests copy the same name; the channel inspects the copy,
        // which lies inside the updates folder, never the built original.
        Files.copy(built.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private File genuine() throws Exception {
        // Same package and default keystore as the installed app, version 7.0 and build 7, which
        // is above the pinned 5: the case that every check accepts.
        return apk("genuine.apk", app.getPackageName(), 7, "7.0", new File(UpdateDevice.KEYSTORE));
    }

    private Dart.Answer call(String method, Object path, Object version, Object build) {
        Map<String, Object> args = new HashMap<>();
        // HashMap keeps null values, so the channel receives explicit null entries for path,
        // version or build rather than missing keys.
        args.put("path", path);
        args.put("version", version);
        args.put("build", build);
        return d.call(CH, method, args);
    }

    private void rejected(String why, Dart.Answer answer) {
        assertEquals(why, "error", answer.kind);
        assertEquals(why, "APK_REJECTED", answer.code);
    }

    @Test
    public void infoTellsPackageVersionBuildAndAbis() {
        Map<?, ?> info = (Map<?, ?>) d.call(CH, "info", null).value;
        assertEquals(app.getPackageName(), info.get("package"));
        // Build reads back the version code 5 that launch() set on the package info.
        assertEquals(5, ((Number) info.get("build")).intValue());
        assertEquals("1.0", info.get("version"));
        assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), info.get("abis"));
    }

    @Test
    public void releasePagesOnGithubOpenOthersFail() {
        // Only an https link on github.com under a releases path opens; in the loop, another host,
        // plain http, a repository page without releases and null all give the same OPEN error.
        assertEquals("success null", d.call(CH, "openRelease", "https://github.com/o/r/releases/tag/v2").toString());
        Intent view = shadowOf(d.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://github.com/o/r/releases/tag/v2", view.getDataString());
        for (Object link : new Object[] {"https://example.com/x", "http://github.com/o/r/releases/x", "https://github.com/o/r", null}) {
            assertEquals("error OPEN 系统页面无法打开，请重试", d.call(CH, "openRelease", link).toString());
        }
        // No activity is queued after the accepted link, so none of the refused links started
        // anything.
        assertEquals(null, shadowOf(d.activity()).getNextStartedActivity());
    }

    @Test
    public void allowInstallsOpensTheUnknownSourcesPage() {
        assertTrue(d.call(CH, "allowInstalls", null).ok());
        Intent settings = shadowOf(d.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings page is aimed at this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aGenuineNewerUpdateIsInspectedAndInstalled() throws Exception {
        File apk = genuine();
        assertEquals("success {\"build\":7,\"version\":\"7.0\"}", call("inspect", apk.getPath(), "7.0", 7).toString());
        // inspect accepts either a matching version and build or no values at all; with nulls it
        // still reports the 7.0 and 7 read from the APK.
        assertEquals("success {\"build\":7,\"version\":\"7.0\"}", call("inspect", apk.getPath(), null, null).toString());
        // Until installs from unknown sources are allowed the call answers "permission" and opens
        // nothing; once setCanRequestPackageInstalls(true) is set it answers "opened".
        assertEquals("success \"permission\"", call("install", apk.getPath(), "7.0", 7).toString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success \"opened\"", call("install", apk.getPath(), "7.0", 7).toString());
        Intent install = shadowOf(d.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI under the package's .updates authority instead of a
        // file path, and the read-permission flag lets it open that URI.
        assertEquals("content://" + app.getPackageName() + ".updates/updates/genuine.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void everyCheckRejects() throws Exception {
        File apk = genuine();
        String pkg = app.getPackageName();
        // Each case changes one thing from the genuine APK, so the label passed as the assert
        // message names the check that must refuse it.
        rejected("no path", call("inspect", null, "7.0", 7));
        File outside = new File(app.getFilesDir(), "genuine.apk");
        Files.copy(apk.toPath(), outside.toPath());
        rejected("outside the update folder", call("inspect", outside.getPath(), "7.0", 7));
        // The text starts inside updates but resolves into the files dir, so the folder check only
        // holds if it compares resolved paths.
        rejected("escaping the folder", call("inspect", updates + "/../../files/genuine.apk", "7.0", 7));
        File text = new File(updates, "text.apk");
        Files.write(text.toPath(), "not an archive".getBytes());
        // Neither condition is enough alone: content that is not an archive fails under an .apk
        // name, and the real archive fails under a .zip name.
        rejected("not an APK", call("inspect", text.getPath(), null, null));
        File named = new File(updates, "genuine.zip");
        Files.copy(apk.toPath(), named.toPath());
        rejected("not named .apk", call("inspect", named.getPath(), null, null));
        rejected("another package", call("inspect", apk("other.apk", "org.example.other", 7, "7.0", new File(UpdateDevice.KEYSTORE)).getPath(), null, null));
        rejected("another version", call("inspect", apk.getPath(), "7.1", 7));
        // Version or build, when given, must equal the values inside the APK, 7.0 and 7.
        rejected("another build", call("inspect", apk.getPath(), "7.0", 8));
        rejected("not newer", call("inspect", apk("old.apk", pkg, 5, "5.0", new File(UpdateDevice.KEYSTORE)).getPath(), null, null));
        File stranger = UpdateDevice.keystore(new File(APKS, "stranger.p12"));
        // stranger.p12 is a new keystore, so this APK differs from the genuine one only in its
        // signer.
        rejected("another signer", call("inspect", apk("stranger.apk", pkg, 7, "7.0", stranger).getPath(), null, null));
        rejected("unsigned", call("inspect", apk("unsigned.apk", pkg, 7, "7.0", null).getPath(), null, null));
        // inspect allows null version and build, but install requires both.
        rejected("install needs version and build", call("install", apk.getPath(), null, null));
        // Unlike the other cases, this one compares the whole message text that install returns
        // for an APK with a foreign signer.
        assertEquals("error APK_REJECTED 安装包签名与当前应用不一致",
                call("install", new File(updates, "stranger.apk").getPath(), "7.0", 7).toString());
    }
}
