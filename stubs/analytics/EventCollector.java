// Stand-in for a media library's analytics collector that only unreachable library fragments use.
package analytics;

public class EventCollector {
    public queue.QueueTracker queueTracker;
    public core.PlayerControl player;
}
