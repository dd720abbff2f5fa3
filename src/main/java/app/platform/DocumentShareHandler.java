/*
 * Serves Flutter method-channel calls for keeping the screen on, sharing text or an image, saving
 * images to the gallery, and opening the system document picker for backups, book sources and
 * legacy record folders. Three fields, pendingResult, pendingExport and operationActive, act as a
 * busy gate: image, gallery and picker calls are refused while any of them is set, and a call that
 * starts work stores its Result or a PendingExport before handing off. Image work is queued on a
 * single-thread executor. On API 28 and lower a gallery save first waits for the storage
 * permission and resumes in onGalleryPermission. importLegacyData reads a picked document tree and
 * returns its record files as UTF-8 text.
 */
package app.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import f3.AppUtils;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public final class DocumentShareHandler implements MethodCallHandler {
    /**
     * Per-file cap for legacy files and exported backups: 4 × 1024 × 1024 = 4,194,304 bytes.
     */
    private static final int MAX_LEGACY_DOCUMENT_BYTES = 4 * 1024 * 1024;
    /**
     * Cap on the sum of decoded legacy file sizes in one import, 8,388,608 bytes.
     */
    private static final int MAX_LEGACY_TOTAL_BYTES = 8 * 1024 * 1024;
    /**
     * Larger byte limit given to the PendingExport of an importBookSources pick instead of the 4
     * MiB one.
     */
    private static final int MAX_BOOK_SOURCE_BYTES = 16 * 1024 * 1024;
    /**
     * Most rows listChildren accepts from one folder before it throws.
     */
    private static final int MAX_LEGACY_DOCUMENTS = 10_000;
    /**
     * Request code passed with every document-picker intent.
     */
    private static final int DOCUMENT_PICKER_REQUEST = 8019;
    /**
     * Request code of the storage-permission request for a gallery save on API 28 and lower.
     */
    private static final int GALLERY_PERMISSION_REQUEST = 8022;

    /**
     * Holds the Activity under the first constructor and a library name string under the second.
     * onMethodCall, listChildren and importLegacyData cast it to Activity, so they need the first
     * constructor.
     */
    public final Object activity;
    /**
     * Holds the single-thread ExecutorService, or an assets directory string under the
     * configuration constructor.
     */
    public final Object executor;
    /**
     * Result of the in-flight shareImage or gallery save. Non-null means busy for every gated
     * call.
     */
    public Object pendingResult;
    /**
     * PendingExport of the open document picker. Non-null also means busy.
     */
    public Object pendingExport;
    /**
     * When true, every gated call answers busy and onGalleryPermission drops its answer.
     */
    public boolean operationActive;
    /** The image of a gallery save that waits for the storage permission (request 8022). */
    public ImageData pendingImage;

    public DocumentShareHandler(final Activity activity) {
        this.activity = activity;
        // One worker thread, so queued image tasks run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    // The same fields also carry plain configuration values, with defaults for missing ones.
    public DocumentShareHandler(final String libraryName, final String assetsDir, final String policy,
                                final String libraryDir, final boolean enabled) {
        // Null arguments fall back to the defaults shown. libraryDir is stored as given, null
        // included.
        activity = libraryName == null ? "libapp.so" : libraryName;
        executor = assetsDir == null ? "flutter_assets" : assetsDir;
        pendingResult = libraryDir;
        pendingExport = policy == null ? "" : policy;
        operationActive = enabled;
    }

    /**
     * Lists the direct children of documentId inside the granted tree. It returns id, display
     * name, directory flag and last-modified time in cursor order.
     */
    public static ArrayList<LegacyRecordDocument> listChildren(final Uri treeUri, final DocumentShareHandler handler,
                                                        final String documentId) {
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
        // Column order matters: the reads below fetch these by index 0 to 3.
        final String[] projection = {"document_id", "_display_name", "mime_type", "last_modified"};
        final Cursor cursor = ((Activity) handler.activity).getContentResolver()
                .query(childrenUri, projection, null, null, null);
        // A null cursor means the provider could not answer the query. That becomes an exception
        // rather than an empty list.
        if (cursor == null) {
            throw new IllegalStateException("Folder is not readable");
        }
        final ArrayList<LegacyRecordDocument> entries;
        // try-with-resources closes the cursor even when the size check throws.
        try (Cursor rows = cursor) {
            entries = new ArrayList<>();
            while (rows.moveToNext()) {
                // Checked before each add, so exactly 10,000 rows pass and the 10,001st throws.
                if (entries.size() >= MAX_LEGACY_DOCUMENTS) {
                    throw new IllegalStateException("Folder too large");
                }
                // A row counts as a folder only when its MIME type is the documents-provider
                // directory type. Every other type is a file.
                entries.add(new LegacyRecordDocument(rows.getString(0), rows.getString(1),
                        "vnd.android.document/directory".equals(rows.getString(2)), rows.getLong(3)));
            }
        }
        return entries;
    }

    /**
     * Picks the folder that holds the legacy record files, then reads those files and any intro
     * volume files, each capped in size and strictly decoded as UTF-8. It returns a map with
     * "documents" (name to text and modifiedAt) and "skippedFiles". Any failure propagates
     * unchanged through sneakyThrow.
     */
    @SuppressWarnings("unchecked")
    public Map importLegacyData(final Uri treeUri) {
        try {
            // Lists the picked tree's root first. Only that list is scanned when choosing a
            // folder.
            final String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
            final ArrayList<LegacyRecordDocument> rootEntries = listChildren(treeUri, this, treeDocumentId);
            List<LegacyRecordDocument> entries = rootEntries;
            // lister is used for every folder after the root.
            final LegacyTreeChildren lister = new LegacyTreeChildren(treeUri, this);

            // Search order: records in the root; else a saves folder in the root; else records in
            // a wenku8 folder; else a saves folder inside that wenku8 folder.
            boolean rootHasRecords = false;
            for (final LegacyRecordDocument entry : rootEntries) {
                if (!entry.directory && LocalDataFiles.localDataFileNames.contains(entry.name)) {
                    rootHasRecords = true;
                    break;
                }
            }
            // Folder names saves and wenku8 are matched ignoring case.
            if (!rootHasRecords) {
                // Fall back to a saves folder, directly or inside a wenku8 folder.
                LegacyRecordDocument savesFolder = null;
                for (final LegacyRecordDocument entry : rootEntries) {
                    if (entry.directory && entry.name.equalsIgnoreCase("saves")) {
                        savesFolder = entry;
                        break;
                    }
                }
                // A root saves folder is taken without checking its contents. If it has no record
                // files, the empty check below throws legacy_empty.
                if (savesFolder != null) {
                    entries = (List<LegacyRecordDocument>) lister.invoke(savesFolder.id);
                } else {
                    LegacyRecordDocument appFolder = null;
                    for (final LegacyRecordDocument entry : rootEntries) {
                        if (entry.directory && entry.name.equalsIgnoreCase("wenku8")) {
                            appFolder = entry;
                            break;
                        }
                    }
                    boolean found = false;
                    if (appFolder != null) {
                        entries = (List<LegacyRecordDocument>) lister.invoke(appFolder.id);
                        for (final LegacyRecordDocument entry : entries) {
                            if (!entry.directory && LocalDataFiles.localDataFileNames.contains(entry.name)) {
                                found = true;
                                break;
                            }
                        }
                        // A wenku8 folder without record files falls through to its own saves
                        // folder.
                        if (!found) {
                            LegacyRecordDocument nestedSaves = null;
                            for (final LegacyRecordDocument entry : entries) {
                                if (entry.directory && entry.name.equalsIgnoreCase("saves")) {
                                    nestedSaves = entry;
                                    break;
                                }
                            }
                            // found only means a folder was chosen, not that it holds record
                            // files. The legacyFiles check below still decides.
                            if (nestedSaves != null) {
                                entries = (List<LegacyRecordDocument>) lister.invoke(nestedSaves.id);
                                found = true;
                            }
                        }
                    }
                    // No record files in the root and no saves or wenku8 folder to fall back to.
                    if (!found) {
                        throw new CodedException("legacy_empty",
                                "未找到旧版记录，请选择含有 bookshelf_local.wk8 或 read_saves.wk8 的 saves 目录");
                    }
                }
            }

            // Only files whose names are in LocalDataFiles.localDataFileNames are imported as
            // records. Other files and folders in the chosen folder are ignored.
            final ArrayList<LegacyRecordDocument> legacyFiles = new ArrayList<>();
            for (final LegacyRecordDocument entry : entries) {
                if (!entry.directory && LocalDataFiles.localDataFileNames.contains(entry.name)) {
                    legacyFiles.add(entry);
                }
            }
            if (legacyFiles.isEmpty()) {
                throw new CodedException("legacy_empty",
                        "此目录没有旧版书架或阅读记录，请选择正确的 saves 目录");
            }

            // Unlike saves and wenku8, the intro folder name must match case exactly.
            LegacyRecordDocument introFolder = null;
            for (final LegacyRecordDocument entry : entries) {
                if (entry.directory && entry.name.equals("intro")) {
                    introFolder = entry;
                    break;
                }
            }
            // Record files come first in candidates, so they are read before volume files and take
            // their share of the 8 MiB total first.
            final ArrayList<LegacyRecordDocument> candidates = new ArrayList<>(legacyFiles);
            if (introFolder != null) {
                // Accepts a positive number of up to ten digits with no leading zero:
                // 12-volume.xml matches, 0-volume.xml and 012-volume.xml do not.
                final Pattern volumePattern = Pattern.compile("[1-9][0-9]{0,9}-volume\\.xml");
                for (final LegacyRecordDocument entry : listChildren(treeUri, this, introFolder.id)) {
                    if (!entry.directory && volumePattern.matcher(entry.name).matches()) {
                        candidates.add(entry);
                    }
                }
            }

            final LinkedHashMap<String, Map<String, Object>> documents = new LinkedHashMap<>();
            int skippedFiles = 0;
            // Counts only files that were read and decoded. Skipped or undecodable files do not
            // use the total budget.
            int totalBytes = 0;
            for (final LegacyRecordDocument entry : candidates) {
                final InputStream input = ((Activity) activity).getContentResolver()
                        .openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, entry.id));
                // A file the resolver cannot open is passed over without being counted in
                // skippedFiles.
                if (input == null) {
                    continue;
                }
                final byte[] bytes;
                try (InputStream stream = input) {
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    boolean skipped = false;
                    while (true) {
                        final int read = stream.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        // Both caps are checked per chunk. Example: with 7 MiB already imported, a
                        // 1.5 MiB file crosses the 8 MiB total on the chunk that would pass it,
                        // even though it is under 4 MiB.
                        if (output.size() + read <= MAX_LEGACY_DOCUMENT_BYTES
                                && output.size() + totalBytes + read <= MAX_LEGACY_TOTAL_BYTES) {
                            output.write(buffer, 0, read);
                            continue;
                        }
                        // Oversized record files abort the import; oversized volume files are skipped.
                        if (legacyFiles.contains(entry)) {
                            throw new CodedException("legacy_size",
                                    "旧版记录超过导入上限：单文件 4 MiB，总计 8 MiB");
                        }
                        skippedFiles++;
                        skipped = true;
                        break;
                    }
                    // null marks a skipped volume file. Bytes read so far are discarded.
                    bytes = skipped ? null : output.toByteArray();
                }
                if (bytes == null) {
                    continue;
                }
                try {
                    // REPORT makes any invalid UTF-8 throw instead of inserting replacement
                    // characters. The catch below then counts the file as skipped.
                    final String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString();
                    // Added only after decoding succeeds, so a failed decode does not use the
                    // budget.
                    totalBytes += bytes.length;
                    final Map<String, Object> document = new LinkedHashMap<>();
                    document.put("text", text);
                    document.put("modifiedAt", entry.modified);
                    // Keyed by display name, so a later file with the same name replaces the
                    // earlier text but keeps the first position.
                    documents.put(entry.name, document);
                } catch (final Exception ignored) {
                    skippedFiles++;
                }
            }

            // Succeeds if at least one record file made it into documents. Volume files alone are
            // not enough.
            for (final LegacyRecordDocument entry : legacyFiles) {
                if (documents.containsKey(entry.name)) {
                    final Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("documents", documents);
                    summary.put("skippedFiles", skippedFiles);
                    return summary;
                }
            }
            // Reached when every record file failed to open or failed UTF-8 decoding.
            throw new CodedException("legacy_encoding",
                    "旧版记录无法解码为 UTF-8，请选择旧版文库原始的 saves 目录");
        } catch (final Throwable error) {
            // The original throwable, CodedException included, is rethrown as-is. Writing throw
            // here only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(error);
        }
    }

    @Override
    public void onMethodCall(final MethodCall call, final Result result) {
        // These casts need the Activity constructor.
        final ExecutorService executor = (ExecutorService) this.executor;
        final Activity activity = (Activity) this.activity;
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "getKeepScreenOn":
                // Reports whether the keep-screen-on flag is set on this activity's window.
                result.success((activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
                return;
            case "keepScreenOn":
                // Only an exact Boolean true sets the flag. false, null or any other argument
                // clears it.
                if (Boolean.TRUE.equals(call.arguments())) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                result.success(null);
                return;
            case "shareText":
                String text = call.argument("text");
                if (text == null) {
                    text = "";
                }
                // Blank text, including a missing one turned into "" above, is rejected, as is
                // text over 10,000 UTF-16 chars.
                if (kotlin.text.StringsKt.isBlank(text) || text.length() > 10_000) {
                    result.error("input", "Invalid share text", null);
                    return;
                }
                try {
                    final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, text);
                    // A chooser is shown even when a default share target exists. A failure to
                    // start it becomes the share error.
                    activity.startActivity(Intent.createChooser(intent, "分享图书"));
                    result.success(null);
                } catch (final Exception ignored) {
                    result.error("share", "Share sheet did not open", null);
                }
                return;
            case "shareImage":
                final byte[] bytes = call.argument("bytes");
                // shareImage checks busy before it validates the image, so a busy call never
                // reaches AppUtils.isValidImage.
                if (pendingResult != null || pendingExport != null || operationActive) {
                    result.error("busy", "A document or share operation is already active", null);
                    return;
                }
                if (!AppUtils.isValidImage(bytes)) {
                    result.error("input", "Invalid excerpt image", null);
                    return;
                }
                // Set before queuing, so any gated call made while the task runs answers busy.
                pendingResult = result;
                executor.execute(new R.TaskRunner(this, bytes, result, 4));
                return;
            case "exportImage":
            case "saveBookImage":
            case "saveImageToGallery":
                // These three leave the switch and continue with the gallery code after it.
                break;
            case "exportBackup":
            case "importLegacyData":
            case "importBackup":
            case "importBookSources":
                if (pendingExport != null || pendingResult != null || operationActive) {
                    result.error("busy", "A document operation is already active", null);
                    return;
                }
                final boolean selectBookSources = call.method.equals("importBookSources");
                // Only exportBackup carries text. A non-null exportText is what selects the
                // create-document branches below.
                final String exportText = call.method.equals("exportBackup") ? call.<String>argument("text") : null;
                final boolean legacy = call.method.equals("importLegacyData");
                // The limit is on UTF-8 bytes, not characters. For example, 1.5 million three-byte
                // Chinese characters make 4.5 million bytes and are refused. Missing text gets the
                // same size error.
                if (call.method.equals("exportBackup") && (
                        exportText == null || exportText.getBytes(StandardCharsets.UTF_8).length
                        > MAX_LEGACY_DOCUMENT_BYTES)) {
                    result.error("size", "Backup exceeds the document limit", null);
                    return;
                }
                // Legacy import picks a folder tree, exportBackup creates a file, and the other
                // two open an existing file.
                final Intent picker = new Intent(legacy
                        ? Intent.ACTION_OPEN_DOCUMENT_TREE
                        : exportText == null
                        ? Intent.ACTION_OPEN_DOCUMENT
                        : Intent.ACTION_CREATE_DOCUMENT)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Tree pickers take no category or MIME type, so these extras go only to file
                // pickers.
                if (!legacy) {
                    picker.addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(exportText == null ? "*/*" : "application/json");
                    if (exportText == null && !selectBookSources) {
                        picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                "application/json", "text/plain", "application/octet-stream"});
                    } else if (exportText != null) {
                        String name = call.argument("name");
                        picker.putExtra(Intent.EXTRA_TITLE,
                                name == null ? "wenku8-backup.json" : name);
                    }
                }
                // Stored before the picker starts, so calls made while it is open answer busy.
                pendingExport = new PendingExport(result, exportText, legacy,
                        selectBookSources ? MAX_BOOK_SOURCE_BYTES : MAX_LEGACY_DOCUMENT_BYTES);
                try {
                    // Only the tree picker is wrapped in a chooser with a title. Both forms use
                    // request code 8019.
                    activity.startActivityForResult(
                            legacy ? Intent.createChooser(picker, "选择旧版记录目录") : picker,
                            DOCUMENT_PICKER_REQUEST);
                } catch (final Exception ignored) {
                    // Cleared so a picker that never opened does not leave the gate busy.
                    pendingExport = null;
                    result.error("picker", "Document picker could not open", null);
                }
                return;
            default:
                result.notImplemented();
                return;
        }

        // Gallery saves pass the same busy gate as the other image and picker calls.
        if (pendingExport != null || pendingResult != null || operationActive) {
            result.error("busy", "请先完成当前图片、文件或分享操作", null);
            return;
        }
        final boolean book = call.method.equals("saveBookImage");
        final ImageData savedImage;
        try {
            // saveBookImage and the other two gallery calls prepare the image through different
            // AppUtils methods, with the same name and bytes arguments.
            savedImage = book
                    ? AppUtils.prepareBookImage(
                    call.<String>argument("name"),
                    call.<byte[]>argument("bytes"))
                    : AppUtils.prepareGalleryImage(
                    call.<String>argument("name"),
                    call.<byte[]>argument("bytes"));
        } catch (final Exception ignored) {
            // Any exception from preparation becomes one gallery_input error. pendingResult is not
            // yet set here.
            result.error("gallery_input", "图片格式或大小无效", null);
            return;
        }
        // Set before the permission branch, so onGalleryPermission finds the result to answer.
        pendingResult = result;
        // Only API 28 and lower need WRITE_EXTERNAL_STORAGE for the save. Newer versions skip this
        // check and queue the save directly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingImage = savedImage;
            try {
                activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        GALLERY_PERMISSION_REQUEST);
            } catch (final Exception ignored) {
                // Both are reset so a request that never started does not leave the gate busy.
                pendingResult = null;
                pendingImage = null;
                result.error("gallery_permission",
                        "无法获得相册写入权限，请在系统设置中允许后重试", null);
            }
            // Returns without queuing the save; onGalleryPermission continues it.
            return;
        }
        // pendingResult stays set while the queued save runs.
        executor.execute(new R.TaskRunner(this, savedImage, result, 9));
    }

    /**
     * Continues the gallery save held by request 8022: granted queues it, denied answers
     * gallery_permission. A released handler or a cleared request drops the answer.
     */
    public void onGalleryPermission(final boolean granted) {
        final ImageData image = pendingImage;
        final Result result = (Result) pendingResult;
        // Cleared before the checks, so a repeated permission callback finds nothing to continue.
        pendingImage = null;
        if (operationActive || image == null || result == null) {
            return;
        }
        if (granted) {
            ((ExecutorService) executor).execute(new R.TaskRunner(this, image, result, 9));
            return;
        }
        // Cleared before answering so the next gated call is not refused as busy.
        pendingResult = null;
        result.error("gallery_permission", "无法获得相册写入权限，请在系统设置中允许后重试", null);
    }

    // Rethrows checked I/O errors without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T erases to Throwable, so the cast is not checked and the original throwable is thrown
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(error).
        throw (T) thrown;
    }
}
