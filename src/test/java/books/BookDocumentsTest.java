/*
 * Robolectric tests that drive the book_documents and local_tools channels as Dart would, against
 * FolderDocumentsProvider, installed before each launch to serve named documents from a folder of
 * the test app. Picker methods go through pick(), which sends the call, keeps the started picker
 * intent in started and feeds back a result with request code 8020. Tests cover source JSON and
 * books opened from other apps, the sync document and its conflict check, immediate and deferred
 * book import, linked documents with leases and change checks, text decoding, the scan methods and
 * the permission path below API 30.
 */
package books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import dart.Dart;
import device.FolderDocumentsProvider;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The book_documents channel and takePendingSourceJson as Dart drives them. */
@RunWith(RobolectricTestRunner.class)
public class BookDocumentsTest {
    private static final String CH = "org.example.wenku8/book_documents";
    private static final String TOOLS = "org.example.wenku8/local_tools";
    /**
     * Grant flags put on picker results and VIEW intents; which ones are present decides what the
     * app accepts, as openSync refuses READ alone.
     */
    private static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION;
    private static final int PERSIST = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    private final Application app = RuntimeEnvironment.getApplication();
    private Dart d;
    /**
     * Intent of the last picker that pick() caught, so tests can check its action.
     */
    private Intent started;

    @Before
    public void launch() {
        // Installed before launch so the content URIs that doc() returns resolve while the app
        // runs.
        FolderDocumentsProvider.install(app);
        d = Dart.launch();
    }

    @After
    public void sdk() {
        // One test lowers SDK_INT through reflection; this puts it back to 35 after every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private Dart.Answer call(String method, Object args) {
        return d.call(CH, method, args);
    }

