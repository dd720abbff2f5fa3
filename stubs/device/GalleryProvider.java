// Stands in for the device's media store (authority "media"), which Robolectric lacks: inserted
// rows are kept in memory and their bytes in files under the cache, so a gallery save can be
// written and then found again (query content://media/...). The console and the tests install it
// with install(context), as the device would have it; the app's code is unchanged.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GalleryProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_display_name", "mime_type", "relative_path", "is_pending", "_data"};
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    /** Installs the provider where Robolectric keeps the device's content providers. */
    public static GalleryProvider install(Context context) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        info.name = GalleryProvider.class.getName();
        info.packageName = context.getPackageName();
        info.exported = true;
        GalleryProvider provider = new GalleryProvider();
        provider.attachInfo(context, info);
        try {
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, ContentProvider.class)
                    .invoke(null, "media", provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the media store stand-in runs under Robolectric only", e);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(long id) {
        File dir = new File(getContext().getCacheDir(), "media-store");
        dir.mkdirs();
        return new File(dir, Long.toString(id));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        row.put("_data", file(id).getAbsolutePath());
        rows.put(id, row);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        long id = parseId(uri);
        file(id).delete();
        return rows.remove(id) == null ? 0 : 1;
    }

    /** Every row (or the one the uri names), with the columns the media store has for images. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        long only = parseId(uri);
        for (ContentValues row : rows.values()) {
            if (only < 0 || row.getAsLong("_id") == only) {
                List<Object> values = new ArrayList<>();
                for (String column : COLUMNS) {
                    values.add(row.get(column));
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = parseId(uri);
        synchronized (this) {
            if (!rows.containsKey(id)) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(parseId(uri));
        return row == null ? null : row.getAsString("mime_type");
    }

    private static long parseId(Uri uri) {
        try {
            return Long.parseLong(uri.getLastPathSegment());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
