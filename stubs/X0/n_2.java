// Stand-in for a media library's transformer that only unreachable library fragments use.
package X0;

public class n_2 {}
