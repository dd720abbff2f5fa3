/*
 * Runs one call of the book documents channel, chosen by op, and returns the answer the channel
 * sends back to Dart. invoke reads its arguments through stringArgument, longArgument and charset,
 * then works on state the host channel owns: the linked-document accessor, the open and import
 * sessions, the document folder and the documentPrefs store. The sync ops share two files in that
 * folder and two prefs keys: writeSync (op 9) needs the cloud-before copy to exist already, and
 * both sync writes end in writeSyncDocument. A text that will not decode is turned into a readable
 * message, and every other throwable leaves unchanged through rethrow.
 */
package app.platform;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import widget.WidgetHelper;

/**
 * Runs one book documents call selected by op on the channel's executor. Each op returns the
 * answer; checked exceptions leave unchanged through rethrow.
 */
public final class CallAction implements Function0<Object> {
    /**
     * Supplies the activity, the document folder, the prefs, the open and import sessions and the
     * accessor that every op works through.
     */
    public final BookDocumentChannel host;
    public final MethodCall call;
    /**
     * Picks the case in invoke; every value from 0 to 22 has a case, and any other value is
     * rejected there.
     */
    public final int op;

    public CallAction(BookDocumentChannel host, MethodCall call, int op) {
        this.host = host;
        this.call = call;
        this.op = op;
    }

    /**
     * The same fields with the first two arguments in the other order.
     */
    public CallAction(MethodCall call, BookDocumentChannel host, int op) {
        this(host, call, op);
    }

