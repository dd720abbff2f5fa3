/*
 * Flutter plugin that takes documents opened into the app through VIEW intents and serves two
 * method channels. On engine attach it builds the staging registry, the book library and the
 * local-tools and book-documents channels, and both channels route through PluginMethodHandler. On
 * activity attach it creates the share handler and the document channel, registers for activity
 * results, permission results and new intents, and then handles the launch intent. A JSON VIEW
 * intent is read into pendingJson and pendingName for the Dart side to take. Other content or file
 * Uris are recorded once in the library and announced with bookOpenAvailable. release tears down
 * the activity-bound handlers on every activity detach and on engine detach.
 */
package app.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import app.widget.ReadingCardSupport;
import R.TaskRunner;
import storage.UriRegistry;
import app.tasks.DelayedRunnable;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import java.util.concurrent.ExecutorService;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import library.BookLibrary;

public final class BookImportPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener, PluginRegistry.RequestPermissionsResultListener {
    public MethodChannel documentsChannel;
    /**
     * Created in onAttachedToEngine and nulled on engine detach; onAttachedToActivity throws
     * IllegalStateException if this or stagingCache is still null.
     */
    public BookLibrary documentCache;
    public UriRegistry stagingCache;
    public MethodChannel localToolsChannel;
    /**
     * Rebuilt on each activity attach and nulled by release; while it is null, book-documents
     * calls are answered with NO_ACTIVITY and activity results for 8020 and 8021 are not consumed.
     */
    public BookDocumentChannel documentHandler;
    /**
     * Rebuilt on each activity attach and nulled by release; while it is null, local-tools calls
     * other than takePendingSourceJson get NO_ACTIVITY.
     */
    public DocumentShareHandler activityHandler;
    public ActivityPluginBinding binding;
    /**
     * Text of the last non-blank JSON file that was read; it is kept until takePendingSourceJson
     * hands it out and clears it together with pendingName.
     */
    public String pendingJson;
    public String pendingName;

