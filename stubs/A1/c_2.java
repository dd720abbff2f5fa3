// Stand-in for a media library's default renderers factory that only unreachable library fragments use.
package A1;

import android.os.Handler;

import j0.A_2;
import j0.i0_2;

public class c_2 {
    public c_2(Object context, int mode) {}

    public i0_2[] r(Handler handler, A_2 first, A_2 second, A_2 third, A_2 fourth) {
        return new i0_2[0];
    }
}
