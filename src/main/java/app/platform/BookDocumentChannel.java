/*
 * Connects Flutter method calls to Android document access: most methods are wrapped as numbered
 * actions and queued on one background executor through runAsync, while picker-style methods build
 * a system intent and launch it from the activity with startActivityForResult. At most one picker
 * request is outstanding at a time; pendingCall holds its method and Result, and picker methods
 * arriving while it is set fail with "busy". Helpers validate staged cache paths, compare files,
 * read provider flags and display names, and copy documents. The constructor creates the document
 * cache directory and two preference stores, one of which backs a DocumentAccessor with an
 * insertion-ordered open-file map.
 */
package app.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import parsing.JsonValueParser;
import storage.UriRegistry;
import library.BookLibrary;
import kotlin.text.StringsKt;
import app.widget.ReadingCardSupport;

public final class BookDocumentChannel implements MethodCallHandler {
    public final Activity activity;
    public final JsonValueParser guard = new JsonValueParser(23);
    public final UriRegistry imports;
    public final BookLibrary opens;
    /**
     * A single worker thread runs queued actions one at a time, in the order runAsync submitted
     * them.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final SharedPreferences documentPrefs;
    public final DocumentAccessor linkedState;
    public final File documentDir;
    /**
     * While true, runAsync rejects new work with a "closed" error instead of queuing it.
     */
    public boolean closed;
    /**
     * Holds the one in-flight picker or permission request; null means a new picker may start.
     */
    public PendingRequest pendingCall;

    public BookDocumentChannel(
            Activity activity,
            UriRegistry imports,
            BookLibrary opens
    ) {
        this.activity = activity;
        this.imports = imports;
        this.opens = opens;
        documentPrefs = activity.getSharedPreferences("book_documents", Activity.MODE_PRIVATE);
        File dir = new File(activity.getCacheDir(), "book-documents");
        // The mkdirs result is ignored, so an existing directory is not an error.
        dir.mkdirs();
        documentDir = dir;
        DocumentAccessor accessor = new DocumentAccessor();
        accessor.context = activity;
        accessor.preferences = activity.getSharedPreferences("linked_book_documents", Activity.MODE_PRIVATE);
        // A LinkedHashMap keeps open files in insertion order.
        accessor.openFiles = new LinkedHashMap<>();
        linkedState = accessor;
    }

