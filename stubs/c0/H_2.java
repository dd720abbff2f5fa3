// Stand-in for a media library's analytics argument that only unreachable library fragments use.
package c0;

public class H_2 {}
