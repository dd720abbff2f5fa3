/*
 * Copies an incoming book stream into a file under root, deriving a cleaned file name from the
 * caller's name, and returns a one-entry list describing the saved file. The name is reduced to
 * its last path segment, cleaned character by character, defaulted when empty and shortened when
 * long. The stream is then copied in 64 KiB chunks. The input stream is closed on both success and
 * failure, and any error is rethrown unchanged.
 */
package app.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.io.ByteStreamsKt;
import widget.WidgetHelper;

public final class BookImporter {
    /**
     * Lower-case extensions treated as book formats.
     */
    public static final Set bookExtensions = ArraysKt.toSet(new String[]{"txt", "epub", "mobi", "azw",
            "azw3", "pdf", "docx", "doc", "odt", "md", "markdown", "html", "htm", "zip", "chm", "fb2", "rtf"});
    public final File root;

    public BookImporter(File root) {
        this.root = root;
    }

    public final List saveBook(String name, InputStream stream) throws IOException {
        try {
            // The mkdirs result is ignored. If the directory still does not exist, opening the
            // output file fails and that error is rethrown.
            root.mkdirs();
            // Backslashes are normalised first, so both separator styles lose their directories;
            // for example dir\novel.txt becomes novel.txt.
            String normalized = name.replace('\\', '/');
            String baseName = StringsKt.trim(StringsKt.substringAfterLast(normalized, '/', normalized))
                    .toString();
            int length = baseName.length();
            ArrayList characters = new ArrayList<>(length);
            for (int i = 0; i < baseName.length(); i++) {
                char character = baseName.charAt(i);
                // control characters and reserved path characters become underscores
                if (character < ' ' || "/:*?\"<>|".indexOf(character, 0) >= 0) {
                    character = '_';
                }
                characters.add(Character.valueOf(character));
            }
            String fileName = CollectionsKt.joinToString(characters, "", "", "", -1, "...", null);
            // Length limits apply after cleaning. An empty or all-whitespace name becomes
            // book.txt, and a 130-character name keeps its first 116 characters plus .txt, giving
            // exactly 120.
            if (fileName.length() == 0) {
                fileName = "book.txt";
            } else if (fileName.length() > 120) {
                fileName = StringsKt.take(fileName, 116).concat(".txt");
            }
            // An existing file with the same name is overwritten, because FileOutputStream
            // truncates it.
            File file = new File(root, fileName);
            Throwable failure;
            // The labelled block funnels every failure into failure; only a complete copy and
            // close reaches the return inside it.
            copy: {
                FileOutputStream output;
                try {
                    output = new FileOutputStream(file);
                } catch (Throwable e) {
                    failure = e;
                    break copy;
                }
                try {
                    ByteStreamsKt.copyTo(stream, output, 65536);
                } catch (Throwable e) {
                    try {
                        // Closes output after a copy error; if closing throws, that error is
                        // reported instead of the copy error.
                        WidgetHelper.closeFinally(output, e);
                        failure = e;
                    } catch (Throwable closeError) {
                        failure = closeError;
                    }
                    break copy;
                }
                try {
                    output.close();
                } catch (Throwable e) {
                    failure = e;
                    break copy;
                }
                // The input stream is closed here only after the output has closed successfully.
                stream.close();
                // On success error is always null; failures surface as exceptions rather than as
                // an error entry.
                return CollectionsKt.listOf(MapsKt.mapOf(new Pair("name", name),
                        new Pair("path", file.getPath()), new Pair("error", null)));
            }
            try {
                throw failure;
            } finally {
                // Closes the input stream on every failure path before the stored failure
                // propagates.
                WidgetHelper.closeFinally(stream, failure);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
