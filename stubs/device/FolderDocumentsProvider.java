// Stands in for a documents app of the device (a documents provider, authority "device.documents"),
// which Robolectric lacks: it serves the files of one folder under the app's data directory as
// documents, with document and tree URIs, display name, size, last modified, flags, read, write,
// delete and children. It speaks the documents contract as a plain ContentProvider, since
// Robolectric's resolver sends queries in the form that DocumentsProvider refuses. The console and
// the tests install it with install(context), as the device would have it, and put named documents
// into it with put(context, name, bytes); the app's code is unchanged.
package device;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public final class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "device.documents";
    /** Document ids are paths below the provider's folder; the served folder itself is "root". */
    public static final String ROOT_ID = "root";

    /** Installs the provider where Robolectric keeps the device's content providers. */
    public static void install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.name = FolderDocumentsProvider.class.getName();
        info.packageName = context.getPackageName();
        info.applicationInfo = context.getApplicationInfo();
        info.exported = true;
        info.grantUriPermissions = true;
        FolderDocumentsProvider provider = new FolderDocumentsProvider();
        provider.attachInfo(context, info);
        try {
            // DocumentsContract.isDocumentUri asks the package manager for DOCUMENTS_PROVIDER
            // providers, and the resolver finds a provider by authority.
            Object packages = Class.forName("org.robolectric.Shadows")
                    .getMethod("shadowOf", PackageManager.class).invoke(null, context.getPackageManager());
            packages.getClass().getMethod("addOrUpdateProvider", ProviderInfo.class).invoke(packages, info);
            packages.getClass().getMethod("addIntentFilterForProvider", ComponentName.class, IntentFilter.class)
                    .invoke(packages, new ComponentName(info.packageName, info.name),
                            new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, android.content.ContentProvider.class)
                    .invoke(null, AUTHORITY, provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the documents stand-in runs under Robolectric only", e);
        }
    }

    /** The folder the provider serves. */
    public static File folder(Context context) {
        return new File(new File(context.getDataDir(), "device-documents"), ROOT_ID);
    }

    /**
     * Writes a document (name may hold folders, "a/b.txt") and answers its document URI. A
     * rewritten document always gets a later modification time.
     */
    public static Uri put(Context context, String name, byte[] content) throws IOException {
        File file = new File(folder(context), name);
        file.getParentFile().mkdirs();
        long before = file.exists() ? file.lastModified() : 0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        if (file.lastModified() <= before) {
            file.setLastModified(before + 1000);
        }
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT_ID + "/" + name);
    }

    /** The tree URI of the folder that holds document. */
    public static Uri treeOf(Uri document) {
        String id = DocumentsContract.getDocumentId(document);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : id);
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!(documentId.equals(ROOT_ID) || documentId.startsWith(ROOT_ID + "/")) || documentId.contains("..")) {
            throw new FileNotFoundException(documentId);
        }
        return new File(folder(getContext()).getParentFile(), documentId);
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_SIZE, file.isFile() ? file.length() : null);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
        row.add(Document.COLUMN_FLAGS, file.isDirectory()
                ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "txt":
                return "text/plain";
            case "json":
                return "application/json";
            case "epub":
                return "application/epub+zip";
            default:
                return "application/octet-stream";
        }
    }


    @Override
    public boolean onCreate() {
        return true;
    }

    /** document/ID, tree/T/document/ID, either with /children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
        try {
            if (!"children".equals(path.get(path.size() - 1))) {
                addRow(cursor, documentId);
                return cursor;
            }
            String[] names = file(documentId).list();
            if (names != null) {
                java.util.Arrays.sort(names);
                for (String name : names) {
                    addRow(cursor, documentId + "/" + name);
                }
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return mimeType(file(DocumentsContract.getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(DocumentsContract.getDocumentId(uri));
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * A read declares the document's length, as Robolectric's fstat of a descriptor tells no size.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = openFile(uri, mode);
        return new AssetFileDescriptor(descriptor, 0, mode.equals("r") ? descriptor.getStatSize() : AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** DocumentsContract.deleteDocument arrives as the call "android:deleteDocument". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        Uri uri = extras.getParcelable("uri");
        try {
            if (!file(DocumentsContract.getDocumentId(uri)).delete()) {
                throw new IllegalStateException("cannot delete " + uri);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