    @Override
    public final Object invoke() {
        try {
            BookDocumentChannel host = this.host;
            // Read once and shared by the linked-document ops (0, 1, 2, 4, 3 with link, 19 to 22).
            DocumentAccessor accessor = host.linkedState;
            switch (op) {
                // openLinkedDocument: a lease on the referenced file and its raw descriptor.
                case 0:
                    return accessor.openDescriptor(longArgument("size"), call.argument("reference"),
                            call.argument("hint"), longArgument("modified"));
                // closeLinkedDocument
                case 1:
                    accessor.closeHandle(call.argument("lease"));
                    return null;
                // prepareLinkedDocument: the reference still opens in place with the size and
                // modification time given; no lease is kept.
                case 2: {
                    // The hint is null here, and the lease is closed right away, so only the size
                    // and modification time of the opened map are returned; any failure to open
                    // propagates.
                    LinkedHashMap<String, Object> opened = accessor.openDescriptor(longArgument("size"),
                            call.argument("reference"), null, longArgument("modified"));
                    accessor.closeHandle((String) opened.get("lease"));
                    return MapsKt.mapOf(new Pair<>("size", opened.get("size")), new Pair<>("modified", opened.get("modified")));
                }
                // resolveBookOpen: a copy of the opened book, or with link a reference kept in place.
                case 3: {
                    GrantEntry entry = host.opens.findGrant(stringArgument("id"));
                    String name = host.opens.displayName(entry);
                    // Unsupported names are refused before anything is granted or copied.
                    if (!WidgetHelper.containsLowercaseName(name)) {
                        throw new IllegalArgumentException("请选择支持的电子书或文档");
                    }
                    // Only an explicit true links; a missing or false link argument makes a copy.
                    if (Boolean.TRUE.equals(call.argument("link"))) {
                        Uri target = host.opens.linkTarget(entry);
                        if (target == null) {
                            throw new IllegalStateException("文件提供方未授予长期读取权限，请选择「复制到应用」导入");
                        }
                        // A persistable read grant is only taken for content URIs; other schemes
                        // are referenced without one.
                        if ("content".equals(target.getScheme())) {
                            host.activity.getContentResolver().takePersistableUriPermission(target, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("reference", accessor.getOrCreateReference(target, target)));
                    }
                    // The temporary copy goes into the document folder with at most 512 × 1048576
                    // = 536,870,912 bytes; on any failure the partial file is deleted and the same
                    // exception is thrown on.
                    File target = File.createTempFile("import-", ".source", host.documentDir);
                    try {
                        host.copyDocument(entry.uri, target, 512 * 1048576L);
                    } catch (Exception error) {
                        target.delete();
                        throw error;
                    }
                    return MapsKt.mapOf(new Pair<>("name", name), new Pair<>("path", target.getPath()));
                }
                // stagedTextReference: a deferred .txt pick kept in place instead of copied.
                case 4: {
                    Selection selection;
                    ImportSessions sessions = (ImportSessions) host.imports.importer.getValue();
                    // The pending map is read under the sessions object's lock.
                    synchronized (sessions) {
                        selection = (Selection) sessions.pending.get(stringArgument("token"));
                    }
                    if (selection == null) {
                        throw new IllegalStateException("所选文件授权已结束，请重新选择这本书");
                    }
                    // The check ignores case, so "Book.TXT" is accepted.
                    if (!StringsKt.endsWith(selection.name, ".txt", true)) {
                        throw new IllegalArgumentException("请选择原来的书籍文件");
                    }
                    Uri uri = (Uri) selection.source;
                    // A SecurityException here becomes the same message op 3 gives when no lasting
                    // grant is available.
                    try {
                        host.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException denied) {
                        throw new IllegalStateException("文件提供方未授予长期读取权限，请选择「复制到应用」导入");
                    }
                    return MapsKt.mapOf(new Pair<>("name", selection.name), new Pair<>("reference", accessor.getOrCreateReference(uri, uri)));
                }
                // stageImportBook: copies a deferred pick into the import session.
                case 5:
                    return ((ImportSessions) host.imports.importer.getValue()).prepareImport(stringArgument("token"));
                // releaseBooks: deletes staged copies; paths outside the staging folders are skipped.
                case 7: {
                    List<?> paths = call.argument("paths");
                    // A missing list deletes nothing; each path's failure, including a non-string
                    // entry, is swallowed so the remaining paths are still tried.
                    if (paths != null) {
                        for (Object path : paths) {
                            try {
                                host.resolveImportFile((String) path).delete();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    return null;
                }
                // prepareBook: saves a staged file, or an open linked descriptor, as a book of the
                // import session.
                case 8: {
                    String path = call.argument("path");
                    File file = path == null ? null : host.resolveImportFile(path);
                    Number descriptor = call.argument("descriptor");
                    Long size = longArgument("size");
                    // A staged path suffices; without one, both descriptor and size are needed.
                    // With path null, descriptor 42 and size 1000, the source is (null, 42, 1000);
                    // with a path, its file length replaces size.
                    if (file == null && (descriptor == null || size == null)) {
                        throw new IllegalArgumentException("文件路径无效");
                    }
                    StreamSource source = new StreamSource(file, descriptor == null ? null : descriptor.intValue(),
                            file != null ? file.length() : size);
                    String name = call.argument("name");
                    // A missing name is saved as an empty string.
                    return new BookImporter(host.imports.rootDirectory()).saveBook(name == null ? "" : name, source.open());
                }
                // writeSync: uploads the new version unless the cloud copy changed since readSync.
                case 9: {
                    File output = host.resolveDocumentFile(stringArgument("path"));
                    Uri uri = syncUri();
                    File before = new File(host.documentDir, "cloud-before.wenku8sync");
                    if (!before.isFile()) {
                        throw new IllegalStateException("请先读取云同步文件");
                    }
                    // A fresh copy of the cloud document (at most 256 MiB) is compared with the
                    // copy readSync kept; the check file is deleted in every case, and the upload
                    // happens only after the comparison passed.
                    File current = new File(host.documentDir, "cloud-check.wenku8sync");
                    try {
                        host.copyDocument(uri, current, 256 * 1048576L);
                        if (!BookDocumentChannel.sameContent(current, before)) {
                            throw new IllegalStateException("云同步文件已在其他设备更新，请重新同步");
                        }
                    } finally {
                        current.delete();
                    }
                    writeSyncDocument(uri, output, before);
                    return null;
                }
                // finishBookOpen
                case 10:
                    // Forgets the open entry under the opens lock; an unknown id changes nothing.
                    synchronized (host.opens) {
                        host.opens.entries.remove(stringArgument("id"));
                    }
                    return null;
                // recoverSync: writes path, or the copy taken by readSync, over the cloud document
                // without the change check.
                case 11: {
                    String path = call.argument("path");
                    File before = new File(host.documentDir, "cloud-before.wenku8sync");
                    // Without path the kept cloud-before copy itself is written back, and
                    // writeSyncDocument then skips copying it onto itself.
                    File source = path == null ? before : host.resolveDocumentFile(path);
                    if (!source.isFile()) {
                        throw new IllegalStateException("请先读取云同步文件");
                    }
                    writeSyncDocument(syncUri(), source, before);
                    return null;
                }
                // decodeText
                case 12: {
                    Object value = call.argument("bytes");
                    // A list gets a new array of its size, filled below; a byte[] is used as is,
                    // and any other type fails the cast.
                    byte[] bytes = value instanceof List ? new byte[((List<?>) value).size()] : (byte[]) value;
                    if (bytes == null) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // Dart sends a Uint8List; a list of numbers (a JSON caller) is taken too.
                    for (int index = 0; value instanceof List && index < bytes.length; index++) {
                        // byteValue keeps the low eight bits, so 255 becomes -1 and 256 becomes 0.
                        bytes[index] = ((Number) ((List<?>) value).get(index)).byteValue();
                    }
                    // REPORT makes a malformed or unmappable sequence throw
                    // CharacterCodingException instead of inserting a replacement, and the catch
                    // below turns it into the charset message.
                    return charset().newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
                }
                // decodeTextFile: the whole text of a staged file, block by block.
                case 13: {
                    File file = host.resolveImportFile(stringArgument("path"));
                    Charset charset = charset();
                    try (FileInputStream input = new FileInputStream(file)) {
                        FileChannel channel = input.getChannel();
                        // The reader covers the whole channel from 0 to its size; each block's
                        // next is where the following block starts, until offset reaches the
                        // reader's length.
                        TextSegmentReader reader = new TextSegmentReader(channel, 0, channel.size());
                        StringBuilder text = new StringBuilder();
                        long offset = 0;
                        while (offset < reader.length) {
                            Block block = reader.decodeText(offset, charset, null);
                            text.append(block.text);
                            offset = block.next;
                        }
                        return text.toString();
                    }
                }
                // deleteBookOpenSource: deletes the opened book's original where canMove allows it.
                case 14: {
                    GrantEntry entry = host.opens.findGrant(stringArgument("id"));
                    // A refusal from canMove answers false without touching the file.
                    if (!host.opens.canMove(entry, host.opens.displayName(entry))) {
                        return false;
                    }
                    // File URIs are deleted on disk and any other URI through DocumentsContract;
                    // either way the answer is whether the deletion succeeded.
                    if ("file".equals(entry.uri.getScheme())) {
                        return new File(entry.uri.getPath()).delete();
                    }
                    return DocumentsContract.deleteDocument(host.activity.getContentResolver(), entry.uri);
                }
                // The folder scan is not part of this build: scanBooks finds no books, so there is
                // nothing to stage or link.
                case 6:
                case 15:
                case 16:
                    return null;
                case 17:
                case 18:
                    throw new IllegalStateException("未找到这本扫描到的书籍，请重新扫描");
                // inspectLinkedText: size, modification time and a SHA-256 digest of the decoded
                // text, or the offset of the first byte that does not decode.
                case 19: {
                    Charset charset = charset();
                    // One digest is fed by every decodeText call, so it covers the decoded text of
                    // the whole file in order.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    return accessor.readContent(stringArgument("reference"), longArgument("size"), longArgument("modified"),
                            (reader, modified) -> {
                                long offset = 0;
                                try {
                                    while (offset < reader.length) {
                                        offset = reader.decodeText(offset, charset, digest).next;
                                    }
                                } catch (Exception error) {
                                    // Only decoding failures become an answer with the reader's
                                    // first error offset; any other exception leaves the lambda
                                    // unchanged.
                                    if (!(error instanceof CharacterCodingException)) throw error;
                                    return MapsKt.mapOf(new Pair<>("size", reader.length), new Pair<>("modified", modified),
                                            new Pair<>("errorOffset", reader.firstErrorOffset));
                                }
                                StringBuilder hex = new StringBuilder();
                                for (byte value : digest.digest()) {
                                    // Two lowercase hex digits per byte, so the 32-byte digest
                                    // becomes 64 characters.
                                    hex.append(String.format("%02x", value));
                                }
                                return MapsKt.mapOf(new Pair<>("size", reader.length), new Pair<>("modified", modified),
                                        new Pair<>("digest", hex.toString()));
                            });
                }
                // readLinkedText: one block of text from offset and where the next block starts.
                case 20: {
                    Charset charset = charset();
                    // A missing offset starts at the beginning of the text.
                    long offset = longArgument("offset") == null ? 0 : longArgument("offset");
                    return accessor.readContent(stringArgument("reference"), longArgument("size"), longArgument("modified"),
                            (reader, modified) -> {
                                Block block = reader.decodeText(offset, charset, null);
                                return MapsKt.mapOf(new Pair<>("text", block.text), new Pair<>("next", block.next));
                            });
                }
                // readLinkedBytes: up to count bytes (at most 128 KiB) from offset.
                case 21: {
                    long offset = longArgument("offset") == null ? 0 : longArgument("offset");
                    Long count = longArgument("count");
                    return accessor.readContent(stringArgument("reference"), longArgument("size"), longArgument("modified"),
                            (reader, modified) -> reader.readBytes(offset, count == null ? 0 : count.intValue()));
                }
                // releaseLinkedText: forgets a reference, and gives its read grant back once no
                // other reference was granted through it.
                case 22: {
                    String reference = stringArgument("reference");
                    JSONObject saved = accessor.loadReferences();
                    JSONObject mapping = saved.optJSONObject(reference);
                    // An unknown reference is a no-op.
                    if (mapping == null) {
                        return null;
                    }
                    saved.remove(reference);
                    accessor.saveReferences(saved);
                    String grant = mapping.optString("grant");
                    // optString gives an empty string when no grant is stored, and then the
                    // reference's own uri is the granted one.
                    Uri grantUri = Uri.parse(grant.isEmpty() ? mapping.getString("uri") : grant);
                    // The read grant is returned only when hasGrant finds no other reference using
                    // it; a failed release is ignored, since the reference is already removed.
                    if (!accessor.hasGrant(grantUri)) {
                        try {
                            host.activity.getContentResolver().releasePersistableUriPermission(grantUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                }
                default:
                    throw new IllegalArgumentException("Unknown op " + op);
            }
        } catch (Throwable thrown) {
            // A text that does not decode in the chosen charset gets a message the reader can act
            // on; everything else propagates as is.
            if (thrown instanceof CharacterCodingException) {
                thrown = new IllegalStateException("无法读取文本编码，请重新选择编码", thrown);
            }
            // Catching Throwable lets errors through rethrow as well, without wrapping them.
            throw rethrow(thrown);
        }
    }

    public final String stringArgument(String key) {
        // A missing argument becomes an empty string, so callees never get a null id, token, path
        // or reference.
        String value = call.argument(key);
        return value == null ? "" : value;
    }

    // Dart integers arrive as Integer or Long.
    public final Long longArgument(String key) {
        // Any Number is widened; a missing key gives null, and a non-number fails the cast.
        Number value = call.argument(key);
        return value == null ? null : value.longValue();
    }

    public final Charset charset() {
        String name = call.argument("charset");
        try {
            // A missing name means UTF-8; both illegal and unsupported names throw
            // IllegalArgumentException subclasses, which get one readable message.
            return Charset.forName(name == null ? "UTF-8" : name);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("不支持的文本编码：" + name);
        }
    }

    public final Uri syncUri() {
        // No stored sync_uri means no cloud sync document was chosen, and every sync op stops
        // here.
        String stored = host.documentPrefs.getString("sync_uri", null);
        if (stored == null) {
            throw new IllegalStateException("请先选择云同步文件");
        }
        return Uri.parse(stored);
    }

    /**
     * Replaces the cloud document with source, keeps source as the copy the next writeSync
     * compares against, and marks the document as no longer new.
     */
    public final void writeSyncDocument(Uri uri, File source, File before) throws java.io.IOException {
        ContentResolver resolver = host.activity.getContentResolver();
        // Mode "wt" truncates, so a shorter new version leaves no tail of the old one; a null
        // stream fails while the input is still closed by the try.
        try (InputStream input = new FileInputStream(source); OutputStream output = resolver.openOutputStream(uri, "wt")) {
            if (output == null) {
                throw new IllegalStateException("无法写入云同步文件");
            }
            ByteStreamsKt.copyTo(input, output, 65536);
        }
        // The written file becomes the new baseline, so the next writeSync compares against what
        // was uploaded.
        if (!source.equals(before)) {
            Files.copy(source.toPath(), before.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // commit writes synchronously and returns false on failure; the cloud document has already
        // been replaced by then.
        if (!host.documentPrefs.edit().putBoolean("sync_new", false).commit()) {
            throw new IllegalStateException("Check failed.");
        }
    }

    // Passes checked exceptions through unchanged, since invoke() declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
