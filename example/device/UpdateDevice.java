package device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The device's part of app updates under Robolectric: the installed app's signer, and a package
 * manager that reads an APK archive (package, version and signer) as a device does. An update APK
 * is made with Debian's aapt and the JDK's keytool and jarsigner (buildApk, or the same commands by
 * hand). The console and the tests call install() and have {@link DevicePackageManager} among their shadows.
 */
public final class UpdateDevice {
    /** The key the installed app is signed with; keytool makes it on first use. */
    public static final String KEYSTORE = "target/device/app-signer.p12";
    public static final String ALIAS = "app";
    public static final String PASSWORD = "android";
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private UpdateDevice() {
    }

    /** The installed app is signed by the key in KEYSTORE. */
    public static void install(Context context) throws Exception {
        signInstalledApp(context, keystore(new File(KEYSTORE)));
    }

    /** Makes a PKCS12 keystore with one RSA key under ALIAS, unless it exists. */
    public static File keystore(File file) throws Exception {
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            run("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", ALIAS, "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "10000", "-dname", "CN=" + file.getName());
        }
        return file;
    }

    public static void signInstalledApp(Context context, File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
                signingInfo(new Certificate[] {store.getCertificate(ALIAS)});
    }

    /** An APK of pkg with that build and version, signed with keystore's key (unsigned when null). */
    public static File buildApk(File apk, String pkg, long build, String version, File keystore) throws Exception {
        apk.getParentFile().mkdirs();
        File manifest = new File(apk.getPath() + ".src", "AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"" + ANDROID + "\" package=\"" + pkg
                + "\" android:versionCode=\"" + build + "\" android:versionName=\"" + version
                + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        if (keystore != null) {
            run("jarsigner", "-keystore", keystore.getPath(), "-storepass", PASSWORD, apk.getPath(), ALIAS);
        }
        manifest.delete();
        manifest.getParentFile().delete();
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command[0] + " failed: " + output);
        }
    }

    /** The manifest's package, versionCode and versionName, and the jar signature's signer. */
    @SuppressWarnings("deprecation")
    static PackageInfo read(File apk, int flags) throws Exception {
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        int cookie = (Integer) AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        if (cookie == 0) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        try (XmlResourceParser parser = assets.openXmlResourceParser(cookie, "AndroidManifest.xml")) {
            int type;
            do {
                type = parser.next();
            } while (type != XmlResourceParser.START_TAG && type != XmlResourceParser.END_DOCUMENT);
            if (type != XmlResourceParser.START_TAG || !parser.getName().equals("manifest")) {
                return null;
            }
            info.packageName = parser.getAttributeValue(null, "package");
            info.setLongVersionCode(parser.getAttributeIntValue(ANDROID, "versionCode", 0));
            info.versionName = parser.getAttributeValue(ANDROID, "versionName");
        }
        Certificate[] signers = signers(apk);
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = signingInfo(signers);
        }
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && signers != null) {
            info.signatures = signatures(signers);
        }
        return info;
    }

    /** The certificates that sign every entry, or null when an entry is unsigned or signed by others than the rest. */
    static Certificate[] signers(File apk) throws Exception {
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes(); // the certificates are known once the entry is read (and verified)
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || signers != null
                        && !new HashSet<>(Arrays.asList(certificates)).equals(new HashSet<>(Arrays.asList(signers)))) {
                    return null;
                }
                signers = certificates;
            }
        }
        return signers;
    }

    static SigningInfo signingInfo(Certificate[] certificates) throws Exception {
        if (certificates == null) {
            return null;
        }
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures(certificates));
        return info;
    }

    static Signature[] signatures(Certificate[] certificates) throws Exception {
        Signature[] signatures = new Signature[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
            signatures[i] = new Signature(certificates[i].getEncoded());
        }
        return signatures;
    }
}
