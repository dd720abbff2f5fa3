// Stand-in for a media library's period queue source that only unreachable library fragments use.
package collect;

public interface QueueSource {
    SnapshotList snapshot();
}
