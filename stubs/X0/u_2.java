// Stand-in for a media library's image value that only unreachable library fragments use.
package X0;

public class u_2 {}
