package share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Base64;
import dart.Dart;
import device.FolderDocumentsProvider;
import device.GalleryProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The local_tools channel: screen, sharing, gallery, backups and legacy import. */
@RunWith(RobolectricTestRunner.class)
public class LocalToolsTest {
    private static final String CH = "org.example.wenku8/local_tools";
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);
    private static final byte[] GIF = "GIF89a\u0001\u0000\u0001\u0000\u0000\u0000".getBytes(StandardCharsets.ISO_8859_1);
    private final Application app = RuntimeEnvironment.getApplication();
    private Dart d;

    @Before
    public void launch() {
        d = Dart.launch();
    }

    @After
    public void sdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private Dart.Answer call(String method, Object args) {
        return d.call(CH, method, args);
    }

    /** Sends a call without waiting: its answer comes after a picker or permission result. */
    private Dart.Answer send(String method, Object args) {
        return d.send(CH, method, args);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Dart.Answer await(Dart.Answer pending) {
        for (int i = 0; i < 500 && pending.kind.equals("no answer"); i++) {
            d.idle();
        }
        return pending;
    }

    private Dart.Answer pick(Dart.Answer pending, int resultCode, Uri uri) {
        shadowOf(d.activity()).callOnActivityResult(8019, resultCode, uri == null ? null : new Intent().setData(uri));
        return await(pending);
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    @Test
    public void keepScreenOn() {
        assertEquals(false, call("getKeepScreenOn", null).value);
        assertTrue(call("keepScreenOn", true).ok());
        assertEquals(true, call("getKeepScreenOn", null).value);
        call("keepScreenOn", false);
        assertEquals(false, call("getKeepScreenOn", null).value);
    }

    @Test
    public void shareText() {
        assertTrue(call("shareText", Dart.args("text", "一本好书")).ok());
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("一本好书", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("input", call("shareText", Dart.args("text", " ")).code);
    }

    @Test
    public void shareImage() throws Exception {
        Dart.Answer a = call("shareImage", Dart.args("bytes", PNG));
        assertTrue(a.toString(), a.ok());
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().matches("content://org\\.mewx\\.wenku8_flutter\\.updates/quote_cards/excerpt-.*\\.png"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(app.getCacheDir(), "quote_cards/" + uri.getLastPathSegment()).toPath()));
    }

    @Test
    public void shareImageRules() throws Exception {
        assertEquals("input", call("shareImage", Dart.args("bytes", new byte[] {1, 2, 3})).code);
        assertEquals("input", call("shareImage", Dart.args("bytes", GIF)).code);
        Dart.Answer first = send("shareImage", Dart.args("bytes", PNG));
        assertEquals("busy", call("shareImage", Dart.args("bytes", PNG)).code);
        assertTrue(await(first).ok());
        // The card cannot be written: the error frees the slot for the next share.
        File dir = new File(app.getCacheDir(), "quote_cards");
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        Files.write(dir.toPath(), new byte[1]);
        assertEquals("share", call("shareImage", Dart.args("bytes", PNG)).code);
        dir.delete();
        assertTrue(call("shareImage", Dart.args("bytes", PNG)).ok());
    }

    private Cursor gallery() {
        return app.getContentResolver().query(Uri.parse("content://media/external_primary/images/media"), null, null, null, null);
    }

    @Test
    public void saveToGallery() throws Exception {
        GalleryProvider.install(app);
        assertEquals(true, call("saveImageToGallery", Dart.args("name", "../card.png", "bytes", PNG)).value);
        assertEquals(true, call("exportImage", Dart.args("name", "x", "bytes", PNG)).value);
        assertEquals(true, call("saveBookImage", Dart.args("name", "cover.bmp", "bytes", GIF)).value);
        try (Cursor c = gallery()) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("card.png", c.getString(1));
            assertEquals("image/png", c.getString(2));
            assertEquals("Pictures/" + app.getApplicationInfo().loadLabel(app.getPackageManager()), c.getString(3));
            assertEquals(0, c.getInt(4));
            assertArrayEquals(PNG, Files.readAllBytes(new File(c.getString(5)).toPath()));
            c.moveToLast();
            assertEquals("cover.gif", c.getString(1));
            assertEquals("image/gif", c.getString(2));
        }
        assertEquals("gallery_input", call("saveImageToGallery", Dart.args("name", "a.gif", "bytes", GIF)).code);
        assertEquals("gallery_input", call("exportImage", Dart.args("name", "a", "bytes", new byte[8])).code);
    }

    @Test
    public void galleryWriteFailureIsGallerySave() throws Exception {
        GalleryProvider.install(app);
        // The media store cannot store the bytes: the row is removed again.
        Files.write(new File(app.getCacheDir(), "media-store").toPath(), new byte[1]);
        assertEquals("gallery_save", call("saveImageToGallery", Dart.args("name", "a.png", "bytes", PNG)).code);
        try (Cursor c = gallery()) {
            assertEquals(0, c.getCount());
        }
        assertTrue(call("shareImage", Dart.args("bytes", PNG)).ok());
    }

    private static final String[] STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void galleryPermissionDeniedBelowApi29() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Dart.Answer denied = send("saveImageToGallery", Dart.args("name", "a.png", "bytes", PNG));
        assertEquals(8022, shadowOf(d.activity()).getLastRequestedPermission().requestCode);
        assertEquals("busy", call("saveImageToGallery", Dart.args("name", "b.png", "bytes", PNG)).code);
        d.activity().onRequestPermissionsResult(8022, STORAGE, new int[] {-1});
        assertEquals("gallery_permission", await(denied).code);
    }

    @Test
    public void galleryPermissionGrantedBelowApi29() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Dart.Answer granted = send("saveImageToGallery", Dart.args("name", "a.png", "bytes", PNG));
        shadowOf(app).grantPermissions(STORAGE);
        d.activity().onRequestPermissionsResult(8022, STORAGE, new int[] {0});
        assertEquals(true, await(granted).value);
        String label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), label);
        assertArrayEquals(PNG, Files.readAllBytes(new File(pictures, "a.png").toPath()));
        // Saved again under the same name, the first file stays.
        assertEquals(true, call("saveImageToGallery", Dart.args("name", "a.png", "bytes", PNG)).value);
        assertTrue(new File(pictures, "a (1).png").isFile());
    }

    @Test
    public void backups() throws Exception {
        Dart.Answer export = send("exportBackup", Dart.args("text", "{\"v\":1}", "name", "b.json"));
        Intent picker = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("b.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = file("b.json", "old longer content".getBytes(StandardCharsets.UTF_8));
        assertEquals(true, pick(export, Activity.RESULT_OK, target).value);
        assertEquals("{\"v\":1}", new String(Files.readAllBytes(new File(target.getPath()).toPath()), StandardCharsets.UTF_8));

        Dart.Answer backup = send("importBackup", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().getAction());
        assertEquals("{\"v\":1}", pick(backup, Activity.RESULT_OK, target).value);
        Dart.Answer sources = send("importBookSources", null);
        assertEquals("[1]", pick(sources, Activity.RESULT_OK, file("s.json", "[1]".getBytes(StandardCharsets.UTF_8))).value);
    }

    @Test
    public void backupRules() throws Exception {
        Dart.Answer canceled = send("importBackup", null);
        assertEquals("busy", call("exportBackup", Dart.args("text", "x")).code);
        assertEquals("busy", call("shareImage", Dart.args("bytes", PNG)).code);
        assertNull(pick(canceled, Activity.RESULT_CANCELED, null).value);
        assertTrue(pick(send("importBackup", null), Activity.RESULT_CANCELED, null).ok());
        assertEquals(false, pick(send("importLegacyData", null), Activity.RESULT_CANCELED, null).value);

        Uri big = file("big.json", new byte[4 * 1024 * 1024 + 1]);
        assertEquals("document", pick(send("importBackup", null), Activity.RESULT_OK, big).code);
        Uri latin = file("l.json", new byte[] {'{', (byte) 0xE9, '}'});
        assertEquals("document", pick(send("importBookSources", null), Activity.RESULT_OK, latin).code);
        assertEquals("size", call("exportBackup", Dart.args("text", null)).code);
    }

    private Uri legacyTree(String... files) throws Exception {
        FolderDocumentsProvider.install(app);
        for (int i = 0; i < files.length; i += 2) {
            FolderDocumentsProvider.put(app, "old/" + files[i], files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        new File(FolderDocumentsProvider.folder(app), "old").mkdirs();
        return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root/old");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void importLegacyData() throws Exception {
        Uri tree = legacyTree("saves/bookshelf_local.wk8", "书架", "saves/read_saves.wk8", "进度", "saves/other.txt", "x");
        Dart.Answer a = send("importLegacyData", null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Map<String, Object> result = (Map<String, Object>) pick(a, Activity.RESULT_OK, tree).value;
        assertEquals(0, result.get("skippedFiles"));
        Map<String, Map<String, Object>> documents = (Map<String, Map<String, Object>>) result.get("documents");
        assertEquals(2, documents.size());
        assertEquals("书架", documents.get("bookshelf_local.wk8").get("text"));
        assertEquals("进度", documents.get("read_saves.wk8").get("text"));
    }

    @Test
    public void legacyRules() throws Exception {
        Uri empty = legacyTree("notes.txt", "x");
        assertEquals("legacy_empty", pick(send("importLegacyData", null), Activity.RESULT_OK, empty).code);
        FolderDocumentsProvider.put(app, "old/read_saves.wk8", new String(new char[4 * 1024 * 1024 + 1]).replace('\0', 'a')
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("legacy_size", pick(send("importLegacyData", null), Activity.RESULT_OK, empty).code);
        Uri outside = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "elsewhere");
        assertEquals("legacy_access", pick(send("importLegacyData", null), Activity.RESULT_OK, outside).code);
        assertTrue(call("shareImage", Dart.args("bytes", PNG)).ok());
    }
}
