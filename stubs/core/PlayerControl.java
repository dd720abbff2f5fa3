// Stand-in for a media library's player that only unreachable library fragments use.
package core;

public interface PlayerControl {}
