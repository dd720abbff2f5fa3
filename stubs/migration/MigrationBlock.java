// Stand-in for androidx.datastore's data-migration block (migrations, clean-ups), used only by an unreachable library
// fragment (ReadingCardSupport.runMigrations).
package migration;

import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.Continuation;

public class MigrationBlock {
    public MigrationBlock(List<?> migrations, ArrayList<?> cleanUps, Continuation<?> continuation) {
    }
}
