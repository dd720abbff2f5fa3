/*
 * Does the work behind one document-picker result, chosen by the request's method name. Images,
 * fonts, dictionaries and books are checked by name and copied into temp files under
 * host.documentDir. Linked books and references are kept in place instead: the code takes a
 * persistable read permission and asks linkedState for a reference. Single-file picks throw on any
 * failure, while dictionary and book batches record an error entry for the failed item and go on.
 * Any other method checks and stores the URI as the sync document in documentPrefs.
 */
package app.platform;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import widget.WidgetHelper;

public final class ImportTask implements Function0<Object> {
    public final PendingRequest request;
    public final BookDocumentChannel host;
    public final Uri uri;
    public final Intent intent;
    public final LinkedHashSet uris;

    public ImportTask(PendingRequest request, BookDocumentChannel host, Uri uri, Intent intent, LinkedHashSet uris) { this.request = request; this.host = host; this.uri = uri; this.intent = intent; this.uris = uris; }
    @Override public final Object invoke() {
        try {
            String method = request.method;
            // A folder pick needs no copy, so it answers null.
            if ("selectScanFolder".equals(method)) {
                return null;
            }
            if ("pickImage".equals(method)) {
                String name = host.queryDisplayName(uri, "图片");
                // If the copy fails, the temp file is deleted before the error propagates, so no
                // partial copy remains.
                File target = File.createTempFile("artwork-", ".image", host.documentDir);
                // The limit argument is 20 × 1,048,576 = 20,971,520 bytes (20 MiB).
                try { host.copyDocument(uri, target, 20 * 1048576); } catch (Exception error) { target.delete(); throw error; }
                return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("path", target.getPath()));
            }
            if ("pickFont".equals(method)) {
                String name = host.queryDisplayName(uri, "wenku8.wenku8sync");
                // With no dot the whole name is tested, so only a name ending in .ttf or .otf, in
                // any case, passes, e.g. "Serif.TTF" gives "ttf".
                if (!ArraysKt.toSet(new String[]{"ttf", "otf"}).contains(StringsKt.substringAfterLast(name, '.', name).toLowerCase(Locale.ROOT)))
                    throw new IllegalArgumentException("请选择 TTF 或 OTF 字体");
                File target = File.createTempFile("import-", ".source", host.documentDir);
                // Same delete-on-failure as the image branch, with 32 MiB (33,554,432 bytes).
                try { host.copyDocument(uri, target, 32 * 1048576); } catch (Exception error) { target.delete(); throw error; }
                return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("path", target.getPath()));
            }
            if ("pickDictionaryFiles".equals(method)) {
                // Checked before any copy, so 65 URIs reject the whole batch.
                if (uris.size() > 64) throw new IllegalArgumentException("一次最多选择 64 个词典文件");
                ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(uris, 10));
                // Results follow the set's insertion order, one entry per URI.
                for (Uri itemUri : (LinkedHashSet<Uri>) uris) {
                    String itemName = "所选词典";
                    File destination = null;
                    try {
                        itemName = host.queryDisplayName(itemUri, "wenku8.wenku8sync");
                        // Matches only at the end of the name, ignoring case, so "a.IDX.gz" and
                        // "b.dict.dz" pass but "a.gz" does not.
                        if (!Pattern.compile("\\.(mdx|mdd|mobi|ifo|idx(?:\\.gz)?|dict(?:\\.dz)?|syn|zip)$",
                                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(itemName).find()) throw new IllegalArgumentException("请选择 MDX、MDD、MOBI 词典、StarDict 文件或 ZIP 词典包");
                        destination = File.createTempFile("import-", ".source", host.documentDir);
                        // 512 × 1,048,576 = 536,870,912 bytes (512 MiB).
                        host.copyDocument(itemUri, destination, 512 * 1048576);
                        results.add(MapsKt.mapOf(new Pair<>("name", itemName), new Pair<>("path", destination.getPath())));
                    } catch (Exception error) {
                        // Removes a partly copied temp file. destination stays null when the
                        // failure came before it was created.
                        if (destination != null) destination.delete();
                        results.add(MapsKt.mapOf(new Pair<>("name", itemName),
                                new Pair<>("error", error.getMessage() != null ? error.getMessage() : "无法读取所选词典")));
                    }
                }
                return results;
            }
            if ("pickBooks".equals(method)) {
                ArrayList results = new ArrayList(CollectionsKt.collectionSizeOrDefault(uris, 10));
                for (Uri itemUri : (LinkedHashSet<Uri>) uris) {
                    String itemName = "所选文件";
                    File destination = null;
                    try {
                        itemName = host.queryDisplayName(itemUri, "wenku8.wenku8sync");
                        if (!WidgetHelper.containsLowercaseName(itemName)) throw new IllegalArgumentException("请选择支持的电子书或文档");
                        // The check above already passed, so linkOriginals alone picks the link
                        // path. linkText picks it only for names ending in .txt, in any case.
                        if ((request.linkOriginals && WidgetHelper.containsLowercaseName(itemName))
                                || (request.linkText && StringsKt.endsWith(itemName, ".txt", true))) {
                            try {
                                // Without a lasting grant the link could not be read later. A
                                // denial becomes this item's error entry through the catch below.
                                host.activity.getContentResolver().takePersistableUriPermission(itemUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException denied) {
                                throw new IllegalStateException("文件提供方未授予长期读取权限，请选择「复制到应用」导入");
                            }
                            results.add(MapsKt.mapOf(new Pair<>("name", itemName),
                                    new Pair<>("reference", host.linkedState.getOrCreateReference(itemUri, itemUri))));
                            // A linked item is never copied, so no temp file exists for it.
                            continue;
                        }
                        if (request.deferred) {
                            // Deferred imports store an authorization from the import sessions
                            // instead of copying now.
                            results.add(((ImportSessions) host.imports.importer.getValue()).createAuthorization(itemUri, itemName)); continue;
                        }
                        destination = File.createTempFile("import-", ".source", host.documentDir);
                        host.copyDocument(itemUri, destination, 512 * 1048576);
                        results.add(MapsKt.mapOf(new Pair<>("name", itemName), new Pair<>("path", destination.getPath())));
                    } catch (Exception error) {
                        if (destination != null) destination.delete();
                        // getStorageErrorMessage turns the failure into the item's error text, and
                        // the batch goes on with the next URI.
                        results.add(MapsKt.mapOf(new Pair<>("name", itemName),
                                new Pair<>("error", WidgetHelper.getStorageErrorMessage(error))));
                    }
                }
                return results;
            }
            if (ArraysKt.toSet(new String[]{"pickTextReference", "pickOriginalReference"}).contains(method)) {
                String name = host.queryDisplayName(uri, "wenku8.wenku8sync");
                // The text reference needs a .txt name, while the original reference uses the same
                // name test as book imports.
                boolean supported = "pickTextReference".equals(method) ? StringsKt.endsWith(name, ".txt", true) : WidgetHelper.containsLowercaseName(name);
                if (!supported) throw new IllegalArgumentException("请选择原来的书籍文件");
                // Unlike pickBooks, a SecurityException here is not caught and leaves invoke().
                host.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("reference", host.linkedState.getOrCreateReference(uri, uri)));
            }
            if ("pickBook".equals(method)) {
                String name = host.queryDisplayName(uri, "wenku8.wenku8sync");
                if (!WidgetHelper.containsLowercaseName(name)) throw new IllegalArgumentException("请选择支持的电子书或文档");
                // A fixed name, so each single-book pick overwrites the previous copy.
                File source = new File(host.documentDir, "import-source");
                host.copyDocument(uri, source, 512 * 1048576);
                return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("path", source.getPath()));
            }
            // Any other request chooses or creates the sync document.
            if (!host.supportsWrite(uri)) throw new IllegalArgumentException("此云文档不支持写入，请选择可编辑的同步文件");
            // Keeps only the read and write bits the picker granted. Both are needed, e.g. a
            // read-only grant is refused.
            int grants = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if ((grants & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 || (grants & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0)
                throw new IllegalArgumentException("云端未授予读写权限，请重新选择");
            // Persists exactly the granted bits so the document stays readable and writable later.
            host.activity.getContentResolver().takePersistableUriPermission(uri, grants);
            // commit() writes at once and reports failure. sync_new is true only when the document
            // was created.
            if (!host.documentPrefs.edit().putString("sync_uri", uri.toString()).putBoolean("sync_new", "createSync".equals(method)).commit())
                throw new IllegalStateException("Check failed.");
            String name = host.queryDisplayName(uri, "wenku8.wenku8sync");
            // A URI with no authority reports an empty string.
            return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("authority", uri.getAuthority() == null ? "" : uri.getAuthority()), new Pair<>("created", "createSync".equals(method)));
        } catch (Throwable thrown) {
            // Any failure, checked or not, reaches the caller as thrown.
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions through unchanged, since invoke() declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
