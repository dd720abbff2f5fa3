package support;

import android.content.Context;
import android.view.Display;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's contexts: an activity's context knows its display, while Robolectric's activity contexts are not associated
 * with one (getDisplay throws). Every context answers its display here.
 */
@Implements(className = "android.app.ContextImpl")
public class DeviceContextShadow extends ShadowContextImpl {
    @RealObject
    private Context realObject;

    @Implementation
    protected Display getDisplay() {
        return ReflectionHelpers.callInstanceMethod(realObject, "getDisplayNoVerify");
    }
}
