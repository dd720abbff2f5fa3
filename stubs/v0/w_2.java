// Stand-in for a media library's load event info that only unreachable library fragments use.
package v0;

public class w_2 {}
