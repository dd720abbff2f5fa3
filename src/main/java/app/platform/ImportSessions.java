/*
 * Keeps chosen sources under tokens and copies one at a time into a temporary file.
 * createAuthorization stores a source under a fresh token, and prepareImport later redeems that
 * token by copying the source into rootDir. Both methods synchronize on the instance, which guards
 * the pending map and importedFile.
 */
package app.platform;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ImportSessions {
    public final UriFileCopier writer;
    public File importedFile;
    public final File rootDir;
    public final LinkedHashMap pending = new LinkedHashMap();

    public ImportSessions(File file, UriFileCopier uriFileCopier) {
        Intrinsics.checkNotNullParameter(file, "root");
        this.rootDir = file;
        this.writer = uriFileCopier;
    }

    /**
     * Each call makes a new random UUID token; the caller gets back the name and that token.
     */
    public final synchronized Map createAuthorization(Uri uri, String str) {
        String string = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        this.pending.put(string, new Selection(uri, str));
        return MapsKt.mapOf(new Pair[]{new Pair("name", str), new Pair("token", string)});
    }

    public final synchronized Map prepareImport(String str) throws IOException {
        Selection selection = (Selection) this.pending.get(str);
        if (selection == null) {
            throw new IllegalStateException("所选文件授权已结束，请重新选择这本书");
        }
        File file = this.importedFile;
        // A previous import file that still exists blocks a new copy; once that file is deleted
        // elsewhere, the next call proceeds.
        if (file != null && file.exists()) {
            throw new IllegalStateException("请等待当前书籍导入完成后重试");
        }
        File fileCreateTempFile = File.createTempFile("import-", ".source", this.rootDir);
        try {
            // 536870912 is passed as the third argument, the same figure Selection reports as its
            // limit.
            this.writer.invoke(selection.source, fileCreateTempFile, 536870912L);
            this.importedFile = fileCreateTempFile;
            return MapsKt.mapOf(new Pair[]{new Pair("name", selection.name), new Pair("path", fileCreateTempFile.getPath())});
        } catch (Exception e) {
            fileCreateTempFile.delete();
            // The .part sibling is removed too, and importedFile keeps its old value because the
            // failure comes before the assignment.
            new File(fileCreateTempFile.getPath() + ".part").delete();
            throw e;
        }
    }
}
