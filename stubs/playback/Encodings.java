// Stand-in for a media library's player timeline view that only unreachable library fragments use.
package playback;

public interface Encodings {
    Object currentState();
}