    @Override
    public final void onMethodCall(MethodCall call, final Result result) {
        // A call with no method name is answered as not implemented rather than falling into the
        // switch.
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            // Each asynchronous case wraps a numbered SyncQuery (no call arguments) or CallAction
            // (with the call); runAsync's flag is true only for the linked-document reads and
            // prepares.
            case "syncInfo":
                runAsync(result, false, new SyncQuery(this, 1));
                return;
            case "writeSync":
                runAsync(result, false, new CallAction(this, call, 9));
                return;
            case "readSync":
                runAsync(result, false, new SyncQuery(this, 2));
                return;
            case "recoverSync":
                runAsync(result, false, new CallAction(call, this, 11));
                return;
            case "disconnectSync":
                runAsync(result, false, new SyncQuery(this, 3));
                return;
            case "scanFolderInfo":
                runAsync(result, false, new SyncQuery(this, 4));
                return;
            case "finishBookScan":
                runAsync(result, false, new SyncQuery(this, 0));
                return;
            case "disconnectScanFolder":
                runAsync(result, false, new SyncQuery(this, 6));
                return;
            case "pendingBookOpen":
                runAsync(result, false, new SyncQuery(this, 5));
                return;
            case "resolveBookOpen":
                runAsync(result, false, new CallAction(this, call, 3));
                return;
            case "finishBookOpen":
                runAsync(result, false, new CallAction(this, call, 10));
                return;
            case "deleteBookOpenSource":
                runAsync(result, false, new CallAction(this, call, 14));
                return;
            case "scanBooks":
                runAsync(result, false, new SyncQuery(this, 7));
                return;
            case "scanFormats":
                runAsync(result, false, new SyncQuery(this, 8));
                return;
            case "decodeTextFile":
                runAsync(result, false, new CallAction(this, call, 13));
                return;
            case "decodeText":
                runAsync(result, false, new CallAction(this, call, 12));
                return;
            case "prepareBook":
                runAsync(result, false, new CallAction(this, call, 8));
                return;
            case "stageImportBook":
                runAsync(result, false, new CallAction(this, call, 5));
                return;
            case "stagedTextReference":
                runAsync(result, false, new CallAction(this, call, 4));
                return;
            case "markScanBook":
                runAsync(result, false, new CallAction(this, call, 6));
                return;
            case "setScanAutomatic":
                runAsync(result, false, new CallAction(this, call, 15));
                return;
            case "setScanFormats":
                runAsync(result, false, new CallAction(this, call, 16));
                return;
            case "stageScanBook":
                runAsync(result, false, new CallAction(this, call, 17));
                return;
            case "linkScanBook":
                runAsync(result, false, new CallAction(this, call, 18));
                return;
            case "openLinkedDocument":
                runAsync(result, true, new CallAction(this, call, 0));
                return;
            case "closeLinkedDocument":
                runAsync(result, false, new CallAction(this, call, 1));
                return;
            case "prepareLinkedDocument":
                runAsync(result, true, new CallAction(this, call, 2));
                return;
            case "inspectLinkedText":
                runAsync(result, true, new CallAction(this, call, 19));
                return;
            case "releaseLinkedText":
                runAsync(result, false, new CallAction(this, call, 22));
                return;
            case "pickBookOpenReference":
                // The busy check comes before any lookup so that a second picker never overwrites
                // the first request's Result.
                if (pendingCall != null) {
                    result.error("busy", "请先完成当前文件选择", null);
                    return;
                }
                final Uri sourceUri;
                // Failures in either lookup, such as an unknown id, end the call with a "document"
                // error and no picker is shown.
                try {
                    String id = call.argument("id");
                    GrantEntry grant = opens.findGrant(id == null ? "" : id);
                    Uri uri = opens.locateTarget(grant);
                    // Falls back to the grant's own URI when locateTarget finds no target.
                    sourceUri = uri != null ? uri : grant.uri;
                } catch (Exception exception) {
                    result.error("document", "文件请求已结束，请重新打开", null);
                    return;
                }
                Intent sourcePicker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                sourcePicker.addCategory(Intent.CATEGORY_OPENABLE);
                sourcePicker.setType("*/*");
                sourcePicker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The initial URI only hints where the picker opens; the user may still pick
                // elsewhere.
                sourcePicker.putExtra("android.provider.extra.INITIAL_URI", sourceUri);
                // The request is registered under the method name pickOriginalReference, not
                // pickBookOpenReference, and is set before launching so a failed launch can clear
                // it.
                pendingCall = new PendingRequest("pickOriginalReference", result, 20);
                try {
                    activity.startActivityForResult(sourcePicker, 8020);
                } catch (Exception exception) {
                    // Clearing here keeps a failed launch from blocking every later picker with
                    // "busy".
                    pendingCall = null;
                    result.error("picker", "系统文件选择器不可用", null);
                }
                return;
            case "selectAllScan":
                if (pendingCall != null) {
                    result.error("busy", "请先完成当前文件选择", null);
                    return;
                }
                pendingCall = new PendingRequest(call.method, result, 28);
                // Request code 8021 is answered by the all-files access flow
                try {
                    // On API 30 and above the app's all-files settings screen is opened; older
                    // versions request the READ_EXTERNAL_STORAGE runtime permission under the same
                    // request code.
                    if (Build.VERSION.SDK_INT >= 30) {
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        activity.startActivityForResult(new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                uri
                        ), 8021);
                    } else {
                        activity.requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 8021);
                    }
                } catch (Exception exception) {
                    pendingCall = null;
                    result.error("permission", "系统未提供共享存储授权，请选择指定文件夹", null);
                }
                return;
            // These methods leave the switch and share the intent-building code below; the default
            // label placed mid-switch still matches only unlisted names.
            case "createSync":
            case "openSync":
            case "selectScanFolder":
            case "pickBook":
            case "pickBooks":
            case "pickImage":
            case "pickFont":
            case "pickDictionaryFiles":
            case "pickTextReference":
            case "pickOriginalReference":
                break;
            default:
                result.notImplemented();
                return;
            case "releaseBooks":
                runAsync(result, false, new CallAction(call, this, 7));
                return;
            case "readLinkedText":
                runAsync(result, true, new CallAction(this, call, 20));
                return;
            case "readLinkedBytes":
                runAsync(result, true, new CallAction(this, call, 21));
                return;
        }
        // Only the picker methods that leave the switch reach this check; the asynchronous cases
        // returned earlier.
        if (pendingCall != null) {
            result.error("busy", "请先完成当前文件选择", null);
            return;
        }
        boolean createMode = "createSync".equals(call.method);
        boolean folderMode = "selectScanFolder".equals(call.method);
        boolean imageMode = "pickImage".equals(call.method);
        boolean dictionaryMode = "pickDictionaryFiles".equals(call.method);
        boolean bookMode = "pickBook".equals(call.method) || "pickBooks".equals(call.method);
        boolean multipleMode = "pickBooks".equals(call.method);
        boolean referenceMode = SetsKt.setOf(new String[]{"pickTextReference", "pickOriginalReference"}).contains(call.method);
        // A missing argument counts as false, because only Boolean.TRUE passes the equals test.
        boolean linkText = referenceMode
                || Boolean.TRUE.equals(call.argument("linkText"))
                || Boolean.TRUE.equals(call.argument("linkOriginals"));
        // For example, pickBook without link flags uses GET_CONTENT, pickBook with linkText uses
        // OPEN_DOCUMENT, pickFont uses OPEN_DOCUMENT and createSync uses CREATE_DOCUMENT.
        String action = createMode
                ? Intent.ACTION_CREATE_DOCUMENT
                : folderMode
                ? Intent.ACTION_OPEN_DOCUMENT_TREE
                : ((bookMode && !linkText) || imageMode || dictionaryMode)
                ? Intent.ACTION_GET_CONTENT
                : Intent.ACTION_OPEN_DOCUMENT;
        Intent intent = new Intent(action);
        // Tree selection takes no openable category or MIME type, so both are set only for file
        // picks.
        if (!folderMode) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Write access is requested only for createSync, openSync and unlinked book picks; fonts,
        // images, dictionaries, folders and linked text stay read-only.
        if (!folderMode
                && !"pickFont".equals(call.method)
                && !imageMode
                && !dictionaryMode
                && !linkText) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (imageMode) {
            intent.setType("image/*");
        }
        if (createMode) {
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, "文库同步.wenku8sync");
        }
        if ("pickBook".equals(call.method) || "pickBooks".equals(call.method)) {
            // The list ends with application/octet-stream so that files with no specific type can
            // still be chosen.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "text/*",
                    "application/epub+zip",
                    "application/zip",
                    "application/x-zip-compressed",
                    "application/x-mobipocket-ebook",
                    "application/vnd.amazon.ebook",
                    "application/pdf",
                    "application/rtf",
                    "application/xml",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/octet-stream"
            });
            if (multipleMode) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }
        if (dictionaryMode) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        boolean deferred = Boolean.TRUE.equals(call.argument("deferred"));
        boolean linkOriginals = Boolean.TRUE.equals(call.argument("linkOriginals"));
        // This constructor keeps the deferred, linkText and linkOriginals flags on the request
        // along with the method and Result.
        pendingCall = new PendingRequest(call.method, result, deferred, linkText, linkOriginals);
        try {
            activity.startActivityForResult(
                    folderMode || bookMode || imageMode || dictionaryMode
                            ? Intent.createChooser(
                            intent,
                            folderMode ? "选择支持文件夹授权的应用" : imageMode ? "选择图片应用" : "选择文件应用"
                    )
                    : intent,
                    8020
            );
        } catch (Exception exception) {
            pendingCall = null;
            result.error("picker", "系统文件选择器不可用", null);
        }
    }

    /**
     * Finishes a pending "selectAllScan" with a null success; when nothing is pending, or another
     * method is pending, it does nothing.
     */
    public final void completePendingSelection() {
        PendingRequest request = pendingCall;
        if (request == null || !"selectAllScan".equals(request.method)) {
            return;
        }
        // The field is cleared before success is called, so a new picker can start as soon as the
        // caller resumes.
        pendingCall = null;
        request.result.success(null);
    }

    // Compares two files byte by byte after a cheap length check
    public static boolean sameContent(File first, File second) throws IOException {
        if (first.length() != second.length()) {
            return false;
        }
        try (FileInputStream firstInput = new FileInputStream(first);
             FileInputStream secondInput = new FileInputStream(second)) {
            byte[] firstBuffer = new byte[64 * 1024];
            byte[] secondBuffer = new byte[64 * 1024];
            // Each pass reads up to 64 KiB from the first stream and then fills exactly that many
            // bytes from the second, looping because one read may return fewer bytes than asked.
            while (true) {
                int count = firstInput.read(firstBuffer);
                if (count < 0) {
                    // Once the first stream is exhausted, the files match only if the second
                    // stream is exhausted too.
                    return secondInput.read() < 0;
                }
                int offset = 0;
                while (offset < count) {
                    int read = secondInput.read(secondBuffer, offset, count - offset);
                    // The second stream ending early means the contents differ, even though the
                    // lengths were equal.
                    if (read < 0) {
                        return false;
                    }
                    offset += read;
                }
                for (int index = 0; index < count; index++) {
                    if (firstBuffer[index] != secondBuffer[index]) {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Queues the action wrapped in a CallbackRunnable with the Result and the linked-document
     * flag; after closed is set, the Result gets an error at once and nothing is queued.
     */
    public final void runAsync(final Result result, boolean linkedDocument, final Function0 action) {
        if (closed) {
            result.error("closed", "文件页面已关闭，请返回文库后重试", null);
            return;
        }
        executor.execute(new CallbackRunnable(action, this, result, linkedDocument, 0));
    }

    // Accepts only files staged in the document cache, the import root or the cloud import cache
    public final File resolveImportFile(String value) throws IOException {
        // Canonicalizing first resolves ".." and symbolic links, so a path like
        // "book-documents/../x" is judged by where it really points.
        File file = new File(value).getCanonicalFile();
        File cloudRoot = new File(activity.getCacheDir(), "cloud-book-import").getCanonicalFile();
        // The import root is checked only if its lazy workspace is already initialized, so
        // validation never creates it; the cloud root is a prefix test plus a separator, so nested
        // files pass but a sibling like "cloud-book-import2/a" fails.
        if (!file.isFile() || (!Objects.equals(file.getParentFile(), documentDir.getCanonicalFile())
                && (!imports.workspaceLazy.isInitialized()
                || !Objects.equals(file.getParentFile(), imports.rootDirectory().getCanonicalFile()))
                && !StringsKt.startsWith(file.getPath(), cloudRoot.getPath() + File.separator, false))) {
            throw new IllegalArgumentException("文件路径无效");
        }
        return file;
    }

    /**
     * Accepts only a regular file directly inside documentDir; files in its subdirectories fail
     * the parent comparison.
     */
    public final File resolveDocumentFile(String value) throws IOException {
        File file = new File(value).getCanonicalFile();
        if (!Objects.equals(file.getParentFile(), documentDir.getCanonicalFile()) || !file.isFile()) {
            throw new IllegalArgumentException("文件路径无效");
        }
        return file;
    }

    public final boolean supportsWrite(Uri uri) throws IOException {
        try (Cursor cursor = activity.getContentResolver().query(
                uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                null,
                null,
                null
        )) {
            // Returns false when the provider returns no cursor or no row; otherwise it tests the
            // FLAG_SUPPORTS_WRITE bit of the document flags.
            return cursor != null && cursor.moveToFirst()
                    && (cursor.getInt(0) & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
        }
    }

    /**
     * Delegates to ReadingCardSupport.copyToFile, passing maxBytes through unchanged.
     */
    public final void copyDocument(Uri source, File target, long maxBytes) {
        ReadingCardSupport.copyToFile(
                activity.getContentResolver(),
                source,
                target,
                maxBytes
        );
    }

    /**
     * Returns the provider's display name; the fallback is used when the cursor is null, has no
     * row or holds a null name, and try-with-resources closes the cursor.
     */
    public final String queryDisplayName(Uri uri, String fallback) {
        try (Cursor cursor = activity.getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(0);
                if (value != null) {
                    return value;
                }
            }
        }
        return fallback;
    }

}
