// Stand-in for a media library's cue group that only unreachable library fragments use.
package e0;

public class c_2 {}