    /**
     * Reads the intent's Uri as UTF-8 text capped at 16 MiB, finds a display name, resets the
     * activity intent to MAIN and, for non-blank text, stores both values as pending and notifies
     * the local-tools channel. Returns the text, or null when there is no Uri or activity, the
     * read fails or the text is blank.
     */
    public final String readSourceJson(Intent intent) {
        Uri data = intent.getData();
        Activity activity = null;
        ActivityPluginBinding activityPluginBinding = this.binding;
        if (activityPluginBinding != null) {
            activity = activityPluginBinding.getActivity();
        }
        String json = null;
        if (data != null && activity != null) {
            Object readResult;
            try {
                InputStream inputStream;
                // A file Uri is opened straight from its path; any other scheme goes through
                // ContentResolver, and a null stream from it counts as a failure.
                if (Intrinsics.areEqual(data.getScheme(), "file")) {
                    String path = data.getPath();
                    if (path == null) {
                        throw new IllegalStateException("文件路径无效");
                    }
                    inputStream = new FileInputStream(new File(path));
                } else {
                    inputStream = activity.getContentResolver().openInputStream(data);
                    if (inputStream == null) {
                        throw new IllegalStateException("无法读取这个文件");
                    }
                }
                String text;
                try {
                    // available() is only a hint for the first buffer size, never less than 8192
                    // bytes and never more than one byte past the limit.
                    int size = inputStream.available();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, Math.min(size, 16777217)));
                    // Reading stops once the limit is passed: 16,777,216 = 16 × 1024 × 1024.
                    byte[] buffer = new byte[8192];
                    int n;
                    // The size check runs before each read, so at most one 8192-byte chunk past
                    // the limit is buffered. A file of exactly 16,777,216 bytes reads once more,
                    // gets -1 and is accepted; a 20 MB file stops just past the limit and is
                    // rejected below.
                    while (byteArrayOutputStream.size() <= 16777216 && (n = inputStream.read(buffer)) >= 0) {
                        byteArrayOutputStream.write(buffer, 0, n);
                    }
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    if (byteArray.length > 16777216) {
                        throw new IllegalArgumentException("书源文件超过 16 MB");
                    }
                    text = new String(byteArray, Charsets.UTF_8);
                } catch (Throwable th) {
                    // closeFinally closes the stream without hiding the original exception, which
                    // the outer catch then turns into a Result failure.
                    CloseableKt.closeFinally(inputStream, th);
                    throw th;
                }
                inputStream.close();
                readResult = text;
            } catch (Throwable th) {
                // Every Throwable, including the size error, becomes a failure that is only
                // logged; json then stays null instead of the error propagating.
                readResult = ResultKt.createFailure(th);
            }
            Throwable failure = readResult instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) readResult).exception : null;
            if (failure != null) {
                Log.w("WenkuSourceJson", "read failed: " + failure.getMessage());
                readResult = null;
            }
            json = (String) readResult;
        }
        String lastPathSegment = null;
        if (data != null) {
            ContentResolver contentResolver = activity == null ? null : activity.getContentResolver();
            // For content Uris the first row's _display_name is used. If the query throws, returns
            // no row or holds null, the name falls back to the text after the last '/' of the last
            // path segment, as for other schemes.
            if (Intrinsics.areEqual(data.getScheme(), "content") && contentResolver != null) {
                Object queryResult;
                try {
                    queryResult = contentResolver.query(data, new String[]{"_display_name"}, null, null, null);
                } catch (Throwable th) {
                    queryResult = ResultKt.createFailure(th);
                }
                Cursor cursor = (Cursor) (queryResult instanceof kotlin.Result.Failure ? null : queryResult);
                if (cursor != null) {
                    try {
                        lastPathSegment = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
                if (lastPathSegment == null) {
                    String segment = data.getLastPathSegment();
                    if (segment != null) {
                        lastPathSegment = StringsKt.substringAfterLast(segment, '/', segment);
                    }
                }
            } else {
                String segment = data.getLastPathSegment();
                if (segment != null) {
                    lastPathSegment = StringsKt.substringAfterLast(segment, '/', segment);
                }
            }
        }
        String name = lastPathSegment;
        // Replace the VIEW intent so the same file is not picked up again
        if (activity != null) {
            // The copy keeps the original intent's extras and flags. The reset runs even when
            // reading failed, but only when an activity is attached.
            Intent mainIntent = new Intent(activity.getIntent());
            mainIntent.setAction("android.intent.action.MAIN");
            mainIntent.setData(null);
            mainIntent.setType(null);
            activity.setIntent(mainIntent);
        }
        if (json != null) {
            // Unread or blank text leaves any earlier pending values untouched.
            if (!StringsKt.isBlank(json)) {
                this.pendingJson = json;
                this.pendingName = name;
                Log.i("WenkuSourceJson", "pending length=" + json.length() + " name=" + name);
                MethodChannel methodChannel = this.localToolsChannel;
                if (methodChannel != null) {
                    // The notification passes no result callback, so the Dart side has to fetch
                    // the text with takePendingSourceJson.
                    methodChannel.invokeMethod("sourceJsonAvailable", null, null);
                }
                return json;
            }
        }
        return null;
    }

    /**
     * Detaches the listeners, then shuts down both activity-bound handlers. The share handler's
     * pending export and pending result are failed with code closed, keep-screen-on is cleared and
     * its executor is shut down. The document channel closes its open files, fails its pending
     * call and queues one last task. A repeat call finds everything null and does nothing more.
     */
    public final void release() {
        if (this.binding != null) {
            this.binding.removeActivityResultListener(this);
        }
        if (this.binding != null) {
            this.binding.removeRequestPermissionsResultListener(this);
        }
        if (this.binding != null) {
            this.binding.removeOnNewIntentListener(this);
        }
        this.binding = null;
        DocumentShareHandler documentShareHandler = this.activityHandler;
        if (documentShareHandler != null) {
            documentShareHandler.operationActive = true;
            final PendingExport pendingExport = (PendingExport) documentShareHandler.pendingExport;
            if (pendingExport != null) {
                // Outstanding Dart calls get an error here; otherwise they would never be answered
                // after the handler is dropped.
                pendingExport.result.error("closed", "Activity closed", null);
            }
            documentShareHandler.pendingExport = null;
            final MethodChannel.Result channelResult = (MethodChannel.Result) documentShareHandler.pendingResult;
            if (channelResult != null) {
                channelResult.error("closed", "Activity closed", null);
            }
            documentShareHandler.pendingResult = null;
            ((Activity) documentShareHandler.activity).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ((ExecutorService) documentShareHandler.executor).shutdown();
        }
        this.activityHandler = null;
        BookDocumentChannel bookDocumentChannel = this.documentHandler;
        if (bookDocumentChannel != null) {
            DocumentAccessor documentAccessor = bookDocumentChannel.linkedState;
            Iterable iterableList;
            // The map is marked closed, copied and cleared under its own lock. The files are
            // closed afterwards, outside the lock.
            synchronized ((LinkedHashMap) documentAccessor.openFiles) {
                documentAccessor.closed = true;
                iterableList = CollectionsKt.toList(((LinkedHashMap) documentAccessor.openFiles).values());
                ((LinkedHashMap) documentAccessor.openFiles).clear();
            }
            Iterator it = iterableList.iterator();
            while (it.hasNext()) {
                try {
                    ((Closeable) it.next()).close();
                } catch (Throwable th) {
                    // A failing close is swallowed, so one bad file does not keep the rest open.
                    ResultKt.createFailure(th);
                }
            }
            bookDocumentChannel.closed = true;
            PendingRequest pendingRequest = bookDocumentChannel.pendingCall;
            if (pendingRequest != null) {
                MethodChannel.Result pendingResult = pendingRequest.result;
                if (pendingResult != null) {
                    pendingResult.error("closed", "页面已关闭，请重试", null);
                }
            }
            bookDocumentChannel.pendingCall = null;
            // The task is queued before shutdown is called; shutdown comes after it, so no further
            // tasks are accepted.
            bookDocumentChannel.executor.execute(new DelayedRunnable(9, bookDocumentChannel));
            bookDocumentChannel.executor.shutdown();
        }
        this.documentHandler = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8019 belongs to the share handler, 8020 and 8021 to the document channel
        DocumentShareHandler documentShareHandler = this.activityHandler;
        if (documentShareHandler != null && requestCode == 8019) {
            // Request 8019 is consumed even when no export is pending.
            final PendingExport pendingExport = (PendingExport) documentShareHandler.pendingExport;
            if (pendingExport != null) {
                Uri uri;
                if (data == null) {
                    uri = null;
                } else {
                    uri = data.getData();
                }
                // Anything other than RESULT_OK with a Uri clears the request and answers at once:
                // false for a legacy request, null otherwise.
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    ((ExecutorService) documentShareHandler.executor).execute(new TaskRunner(pendingExport, documentShareHandler, uri, 5));
                } else {
                    documentShareHandler.pendingExport = null;
                    pendingExport.result.success(pendingExport.legacy ? Boolean.FALSE : null);
                }
            }
            return true;
        }
        BookDocumentChannel bookDocumentChannel = this.documentHandler;
        // Without a document channel, results are left for other listeners.
        if (bookDocumentChannel == null) {
            return false;
        }
        if (requestCode == 8021) {
            bookDocumentChannel.completePendingSelection();
            return true;
        }
        if (requestCode == 8020) {
            PendingRequest pendingRequest = bookDocumentChannel.pendingCall;
            // A late 8020 result with no pending call is consumed and ignored.
            if (pendingRequest == null) {
                return true;
            }
            MethodChannel.Result result = pendingRequest.result;
            String method = pendingRequest.method;
            // The pending call is cleared before any reply, so each request is answered once.
            bookDocumentChannel.pendingCall = null;
            if (resultCode != Activity.RESULT_OK || data == null) {
                result.success(null);
                return true;
            }
            // The ordered set keeps selection order and drops duplicates. For pickBooks and
            // pickDictionaryFiles, every ClipData item is added before getData(). For example,
            // picking A and B with data A gives [A, B], and A becomes the first Uri.
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            if (Intrinsics.areEqual(method, "pickBooks") || Intrinsics.areEqual(method, "pickDictionaryFiles")) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        linkedHashSet.add(clipData.getItemAt(i).getUri());
                    }
                }
            }
            Uri dataUri = data.getData();
            if (dataUri != null) {
                linkedHashSet.add(dataUri);
            }
            if (linkedHashSet.isEmpty()) {
                // A successful result that carries no Uri is answered with null, the same as a
                // cancel.
                result.success(null);
                return true;
            }
            Uri firstUri = (Uri) CollectionsKt.first(linkedHashSet);
            bookDocumentChannel.runAsync(result, false, new ImportTask(pendingRequest, bookDocumentChannel, firstUri, data, linkedHashSet));
            return true;
        }
        return false;
    }

    /**
     * Below API 30 selectAllScan asks for READ_EXTERNAL_STORAGE on request 8021; its answer
     * settles the pending selection as the settings screen does from API 30.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 8022 is the share handler's gallery save (storage permission below API 29).
        if (requestCode == 8022 && this.activityHandler != null) {
            // Only a first result of PERMISSION_GRANTED counts; an empty array, as Android gives
            // for an interrupted request, counts as denied.
            this.activityHandler.onGalleryPermission(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return true;
        }
        BookDocumentChannel bookDocumentChannel = this.documentHandler;
        if (requestCode != 8021 || bookDocumentChannel == null) {
            return false;
        }
        // Request 8021 is settled the same way here as in onActivityResult.
        bookDocumentChannel.completePendingSelection();
        return true;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.binding = binding;
        ActivityPluginBinding activityBinding = binding;
        Activity activity = activityBinding.getActivity();
        // Fresh handlers are built for each attach, including after a configuration change,
        // because release dropped the previous ones.
        this.activityHandler = new DocumentShareHandler(activity);
        UriRegistry uriRegistry = this.stagingCache;
        // onAttachedToEngine must have run first, or attaching fails here.
        if (uriRegistry == null) {
            throw new IllegalStateException("Required value was null.");
        }
        BookLibrary library = this.documentCache;
        if (library == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.documentHandler = new BookDocumentChannel(activity, uriRegistry, library);
        activityBinding.addActivityResultListener(this);
        activityBinding.addRequestPermissionsResultListener(this);
        activityBinding.addOnNewIntentListener(this);
        // Handle the intent the activity was started with
        Intent intent = activity.getIntent();
        // The launch intent goes through the same path as later intents, so a file that started
        // the app is handled too.
        onNewIntent(intent);
        MethodChannel methodChannel = this.documentsChannel;
        if (methodChannel != null) {
            // Sent even when onNewIntent found nothing, so Dart checks for open documents after
            // every attach.
            methodChannel.invokeMethod("bookOpenAvailable", null, null);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        final ContentResolver contentResolver = context.getContentResolver();
        // Staged copies go under the no-backup files directory, which Android leaves out of
        // backups.
        File file = new File(context.getNoBackupFilesDir(), "book-import-staging");
        this.stagingCache = new UriRegistry(file, new UriFileCopier(contentResolver));
        this.documentCache = new BookLibrary(context, 16);
        BinaryMessenger binaryMessenger = binding.getBinaryMessenger();
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "org.example.wenku8/local_tools");
        // Kind 0 routes to the local-tools logic, kind 1 to the document channel.
        methodChannel.setMethodCallHandler(new PluginMethodHandler(this, 0));
        this.localToolsChannel = methodChannel;
        MethodChannel bookDocumentsChannel = new MethodChannel(binaryMessenger, "org.example.wenku8/book_documents");
        bookDocumentsChannel.setMethodCallHandler(new PluginMethodHandler(this, 1));
        this.documentsChannel = bookDocumentsChannel;
    }

    @Override
    public void onDetachedFromActivity() {
        release();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Configuration changes also release everything; onReattachedToActivityForConfigChanges
        // rebuilds it.
        release();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        release();
        UriRegistry uriRegistry = this.stagingCache;
        // Only touch the staging workspace if it was ever created
        if (uriRegistry != null && uriRegistry.workspaceLazy.isInitialized()) {
            ImportWorkspace importWorkspace = (ImportWorkspace) uriRegistry.workspaceLazy.getValue();
            synchronized (ImportWorkspace.activeDirs) {
                // The workspace directory path is dropped from the shared activeDirs set under
                // that set's lock.
                ImportWorkspace.activeDirs.remove(importWorkspace.dir.getPath());
            }
        }
        this.stagingCache = null;
        this.documentCache = null;
        MethodChannel methodChannel = this.localToolsChannel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        MethodChannel bookDocumentsChannel = this.documentsChannel;
        if (bookDocumentsChannel != null) {
            bookDocumentsChannel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public final boolean onNewIntent(Intent intent) {
        // JSON intents are consumed even when reading them fails.
        if (isJsonViewIntent(intent)) {
            readSourceJson(intent);
            return true;
        }
        BookLibrary library = this.documentCache;
        // Before engine attach or after engine detach, intents are not handled.
        if (library == null) {
            return false;
        }
        // The check and the insert share the library lock, so two intents for the same Uri cannot
        // both add it.
        synchronized (library) {
            if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
                return false;
            }
            Uri data = intent.getData();
            if (data == null) {
                return false;
            }
            String scheme = data.getScheme();
            // Only content and file Uris are recorded.
            if (!ArraysKt.toSet(new String[]{"content", "file"}).contains(scheme)) {
                return false;
            }
            // Register the opened document only once
            Collection entries = library.entries.values();
            boolean registered = false;
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                // Uri.equals compares the encoded string forms, so the same document under a
                // different string form is recorded again.
                if (((GrantEntry) it.next()).uri.equals(data)) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                String id = UUID.randomUUID().toString();
                // Each new document gets a random UUID key and keeps the intent's flags and MIME
                // type.
                library.entries.put(id, new GrantEntry(id, data, intent.getFlags(), intent.getType()));
            }
        }
        // This is the same MAIN reset as in readSourceJson, done outside the library lock.
        ActivityPluginBinding activityPluginBinding = this.binding;
        if (activityPluginBinding != null) {
            Activity activity = activityPluginBinding.getActivity();
            if (activity != null) {
                Intent mainIntent = new Intent(activity.getIntent());
                mainIntent.setAction("android.intent.action.MAIN");
                mainIntent.setData(null);
                mainIntent.setType(null);
                activity.setIntent(mainIntent);
            }
        }
        MethodChannel methodChannel = this.documentsChannel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("bookOpenAvailable", null, null);
        }
        return true;
    }

    public static boolean isJsonViewIntent(Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.VIEW")) {
            Uri data = intent.getData();
            if (data != null && (Intrinsics.areEqual(data.getScheme(), "content") || Intrinsics.areEqual(data.getScheme(), "file"))) {
                String type = intent.getType();
                if (!(type != null && type.equalsIgnoreCase("application/json"))) {
                    String lastPathSegment = data.getLastPathSegment();
                    if (lastPathSegment == null) {
                        return false;
                    }
                    if (!StringsKt.endsWith(lastPathSegment.toLowerCase(Locale.ROOT), ".json", false)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
