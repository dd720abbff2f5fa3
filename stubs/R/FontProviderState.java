// Stand-in for an emoji-font loader's font request metadata loader that only unreachable library fragments use.
package R;

import widget.WidgetHelper;

public class FontProviderState {
    public final Object lock = new Object();
    public Object executor;

    public void load(WidgetHelper callback) {}
}
