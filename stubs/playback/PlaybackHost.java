// Stand-in for a media library's analytics collector owner that only unreachable library fragments use.
package playback;

public class PlaybackHost {
    public analytics.EventCollector collector;
}
