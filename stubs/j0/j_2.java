// Stand-in for a media library's supplier result that only unreachable library fragments use.
package j0;

public class j_2 {}
