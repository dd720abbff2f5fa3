// Stand-in for a media library's timeline period that only unreachable library fragments use.
package render;

public class SurfaceRateController {}
