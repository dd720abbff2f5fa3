// Stand-in for a media library's renderers factory that only unreachable library fragments use.
package j0;

import android.os.Handler;

public interface m0_2 {
    i0_2[] r(Handler handler, A_2 first, A_2 second, A_2 third, A_2 fourth);
}
