// Stand-in for a media library's renderer that only unreachable library fragments use.
package j0;

public interface i0_2 {}