    /**
     * Fails with the answer's text unless the call succeeded, then gives its value as a map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Dart.Answer a) {
        assertTrue(a.toString(), a.ok());
        return (Map<String, Object>) a.value;
    }

    /**
     * Stores the text as UTF-8 bytes and returns the document URI; putting the same name again
     * changes that document, which the sync and linked tests use to simulate an edit elsewhere.
     */
    private Uri doc(String name, String text) throws Exception {
        return FolderDocumentsProvider.put(app, name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the backing file straight from the provider's folder, named by the URI's decoded last
     * segment minus its first 5 chars, so "root/x" gives "x".
     */
    private String read(Uri uri) throws Exception {
        return new String(Files.readAllBytes(new File(FolderDocumentsProvider.folder(app),
                uri.getLastPathSegment().substring(5)).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts a picker call, answers its activity with data (null: cancelled) and returns the call's answer. */
    private Dart.Answer pick(String method, Object args, Intent data) {
        // idle() lets the call reach the activity, which must have started a picker for result by
        // then.
        Dart.Answer a = d.send(CH, method, args);
        d.idle();
        started = shadowOf(d.activity()).getNextStartedActivityForResult().intent;
        // null data stands for a cancelled pick, sent as RESULT_CANCELED with no intent; otherwise
        // RESULT_OK with the data.
        shadowOf(d.activity()).callOnActivityResult(8020, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // Copies after a pick can finish off the main thread, so idle() is repeated up to 200
        // times until the answer arrives.
        for (int i = 0; i < 200 && a.kind.equals("no answer"); i++) {
            d.idle();
        }
        return a;
    }

    /**
     * Puts the picked URI and its grant flags on the result intent.
     */
    private Dart.Answer pick(String method, Uri uri, int flags) {
        return pick(method, null, new Intent().setData(uri).addFlags(flags));
    }

    @Test
    public void sourceJsonOpenedFromAnotherApp() throws Exception {
        File file = new File(app.getDataDir(), "books.json");
        // A JSON file in app storage opened with a VIEW intent, as another app would share it.
        Files.write(file.toPath(), "{\"sources\":[1,2]}".getBytes(StandardCharsets.UTF_8));
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/json"));
        d.idle();
        // The app announces the file through sourceJsonAvailable, then Dart pulls its content.
        assertTrue(d.log.contains("dart " + TOOLS + " sourceJsonAvailable null"));
        Map<String, Object> json = map(d.call(TOOLS, "takePendingSourceJson", null));
        assertEquals("books.json", json.get("name"));
        assertEquals("{\"sources\":[1,2]}", json.get("text"));
        // The pending JSON is handed out once; a second take gives null.
        assertNull(d.call(TOOLS, "takePendingSourceJson", null).value);
    }

    @Test
    public void syncDocument() throws Exception {
        Uri uri = doc("sync.bin", "v1");
        // Creating the sync file is given both read and write grants on the result.
        Map<String, Object> created = map(pick("createSync", uri, READ | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.getAction());
        assertEquals("sync.bin", created.get("name"));
        // created is true right after createSync; after a write syncInfo reports false.
        assertEquals(true, created.get("created"));
        assertEquals("sync.bin", map(call("syncInfo", null)).get("name"));
        // readSync copies the document to outputPath; "v1" is 2 bytes.
        Map<String, Object> copy = map(call("readSync", null));
        assertEquals(2, ((Number) copy.get("size")).intValue());
        Files.write(new File((String) copy.get("outputPath")).toPath(), "v2".getBytes(StandardCharsets.UTF_8));
        // Dart edits the copy and writeSync pushes it back into the document.
        assertTrue(call("writeSync", Dart.args("path", copy.get("outputPath"))).ok());
        assertEquals("v2", read(uri));
        assertFalse((Boolean) map(call("syncInfo", null)).get("created"));
        // Changed elsewhere since the last read: refused, until recoverSync forces the new version.
        doc("sync.bin", "v3");
        assertEquals("document", call("writeSync", Dart.args("path", copy.get("outputPath"))).code);
        // recoverSync writes the local copy over v3, so the document holds v2 again.
        assertTrue(call("recoverSync", Dart.args("path", copy.get("outputPath"))).ok());
        assertEquals("v2", read(uri));
        // Disconnecting clears the sync file; readSync then asks for one to be picked first.
        assertNull(call("disconnectSync", null).value);
        assertNull(call("syncInfo", null).value);
        assertEquals("请先选择云同步文件", call("readSync", null).message);
    }

    @Test
    public void syncPickNeedsBothGrants() throws Exception {
        // With only a read grant openSync asks for a new pick, since it needs both read and write.
        Dart.Answer a = pick("openSync", doc("sync.bin", "v1"), READ);
        assertEquals("云端未授予读写权限，请重新选择", a.message);
    }

    @Test
    public void importBooks() throws Exception {
        Intent picked = new Intent();
        // Three picked files in one ClipData; the third has an extension the app doesn't accept.
        ClipData clip = ClipData.newRawUri("books", doc("a.txt", "A"));
        clip.addItem(new ClipData.Item(doc("b.epub", "B")));
        clip.addItem(new ClipData.Item(doc("c.exe", "C")));
        picked.setClipData(clip);
        // Without deferred each file is copied at once, one entry per picked file, with an error
        // in place of a path for c.exe.
        List<?> copies = (List<?>) pick("pickBooks", null, picked).value;
        assertEquals(3, copies.size());
        assertNotNull(((Map<?, ?>) copies.get(1)).get("path"));
        assertEquals("请选择支持的电子书或文档", ((Map<?, ?>) copies.get(2)).get("error"));
        // The book picker is started through a chooser.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // With deferred true the answer gives tokens, and stageImportBook copies one token's file
        // on request.
        List<?> tokens = (List<?>) pick("pickBooks", Dart.args("deferred", true), picked).value;
        Map<?, ?> token = (Map<?, ?>) tokens.get(0);
        Map<String, Object> staged = map(call("stageImportBook", Dart.args("token", token.get("token"))));
        assertEquals("a.txt", staged.get("name"));
        // The staged copy must be released before the next one.
        assertEquals("请等待当前书籍导入完成后重试", call("stageImportBook", Dart.args("token", token.get("token"))).message);
        // prepareBook gives a list whose first book holds the same bytes and also has an error
        // key.
        List<?> books = (List<?>) call("prepareBook", Dart.args("path", staged.get("path"), "name", "a.txt")).value;
        Map<?, ?> book = (Map<?, ?>) books.get(0);
        assertEquals("A", new String(Files.readAllBytes(new File((String) book.get("path")).toPath()), StandardCharsets.UTF_8));
        assertTrue(book.containsKey("error"));
        // A file in the data dir that the app didn't create, passed alongside the two copies.
        File outside = Files.write(new File(app.getDataDir(), "outside.txt").toPath(), new byte[]{1}).toFile();
        // releaseBooks deletes the staged and prepared copies but leaves the outside file.
        assertNull(call("releaseBooks", Dart.args("paths", Arrays.asList(staged.get("path"), book.get("path"), outside.getPath()))).value);
        assertFalse(new File((String) staged.get("path")).exists() || new File((String) book.get("path")).exists());
        assertTrue(outside.exists());
    }

    @Test
    public void pickImageFontAndDictionaries() throws Exception {
        // An image pick is copied and gets a path; a font pick keeps its name.
        assertNotNull(map(pick("pickImage", doc("cover.png", "P"), READ)).get("path"));
        assertEquals("f.ttf", map(pick("pickFont", doc("f.ttf", "F"), READ)).get("name"));
        // A .txt is refused as a font.
        assertEquals("请选择 TTF 或 OTF 字体", pick("pickFont", doc("f.txt", "F"), READ).message);
        // A .mdx pick gives a list of dictionary copies with paths.
        List<?> dictionaries = (List<?>) pick("pickDictionaryFiles", doc("d.mdx", "D"), READ).value;
        assertNotNull(((Map<?, ?>) dictionaries.get(0)).get("path"));
        // A cancelled pick still answers success, with null.
        assertNull(pick("pickImage", null, null).value);
    }

    @Test
    public void bookOpenedFromAnotherApp() throws Exception {
        Uri novel = doc("novel.txt", "Once upon a time");
        // VIEW with read and persistable grants, as another app would open a book here.
        d.controller.newIntent(new Intent(Intent.ACTION_VIEW, novel).addFlags(READ | PERSIST));
        d.idle();
        assertTrue(d.log.contains("dart " + CH + " bookOpenAvailable null"));
        Map<String, Object> open = map(call("pendingBookOpen", null));
        assertEquals("novel.txt", open.get("name"));
        // All three options are offered for a document opened with these grants.
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(open.get("canLink"), open.get("canLocate"), open.get("canMove")));
        // Without link the book is copied; with link true a reference is returned instead.
        Map<String, Object> copy = map(call("resolveBookOpen", Dart.args("id", open.get("id"))));
        assertEquals("Once upon a time", new String(Files.readAllBytes(new File((String) copy.get("path")).toPath()), StandardCharsets.UTF_8));
        assertNotNull(map(call("resolveBookOpen", Dart.args("id", open.get("id"), "link", true))).get("reference"));
        // Deleting the source answers true.
        assertEquals(true, call("deleteBookOpenSource", Dart.args("id", open.get("id"))).value);
        // finishBookOpen drops the pending open, so its id no longer resolves.
        assertNull(call("finishBookOpen", Dart.args("id", open.get("id"))).value);
        assertNull(call("pendingBookOpen", null).value);
        assertEquals("document", call("resolveBookOpen", Dart.args("id", open.get("id"))).code);
    }

    @Test
    public void linkedDocument() throws Exception {
        Uri notes = doc("notes.txt", "第一章 hello");
        // Read plus persistable grants let the app keep a reference to the document.
        Map<String, Object> picked = map(pick("pickTextReference", notes, READ | PERSIST));
        assertEquals("notes.txt", picked.get("name"));
        Object reference = picked.get("reference");
        Map<String, Object> opened = map(call("openLinkedDocument", Dart.args("reference", reference)));
        // "第一章 hello" is 15 UTF-8 bytes: three CJK chars at 3 bytes each, a space and 5 letters.
        assertEquals(15, ((Number) opened.get("size")).intValue());
        assertNotNull(opened.get("descriptor"));
        // Closing goes by the lease the open returned.
        assertNull(call("closeLinkedDocument", Dart.args("lease", opened.get("lease"))).value);
        Map<String, Object> text = map(call("readLinkedText", Dart.args("reference", reference, "offset", 0, "charset", "UTF-8")));
        assertEquals("第一章 hello", text.get("text"));
        // next is the byte offset after the text read, here all 15 bytes.
        assertEquals(15, ((Number) text.get("next")).intValue());
        // The first 4 bytes are the whole first char and the first byte of the second.
        assertArrayEquals(Arrays.copyOf("第一章 hello".getBytes(StandardCharsets.UTF_8), 4),
                (byte[]) call("readLinkedBytes", Dart.args("reference", reference, "offset", 0, "count", 4)).value);
        Map<String, Object> inspected = map(call("inspectLinkedText", Dart.args("reference", reference, "size", 15)));
        // The digest comes back as a 64-char string.
        assertEquals(64, ((String) inspected.get("digest")).length());
        assertEquals(15, ((Number) map(call("prepareLinkedDocument", Dart.args("reference", reference))).get("size")).intValue());
        // Opening with a size that doesn't match the document's 15 bytes gives linked_document.
        assertEquals("linked_document", call("openLinkedDocument", Dart.args("reference", reference, "size", 3)).code);
        doc("notes.txt", "第一章 changed");
        // After the edit, passing the modified value from the earlier open gives the changed-file
        // message.
        assertEquals("原文件已变化，请重新定位原文件", call("readLinkedText",
                Dart.args("reference", reference, "offset", 0, "modified", opened.get("modified"))).message);
        // Releasing the reference gives up the persisted grant, so later reads get the lost-grant
        // message.
        assertNull(call("releaseLinkedText", Dart.args("reference", reference)).value);
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertEquals("原文件授权已失效，请重新定位原文件", call("readLinkedText", Dart.args("reference", reference)).message);
    }

    @Test
    public void decoding() throws Exception {
        byte[] gbk = "书源".getBytes(Charset.forName("GBK"));
        // GBK bytes decode with the named charset.
        assertEquals("书源", call("decodeText", Dart.args("bytes", gbk, "charset", "GBK")).value);
        // A lone 0xff is not valid UTF-8 and gets the encoding message; an unknown charset gives
        // code document.
        assertEquals("无法读取文本编码，请重新选择编码", call("decodeText", Dart.args("bytes", new byte[]{(byte) 0xff}, "charset", "UTF-8")).message);
        assertEquals("document", call("decodeText", Dart.args("bytes", gbk, "charset", "NO-SUCH")).code);
        // decodeTextFile takes a path; the copy that pickBook made is accepted.
        String path = (String) map(pick("pickBook", doc("book.txt", "正文"), READ)).get("path");
        assertEquals("正文", call("decodeTextFile", Dart.args("path", path)).value);
        File outside = Files.write(new File(app.getDataDir(), "outside.txt").toPath(), new byte[]{1}).toFile();
        // A file elsewhere in the data dir is refused as an invalid path.
        assertEquals("文件路径无效", call("decodeTextFile", Dart.args("path", outside.getPath())).message);
    }

    @Test
    public void scanFolderIsStubbed() {
        // The scan calls answer empty values: an empty map, total 0, no formats and null.
        assertEquals(new HashMap<>(), call("scanFolderInfo", null).value);
        assertEquals(0, map(call("scanBooks", null)).get("total"));
        assertEquals(Arrays.asList(), call("scanFormats", null).value);
        assertNull(call("finishBookScan", null).value);
        // A provider tree URI picked as the scan folder answers success with null.
        Dart.Answer folder = pick("selectScanFolder", FolderDocumentsProvider.treeOf(Uri.parse("content://device.documents/document/root%2Fx")), READ);
        assertTrue(folder.toString(), folder.ok());
        assertNull(folder.value);
    }

    @Test
    public void allFilesAccessBelowApi30AnswersOnPermissionResult() {
        // Below API 30 selectAllScan asks for storage permission instead of a picker and waits for
        // its result.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        Dart.Answer a = d.send(CH, "selectAllScan", null);
        d.idle();
        assertEquals("no answer", a.kind);
        // While it waits, another picker call gets busy.
        assertEquals("busy", call("pickBook", null).code);
        // Request code 8021 with result 0, which is PERMISSION_GRANTED, completes the waiting
        // call.
        d.activity().onRequestPermissionsResult(8021, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{0});
        d.idle();
        assertEquals("success", a.kind);
    }
}
