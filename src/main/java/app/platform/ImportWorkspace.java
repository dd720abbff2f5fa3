/*
 * Gives each caller its own fresh session directory under a parent folder and deletes it on close.
 * A static set of open session paths, which also serves as the lock, lets construction sweep
 * leftover session directories without touching those still in use.
 */
package app.platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;
import kotlin.jvm.internal.Intrinsics;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

public final class ImportWorkspace implements AutoCloseable {
    public static final LinkedHashSet activeDirs = new LinkedHashSet();
    public final File dir;

    public ImportWorkspace(File file) {
        synchronized (activeDirs) {
            if (!file.isDirectory() && !file.mkdirs()) {
                throw new IllegalStateException("无法创建导入目录，请检查剩余空间");
            }
            File[] fileArrListFiles = file.listFiles();
            if (fileArrListFiles != null) {
                ArrayList arrayList = new ArrayList();
                for (File child : fileArrListFiles) {
                    // Only directories named session- that are absent from activeDirs are swept;
                    // plain files and open workspaces stay.
                    if (child.isDirectory() && StringsKt.startsWith(child.getName(), "session-", false) && !activeDirs.contains(child.getPath())) {
                        arrayList.add(child);
                    }
                }
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    // A leftover that cannot be fully deleted aborts construction before any new
                    // directory is made.
                    if (!FilesKt.deleteRecursively((File) it.next())) {
                        throw new IllegalStateException("清理上次导入的临时文件失败，请重试");
                    }
                }
            }
            File sessionDir = new File(file, "session-" + UUID.randomUUID());
            if (!sessionDir.mkdir()) {
                throw new IllegalStateException("无法创建导入目录，请检查剩余空间");
            }
            LinkedHashSet linkedHashSet = activeDirs;
            String path = sessionDir.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
            linkedHashSet.add(path);
            this.dir = sessionDir;
        }
    }

    @Override // java.lang.AutoCloseable
    public void close() {
        LinkedHashSet linkedHashSet = activeDirs;
        synchronized (linkedHashSet) {
            // The deletion result is ignored, yet the path leaves activeDirs either way, so any
            // remains are swept by the next constructor.
            FilesKt.deleteRecursively(this.dir);
            linkedHashSet.remove(this.dir.getPath());
        }
    }
}
