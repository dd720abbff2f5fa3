// Stand-in for a media library's media period id that only unreachable library fragments use.
package v0;

public class E_2 {}
