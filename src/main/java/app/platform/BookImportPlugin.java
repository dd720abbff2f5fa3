package app.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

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
import tasks.DelayedRunnable;

/**
 * Receives book files and source JSON opened from other apps, and serves the local tools and book
 * documents channels. The per-activity handlers are created on attach and torn down by release.
 */
public final class BookImportPlugin implements o2.c_2, p2.a_2, s2.s_2, s2.t_2 {
    public s2.q_2 documentsChannel;
    public UriRegistry documentCache;
    public UriRegistry stagingCache;
    public s2.q_2 localToolsChannel;
    public BookDocumentChannel documentHandler;
    public DocumentShareHandler activityHandler;
    public p2.b_2 binding;
    public String pendingJson;
    public String pendingName;

    /**
     * Reads the JSON file behind a VIEW intent, finds its display name, resets the activity intent
     * and stashes the text for takePendingSourceJson. It returns the text, or null when there is
     * no Uri, no activity, the read failed or the text is not kept. Without an activity nothing is
     * read.
     */
    public final String readSourceJson(Intent intent) {
        Uri data = intent.getData();
        Activity activity = null;
        p2.b_2 activityPluginBinding = this.binding;
        if (activityPluginBinding != null) {
            activity = (Activity) ((i2.c_2) activityPluginBinding).a;
        }
        String json = null;
        if (data != null && activity != null) {
            Object readResult;
            try {
                InputStream inputStream;
                // A file Uri is read straight from its path; any other scheme goes through the
                // content resolver.
                if (O2.h_2.a(data.getScheme(), "file")) {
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
                    // bytes.
                    int size = inputStream.available();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, size));
                    f3.b_2.n(inputStream, byteArrayOutputStream, 8192);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // The limit applies to the fully read bytes: 16,777,216 = 16 × 1024 × 1024.
                    if (byteArray.length > 16777216) {
                        throw new IllegalArgumentException("书源文件超过 16 MB");
                    }
                    text = new String(byteArray, V2.a_2.a);
                } catch (Throwable th) {
                    v1.a_2.l(inputStream, th);
                    throw th;
                }
                inputStream.close();
                readResult = text;
            } catch (Throwable th) {
                // Any failure, including the size limit, becomes a failure value. It is logged and
                // yields null, so no exception leaves this method.
                readResult = ReadingCardSupport.toFailure(th);
            }
            Throwable failure = A2.f_2.a(readResult);
            if (failure != null) {
                Log.w("WenkuSourceJson", "read failed: " + failure.getMessage());
                readResult = null;
            }
            json = (String) readResult;
        }
        String lastPathSegment = null;
        if (data != null) {
            ContentResolver contentResolver = activity == null ? null : activity.getContentResolver();
            // For a content Uri the provider's display name is preferred. A failed query, an empty
            // cursor or a null column falls back to the last path segment.
            if (O2.h_2.a(data.getScheme(), "content") && contentResolver != null) {
                Object queryResult;
                try {
                    queryResult = contentResolver.query(data, new String[]{"_display_name"}, null, null, null);
                } catch (Throwable th) {
                    queryResult = ReadingCardSupport.toFailure(th);
                }
                Cursor cursor = (Cursor) (queryResult instanceof A2.e_2 ? null : queryResult);
                if (cursor != null) {
                    try {
                        lastPathSegment = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
                    } catch (Throwable th) {
                        v1.a_2.l(cursor, th);
                        throw th;
                    }
                    cursor.close();
                }
                if (lastPathSegment == null) {
                    String lastPathSegment2 = data.getLastPathSegment();
                    if (lastPathSegment2 != null) {
                        lastPathSegment = V2.d_2.s0(lastPathSegment2, '/', lastPathSegment2);
                    }
                }
            } else {
                String lastPathSegment3 = data.getLastPathSegment();
                if (lastPathSegment3 != null) {
                    lastPathSegment = V2.d_2.s0(lastPathSegment3, '/', lastPathSegment3);
                }
            }
        }
        String name = lastPathSegment;
        // Replace the VIEW intent so the same file is not picked up again
        if (activity != null) {
            Intent intent2 = activity.getIntent();
            // A copy of the intent is changed so its extras and flags stay, and only action, data
            // and type are reset. This happens even when reading failed.
            Intent intent3 = new Intent(intent2);
            intent3.setAction("android.intent.action.MAIN");
            intent3.setData(null);
            intent3.setType(null);
            activity.setIntent(intent3);
        }
        if (json != null) {
            if (!V2.d_2.n0(json)) {
                this.pendingJson = json;
                this.pendingName = name;
                Log.i("WenkuSourceJson", "pending length=" + json.length() + " name=" + name);
                // The local tools channel is told a source is waiting; the text stays stashed
                // until it is taken.
                s2.q_2 methodChannel = this.localToolsChannel;
                if (methodChannel != null) {
                    methodChannel.a("sourceJsonAvailable", null, null);
                }
                return json;
            }
        }
        return null;
    }

    /**
     * Detaches from the activity. It unregisters from the binding, fails any waiting calls with
     * "closed" so callers are not left waiting, and shuts the executors. Each handler is nulled
     * afterward, so a second call does nothing more.
     */
    public final void release() {
        p2.b_2 activityPluginBinding = this.binding;
        if (activityPluginBinding != null) {
            i2.c_2 activityBinding = (i2.c_2) activityPluginBinding;
            ((HashSet) activityBinding.c).remove(this);
        }
        p2.b_2 activityPluginBinding2 = this.binding;
        if (activityPluginBinding2 != null) {
            i2.c_2 activityBinding2 = (i2.c_2) activityPluginBinding2;
            ((HashSet) activityBinding2.b).remove(this);
        }
        p2.b_2 activityPluginBinding3 = this.binding;
        if (activityPluginBinding3 != null) {
            i2.c_2 activityBinding3 = (i2.c_2) activityPluginBinding3;
            ((HashSet) activityBinding3.d).remove(this);
        }
        this.binding = null;
        DocumentShareHandler documentShareHandler = this.activityHandler;
        if (documentShareHandler != null) {
            documentShareHandler.closed = true;
            final PendingExport pendingExport = documentShareHandler.pendingRequest;
            if (pendingExport != null) {
                pendingExport.result.error("closed", "Activity closed", null);
            }
            documentShareHandler.pendingRequest = null;
            final r2.j_2 channelResult = documentShareHandler.pendingResult;
            if (channelResult != null) {
                channelResult.error("closed", "Activity closed", null);
            }
            documentShareHandler.pendingResult = null;
            documentShareHandler.activity.getWindow().clearFlags(128);
            documentShareHandler.executor.shutdown();
        }
        this.activityHandler = null;
        BookDocumentChannel bookDocumentChannel = this.documentHandler;
        if (bookDocumentChannel != null) {
            DocumentAccessor documentAccessor = bookDocumentChannel.linkedState;
            Iterable iterableList;
            // The flag is set and the map emptied in one locked step. The files are closed after
            // the lock is released, and a failing close is swallowed so the rest still close.
            synchronized ((LinkedHashMap) documentAccessor.openFiles) {
                documentAccessor.closed = true;
                iterableList = B2.j_2.q0(((LinkedHashMap) documentAccessor.openFiles).values());
                ((LinkedHashMap) documentAccessor.openFiles).clear();
            }
            Iterator it = iterableList.iterator();
            while (it.hasNext()) {
                try {
                    ((Closeable) it.next()).close();
                } catch (Throwable th) {
                    ReadingCardSupport.toFailure(th);
                }
            }
            bookDocumentChannel.closed = true;
            PendingRequest pendingRequest = bookDocumentChannel.pendingCall;
            if (pendingRequest != null) {
                r2.j_2 channelResult2 = pendingRequest.result;
                if (channelResult2 != null) {
                    channelResult2.error("closed", "页面已关闭，请重试", null);
                }
            }
            bookDocumentChannel.pendingCall = null;
            // The task is queued before shutdown, so it still runs; shutdown refuses only new
            // tasks.
            bookDocumentChannel.executor.execute(new DelayedRunnable(9, bookDocumentChannel));
            bookDocumentChannel.executor.shutdown();
        }
        this.documentHandler = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8019 belongs to the share handler, 8020 and 8021 to the document channel
        DocumentShareHandler documentShareHandler = this.activityHandler;
        // Request 8019 is claimed even when no export is waiting.
        if (documentShareHandler != null && requestCode == 8019) {
            final PendingExport pendingExport = documentShareHandler.pendingRequest;
            if (pendingExport != null) {
                Uri uri;
                if (data == null) {
                    uri = null;
                } else {
                    uri = data.getData();
                }
                // Anything other than -1 with a Uri clears the request and answers at once: false
                // for a legacy request, null otherwise.
                if (resultCode == -1 && uri != null) {
                    documentShareHandler.executor.execute(new TaskRunner(pendingExport, documentShareHandler, uri, 5));
                } else {
                    documentShareHandler.pendingRequest = null;
                    r2.j_2 channelResult = pendingExport.result;
                    channelResult.success(pendingExport.legacy != null ? Boolean.FALSE : null);
                }
            }
            return true;
        }
        BookDocumentChannel bookDocumentChannel = this.documentHandler;
        if (bookDocumentChannel == null) {
            return false;
        }
        if (requestCode == 8021) {
            bookDocumentChannel.resolvePendingSelection();
            return true;
        }
        if (requestCode == 8020) {
            PendingRequest pendingRequest = bookDocumentChannel.pendingCall;
            if (pendingRequest == null) {
                return true;
            }
            r2.j_2 channelResult2 = pendingRequest.result;
            String method = pendingRequest.method;
            // The call is cleared before answering, so a later result with the same code finds
            // nothing and is ignored.
            bookDocumentChannel.pendingCall = null;
            if (resultCode != -1 || data == null) {
                channelResult2.success(null);
                return true;
            }
            // The set keeps pick order and drops duplicates. For example, ClipData [a, b] plus
            // data a gives [a, b].
            LinkedHashSet linkedHashSet = new LinkedHashSet();
            // Only the multi-select methods read ClipData; the single data Uri is added for every
            // method.
            if (O2.h_2.a(method, "pickBooks") || O2.h_2.a(method, "pickDictionaryFiles")) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        linkedHashSet.add(clipData.getItemAt(i).getUri());
                    }
                }
            }
            Uri data3 = data.getData();
            if (data3 != null) {
                linkedHashSet.add(data3);
            }
            if (linkedHashSet.isEmpty()) {
                channelResult2.success(null);
                return true;
            }
            Uri uri2 = (Uri) B2.j_2.i0(linkedHashSet);
            bookDocumentChannel.runAsync(channelResult2, false, new ImportTask(pendingRequest, bookDocumentChannel, uri2, data, linkedHashSet));
            return true;
        }
        return false;
    }

    @Override
    public void onAttachedToActivity(p2.b_2 binding) {
        this.binding = binding;
        i2.c_2 activityBinding = (i2.c_2) binding;
        Activity activity = (Activity) activityBinding.a;
        this.activityHandler = new DocumentShareHandler(activity);
        UriRegistry uriRegistry = this.stagingCache;
        if (uriRegistry == null) {
            throw new IllegalStateException("Required value was null.");
        }
        UriRegistry uriRegistry2 = this.documentCache;
        if (uriRegistry2 == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.documentHandler = new BookDocumentChannel(activity, uriRegistry, uriRegistry2);
        ((HashSet) activityBinding.c).add(this);
        ((HashSet) activityBinding.b).add(this);
        ((HashSet) activityBinding.d).add(this);
        // Handle the intent the activity was started with
        Intent intent = activity.getIntent();
        a(intent);
        s2.q_2 methodChannel = this.documentsChannel;
        if (methodChannel != null) {
            methodChannel.a("bookOpenAvailable", null, null);
        }
    }

    @Override
    public void onAttachedToEngine(o2.b_2 binding) {
        Context context = binding.a;
        final ContentResolver contentResolver = context.getContentResolver();
        File file = new File(context.getNoBackupFilesDir(), "book-import-staging");
        this.stagingCache = new UriRegistry(file, new UriFileCopier(contentResolver));
        this.documentCache = new UriRegistry(context, 16);
        s2.f_2 binaryMessenger = binding.c;
        s2.q_2 methodChannel = new s2.q_2(binaryMessenger, "org.example.wenku8/local_tools");
        methodChannel.b(new PluginMethodHandler(this, 0));
        this.localToolsChannel = methodChannel;
        s2.q_2 methodChannel2 = new s2.q_2(binaryMessenger, "org.example.wenku8/book_documents");
        methodChannel2.b(new PluginMethodHandler(this, 1));
        this.documentsChannel = methodChannel2;
    }

    @Override
    public void onDetachedFromActivity() {
        release();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        release();
    }

    @Override
    public void onDetachedFromEngine(o2.b_2 binding) {
        release();
        UriRegistry uriRegistry = this.stagingCache;
        // Only touch the staging workspace if it was ever created
        if (uriRegistry != null && ((A2.g_2) uriRegistry.workspaceLazy).k != A2.h_2.a) {
            ImportWorkspace importWorkspace = (ImportWorkspace) ((A2.g_2) uriRegistry.workspaceLazy).a();
            synchronized (ImportWorkspace.activeDirs) {
                ImportWorkspace.activeDirs.remove(importWorkspace.dir.getPath());
            }
        }
        this.stagingCache = null;
        this.documentCache = null;
        s2.q_2 methodChannel = this.localToolsChannel;
        if (methodChannel != null) {
            // Clearing the handlers stops calls reaching this plugin after detach.
            methodChannel.b(null);
        }
        s2.q_2 methodChannel2 = this.documentsChannel;
        if (methodChannel2 != null) {
            methodChannel2.b(null);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(p2.b_2 binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public final boolean a(Intent intent) {
        if (isJsonViewIntent(intent)) {
            readSourceJson(intent);
            return true;
        }
        UriRegistry uriRegistry = this.documentCache;
        if (uriRegistry == null) {
            return false;
        }
        // The check and the insert share the registry lock, so two intents for the same Uri cannot
        // both add it.
        synchronized (uriRegistry) {
            if (!O2.h_2.a(intent.getAction(), "android.intent.action.VIEW")) {
                return false;
            }
            Uri data = intent.getData();
            if (data == null) {
                return false;
            }
            String scheme = data.getScheme();
            if (!B2.h_2.y0(new String[]{"content", "file"}).contains(scheme)) {
                return false;
            }
            // Register the opened document only once
            Collection collectionValues = ((LinkedHashMap) uriRegistry.entries).values();
            boolean registered = false;
            Iterator it = collectionValues.iterator();
            while (it.hasNext()) {
                if (((GrantEntry) it.next()).uri.equals(data)) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                String string = UUID.randomUUID().toString();
                ((LinkedHashMap) uriRegistry.entries).put(string, new GrantEntry(string, data, intent.getFlags(), intent.getType()));
            }
        }
        // The activity intent is reset as in readSourceJson, so it no longer points at the
        // registered file.
        p2.b_2 activityPluginBinding = this.binding;
        if (activityPluginBinding != null) {
            Activity activity = (Activity) ((i2.c_2) activityPluginBinding).a;
            if (activity != null) {
                Intent intent2 = activity.getIntent();
                Intent intent3 = new Intent(intent2);
                intent3.setAction("android.intent.action.MAIN");
                intent3.setData(null);
                intent3.setType(null);
                activity.setIntent(intent3);
            }
        }
        s2.q_2 methodChannel = this.documentsChannel;
        if (methodChannel != null) {
            methodChannel.a("bookOpenAvailable", null, null);
        }
        return true;
    }

    /**
     * A VIEW intent with a content or file Uri counts as JSON when its type is application/json in
     * any letter case. Otherwise its lowercased last path segment is tested against ".json". A Uri
     * with no last segment never counts.
     */
    public static boolean isJsonViewIntent(Intent intent) {
        if (O2.h_2.a(intent.getAction(), "android.intent.action.VIEW")) {
            Uri data = intent.getData();
            if (data != null && (O2.h_2.a(data.getScheme(), "content") || O2.h_2.a(data.getScheme(), "file"))) {
                String type = intent.getType();
                if (!(type != null && type.equalsIgnoreCase("application/json"))) {
                    String lastPathSegment = data.getLastPathSegment();
                    if (lastPathSegment == null) {
                        return false;
                    }
                    String lowerCase = lastPathSegment.toLowerCase(Locale.ROOT);
                    if (!V2.l_2.e0(lowerCase, ".json", false)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
