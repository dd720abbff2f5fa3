/*
 * Fixed set of local data file names, all using the .wk8 extension.
 */
package app.platform;

import java.util.Set;

public abstract class LocalDataFiles {
    public static final Set localDataFileNames = kotlin.collections.ArraysKt.toSet(new String[]{"bookshelf_local.wk8", "read_saves.wk8", "read_saves_v1.wk8", "search_history.wk8"});
}
