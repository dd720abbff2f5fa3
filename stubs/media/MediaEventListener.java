// Stand-in for a media library's media source event listener that only unreachable library fragments use.
package media;

public interface MediaEventListener {
    void onEvent(int index, Object id, MediaEvent event);
}
