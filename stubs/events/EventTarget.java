// Stand-in for a media library's event dispatcher target that only unreachable library fragments use.
package events;

public class EventTarget {
    public int index;
    public Object id;
}
