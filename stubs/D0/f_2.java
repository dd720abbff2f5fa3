// Stand-in for a media library's timestamp converter that only unreachable library fragments use.
package D0;

public interface f_2 {
    long e(long timeUs);
}
