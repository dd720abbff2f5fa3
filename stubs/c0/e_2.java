// Stand-in for a media library's player event argument that only unreachable library fragments use.
package c0;

public class e_2 {}
