package pkg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import app.platform.VerifiedUpdate;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** This app's package facts, and the checks a downloaded update package must pass before install. */
public final class PackageHelper {
    /** The folder under the cache that updates are downloaded into; the FileProvider serves it. */
    public static final String UPDATE_FOLDER = "updates";

    public final Context context;

    /** mode is passed by the plugin (1) and changes nothing. */
    public PackageHelper(Context context, int mode) {
        this.context = context;
    }

    /** The long version code on API 28+, the int one before. */
    @SuppressWarnings("deprecation")
    public static long buildNumber(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    public static File updateFolder(Context context) {
        return new File(context.getCacheDir(), UPDATE_FOLDER);
    }

    /** Checks path; an empty version or a null build expects nothing of the archive's own. */
    public VerifiedUpdate inspectPackage(String path, String version, Long build) throws Exception {
        return verify(path, version, build, false);
    }

    /** Checks path before install; version and build must be given and match. */
    public VerifiedUpdate queryPackage(String path, String version, Long build) throws Exception {
        return verify(path, version, build, true);
    }

    /**
     * In order: a non-empty .apk file inside the update folder, an archive of this app's package,
     * the expected version and build, newer than the installed build, and signed by exactly the
     * installed app's signers. Each rejection throws with the reason as message.
     */
    private VerifiedUpdate verify(String path, String version, Long build, boolean exact) throws Exception {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("安装包路径为空");
        }
        final File file;
        final File root;
        try {
            file = new File(path).getCanonicalFile();
            root = updateFolder(context).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("安装包路径无效");
        }
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IllegalArgumentException("安装包不在更新目录中");
        }
        if (!file.isFile() || file.length() == 0
                || !file.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
            throw new IllegalArgumentException("安装包文件无效");
        }
        final String expectedVersion = version == null ? "" : version;
        if (exact && (expectedVersion.isEmpty() || build == null)) {
            throw new IllegalArgumentException("缺少安装包版本信息");
        }
        final PackageManager packageManager = context.getPackageManager();
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        final PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), flags);
        if (archive == null || archive.versionName == null) {
            throw new IllegalArgumentException("安装包无法解析");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new IllegalArgumentException("安装包不属于本应用");
        }
        final long archiveBuild = buildNumber(archive);
        if ((!expectedVersion.isEmpty() && !expectedVersion.equals(archive.versionName))
                || (build != null && build != archiveBuild)) {
            throw new IllegalArgumentException("安装包版本与发布信息不符");
        }
        final PackageInfo installed = packageManager.getPackageInfo(context.getPackageName(), flags);
        if (archiveBuild <= buildNumber(installed)) {
            throw new IllegalArgumentException("安装包版本不高于当前版本");
        }
        final Set<String> signers = signerDigests(archive);
        if (signers.isEmpty() || !signers.equals(signerDigests(installed))) {
            throw new IllegalArgumentException("安装包签名与当前应用不一致");
        }
        return new VerifiedUpdate(file, archive.versionName, archiveBuild);
    }

    /** SHA-256 of each signer certificate: the APK contents signers on API 28+, signatures before. */
    @SuppressWarnings("deprecation")
    static Set<String> signerDigests(PackageInfo info) throws Exception {
        final Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        final Set<String> digests = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                final StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    hex.append(String.format(Locale.ROOT, "%02x", b));
                }
                digests.add(hex.toString());
            }
        }
        return digests;
    }
}
