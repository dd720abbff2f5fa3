// Stand-in for androidx.datastore's InitializerApi (updateData), used only by an unreachable library fragment
// (ReadingCardSupport.runMigrations).
package migration;

public interface MigrationApi {
    void updateData(MigrationBlock block);
}
