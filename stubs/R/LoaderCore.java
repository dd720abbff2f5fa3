// Stand-in for an emoji-font loader's loader core that only unreachable library fragments use.
package R;

import android.os.Handler;

import java.util.Collection;

public class LoaderCore {
    public Object options;
    public Object initLock;
    public volatile int loadState;
    public Collection initCallbacks;
    public Handler mainHandler;

    public void fail(Throwable throwable) {}
}
