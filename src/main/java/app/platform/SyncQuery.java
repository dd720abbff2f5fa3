/*
 * Answers one of several numbered queries, chosen by the code given at construction. The queries
 * cover the sync document stored under sync_uri and sync_new in documentPrefs, and the first book
 * held in host.opens. The queries report the stored choice, copy the document to local files or
 * forget it, and summarise that book. The remaining codes return fixed empty or null results.
 */
package app.platform;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

import library.BookLibrary;
import widget.WidgetHelper;

public final class SyncQuery implements Function0<Object> {
    public final int method;
    public final BookDocumentChannel host;

    public SyncQuery(BookDocumentChannel host, int method) { this.method = method; this.host = host; }

    @Override public final Object invoke() {
        switch (method) {
            case 0:
                return null;
            case 1: {
                // Returns null when no sync document has been chosen. Otherwise it returns its
                // name, authority (empty when absent) and whether it was created.
                SharedPreferences prefs = host.documentPrefs;
                Map map = null;
                String stored = prefs.getString("sync_uri", null);
                if (stored != null) {
                    Uri uri = Uri.parse(stored);
                    String name = host.queryDisplayName(uri, "wenku8.wenku8sync");
                    String authority = Uri.parse(stored).getAuthority();
                    map = MapsKt.mapOf(new Pair<>("name", name), new Pair<>("authority", authority == null ? "" : authority),
                            new Pair<>("created", prefs.getBoolean("sync_new", false)));
                }
                return map;
            }
            case 2: {
                File dir = host.documentDir;
                File file = new File(dir, "cloud-before.wenku8sync");
                String stored = host.documentPrefs.getString("sync_uri", null);
                if (stored != null) {
                    Uri uri = Uri.parse(stored);
                    if (uri != null) {
                        // Copies into a fixed cloud-before file with a 256 MiB argument
                        // (268,435,456 bytes). The result also names a cloud-next output path,
                        // which this code does not create.
                        host.copyDocument(uri, file, 256 * 1048576);
                        return MapsKt.mapOf(new Pair<>("path", file.getPath()), new Pair<>("size", file.length()),
                                new Pair<>("outputPath", new File(dir, "cloud-next.wenku8sync").getPath()));
                    }
                }
                // Reached when no sync document is stored.
                throw new IllegalStateException("请先选择云同步文件");
            }
            case 3: {
                String stored = host.documentPrefs.getString("sync_uri", null);
                if (stored != null) {
                    try {
                        // Release failures are ignored so the stored choice is still cleared.
                        host.activity.getContentResolver().releasePersistableUriPermission(Uri.parse(stored),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception ignored) {}
                }
                // commit() reports whether the removal was written, and a failure throws.
                if (!host.documentPrefs.edit().remove("sync_uri").remove("sync_new").commit())
                    throw new IllegalStateException("Check failed.");
                return null;
            }
            case 4:
                return MapsKt.emptyMap();
            case 5: {
                BookLibrary library = host.opens;
                GrantEntry book;
                // The library is locked only while picking the first entry in the map's iteration
                // order. The calls below run outside the lock.
                synchronized (library) {
                    Collection collection = library.entries.values();
                    book = (GrantEntry) CollectionsKt.firstOrNull(collection);
                }
                Map map;
                if (book == null) {
                    map = null;
                } else {
                    try {
                        String name = library.displayName(book);
                        boolean canLink = library.linkTarget(book) != null;
                        boolean canLocate = library.locateTarget(book) != null;
                        // Sized for the five fixed keys, which keep insertion order. sourceName
                        // and sourceLocation are added only when non-null.
                        LinkedHashMap info = new LinkedHashMap<>(MapsKt.mapCapacity(5));
                        MapsKt.putAll(info, new Pair[]{new Pair<>("id", book.id), new Pair<>("name", name),
                                new Pair<>("canLink", canLink), new Pair<>("canLocate", canLocate),
                                new Pair<>("canMove", library.canMove(book, name))});
                        String sourceName = library.sourceName(book.uri);
                        if (sourceName != null) info.put("sourceName", sourceName);
                        String sourceLocation = library.sourceLocation(book.uri);
                        if (sourceLocation != null) info.put("sourceLocation", sourceLocation);
                        map = info;
                    } catch (Exception error) {
                        // Any failure still yields the id, a placeholder name, canLink false and a
                        // storage error message.
                        map = MapsKt.mapOf(new Pair<>("id", book.id), new Pair<>("name", "所选书籍"),
                                new Pair<>("canLink", Boolean.FALSE), new Pair<>("error", WidgetHelper.getStorageErrorMessage(error)));
                    }
                }
                return map;
            }
            case 6:
                return null;
            case 7:
                // An empty import summary with all counts at zero.
                return MapsKt.mapOf(new Pair<>("books", CollectionsKt.emptyList()), new Pair<>("total", 0),
                        new Pair<>("unchanged", 0), new Pair<>("warnings", CollectionsKt.emptyList()));
            default:
                // Unknown codes answer an empty list.
                return CollectionsKt.toList(SetsKt.emptySet());
        }
    }
}
