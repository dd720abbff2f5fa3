package storage;

import app.platform.ImportWorkspace;
import app.platform.PermissionCheck;
import app.platform.UriFileCopier;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The import staging area: a workspace directory under root made on first use, and the importer
 * that copies deferred picks into it.
 */
public final class UriRegistry {
    public final File root;
    public final Lazy workspaceLazy;
    public final Lazy importer;

    public UriRegistry(File root, UriFileCopier copier) {
        this.root = root;
        this.workspaceLazy = LazyKt.lazy(() -> new ImportWorkspace(root));
        this.importer = LazyKt.lazy(new PermissionCheck(this, 0, copier));
    }

    /** The directory of this run's import session. */
    public File rootDirectory() {
        return ((ImportWorkspace) workspaceLazy.getValue()).dir;
    }
}
