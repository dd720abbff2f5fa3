/*
 * Deferred task whose behaviour kind selects when invoked. It either creates an ImportSessions
 * book source from a registry's root directory and a copier, or reports whether a folder URI still
 * holds a persisted read grant.
 */
package app.platform;

import android.content.UriPermission;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import storage.UriRegistry;
import library.BookLibrary;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionCheck implements Function0 {
    /**
     * Selects the branch in invoke and therefore the types target and argument must have. A
     * mismatched pair fails with ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public PermissionCheck(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    // kind 0 builds a book source; any other kind checks for a persisted read grant on the folder
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    UriRegistry registry = (UriRegistry) target;
                    UriFileCopier copier = (UriFileCopier) this.argument;
                    return new ImportSessions(registry.rootDirectory(), copier);
                }
            default:
                {
                    BookLibrary library = (BookLibrary) target;
                    Uri uri = (Uri) this.argument;
                    // Only persisted grants are considered, so access that was not taken as a
                    // persistable permission reports false.
                    List<UriPermission> permissions = library.context.getContentResolver()
                            .getPersistedUriPermissions();
                    if (!permissions.isEmpty()) {
                        Iterator<UriPermission> iterator = permissions.iterator();
                        while (iterator.hasNext()) {
                            UriPermission permission = iterator.next();
                            // The first read grant whose URI equals the argument ends the scan
                            // with true; write-only grants never match.
                            if (permission.isReadPermission() && Intrinsics.areEqual(permission.getUri(), uri)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    return false;
                }
        }
    }
}
