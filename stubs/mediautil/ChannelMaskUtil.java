// Stand-in for a media library's channel-mask utility that only unreachable library fragments use.
package mediautil;

public final class ChannelMaskUtil {
    public static int toChannelMask(int channelCount) {
        return 0;
    }
}
