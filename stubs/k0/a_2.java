// Stand-in for a media library's analytics event time that only unreachable library fragments use.
package k0;

public class a_2 {}
