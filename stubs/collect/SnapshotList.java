// Stand-in for a media library's period list snapshot that only unreachable library fragments use.
package collect;

public interface SnapshotList {
    boolean isEmpty();

    Object get(int index);
}
