// Stand-in for a media library's media period queue tracker that only unreachable library fragments use.
package queue;

import collect.FrozenList;
import core.PlayerControl;
import media.RangeBytesRead;
import render.SurfaceRateController;

public class QueueTracker {
    public Object queue;
    public Object playingPeriod;
    public Object readingPeriod;
    public Object currentPeriod;
    public Object controller;

    public static RangeBytesRead resolveCurrent(PlayerControl player, FrozenList queue, RangeBytesRead playing, SurfaceRateController period) {
        return null;
    }

    public void refresh(Object timeline) {}
}
