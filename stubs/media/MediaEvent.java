// Stand-in for a media library's media load event that only unreachable library fragments use.
package media;

public class MediaEvent {}
