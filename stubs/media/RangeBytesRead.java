// Stand-in for a media library's media period id that only unreachable library fragments use.
package media;

public class RangeBytesRead {}
