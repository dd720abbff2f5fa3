package library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import app.platform.GrantEntry;
import app.platform.MimeTypes;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import widget.WidgetHelper;

/**
 * Books opened from other apps, by id, until the library page settles them. Callers hold this
 * object's lock while they read or change entries.
 */
public final class BookLibrary {
    public final Context context;
    public final int kind;
    public final LinkedHashMap<String, GrantEntry> entries = new LinkedHashMap<>();

    public BookLibrary(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /** The entry under id; an unknown id means the request has ended. */
    public synchronized GrantEntry findGrant(String id) {
        GrantEntry entry = entries.get(id);
        if (entry == null) {
            throw new IllegalStateException("文件请求已结束，请重新打开");
        }
        return entry;
    }

    /** The document a picker can start at to find the original again, or null for other Uris. */
    public Uri locateTarget(GrantEntry entry) {
        return isDocument(entry.uri) ? entry.uri : null;
    }

    /**
     * The Uri a reference can keep: a document that came with a persistable grant, or a readable
     * file. Null when the book can only be copied.
     */
    public Uri linkTarget(GrantEntry entry) {
        Uri uri = entry.uri;
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path != null && new File(path).canRead() ? uri : null;
        }
        return isDocument(uri) && (entry.flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0 ? uri : null;
    }

    /**
     * The provider's display name, else the last path segment. A name without an extension gets
     * the one of the intent's MIME type, when it is known.
     */
    public String displayName(GrantEntry entry) {
        Uri uri = entry.uri;
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
            }
        }
        if (name == null || name.isEmpty()) {
            String segment = uri.getLastPathSegment();
            if (segment == null) {
                throw new IllegalStateException("无法读取所选文件");
            }
            name = segment.substring(segment.lastIndexOf('/') + 1);
        }
        String extension = entry.type == null ? null : (String) ((Map) MimeTypes.MIME_EXTENSIONS).get(entry.type);
        if (name.lastIndexOf('.') <= 0 && extension != null) {
            name = name + "." + extension;
        }
        return name;
    }

    /**
     * True when name is a supported book and its source may be deleted after the book is copied:
     * a document whose provider allows deletion, or a file in a writable folder.
     */
    public boolean canMove(GrantEntry entry, String name) {
        if (!WidgetHelper.containsLowercaseName(name)) {
            return false;
        }
        Uri uri = entry.uri;
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            File parent = path == null ? null : new File(path).getParentFile();
            return parent != null && parent.canWrite();
        }
        if (!isDocument(uri)) {
            return false;
        }
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            return cursor != null && cursor.moveToFirst()
                    && (cursor.getInt(0) & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0;
        }
    }

    /** The label of the app whose provider serves uri, or null. */
    public String sourceName(Uri uri) {
        String authority = uri.getAuthority();
        if (!"content".equals(uri.getScheme()) || authority == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo provider = packageManager.resolveContentProvider(authority, 0);
        if (provider == null || provider.applicationInfo == null) {
            return null;
        }
        CharSequence label = provider.applicationInfo.loadLabel(packageManager);
        return label == null ? null : label.toString();
    }

    /**
     * The folder the book sits in, as a person would name it: a file's parent folder, or the
     * folder part of a shared-storage document id such as "primary:Download/a.txt". Else null.
     */
    public String sourceLocation(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path == null ? null : new File(path).getParent();
        }
        if (!isDocument(uri) || !"com.android.externalstorage.documents".equals(uri.getAuthority())) {
            return null;
        }
        String id = DocumentsContract.getDocumentId(uri);
        int colon = id.indexOf(':');
        String path = colon < 0 ? id : id.substring(colon + 1);
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "/" : path.substring(0, slash);
    }

    public boolean isDocument(Uri uri) {
        return "content".equals(uri.getScheme()) && DocumentsContract.isDocumentUri(context, uri);
    }
}
