/*
 * Packs many small callbacks into one class: the constructor's type code picks which behavior each
 * interface method runs, and target holds the object that behavior reads or updates. Each method
 * casts target (and often its argument) to the class its branch expects, so a handler built with a
 * mismatched type and target fails with ClassCastException on first use. Many branches simply
 * forward the argument to target. onMethodCall carries the real logic, answering Flutter
 * method-channel calls for reader display state, network status, listening enhancement, LAN
 * reading settings and custom speech configuration, each backed by the plugin object held in
 * target.
 */
package app.speech.seek;

import A.m_2;

import D0.f_2;
import D0.t_2;

import J1.e_2;
import J1.j_2;

import K1.z_2;

import X0.n_2;
import X0.u_2;

import a1.g_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import c0.D_2;
import c0.H_2;
import c0.K_2;
import c0.p_2;

import f0.h_2;

import app.platform.Bounds;
import app.platform.CustomSpeechPlugin;
import app.platform.LanReadingConfigPlugin;
import app.platform.ListeningEnhancementPlugin;
import app.platform.NetworkStatusMonitor;
import app.platform.ReaderStatusPlugin;

import j0.A_2;
import j0.m0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

import s0.l_2;
import s0.y_2;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import v0.B_2;
import v0.w_2;

public final class ActionHandler implements f_2, m0_2, e_2, f0.c_2, MethodChannel.MethodCallHandler, j_2, h_2, io.flutter.plugin.common.BasicMessageChannel.Reply, y_2 {
    /**
     * Selects the branch in each method. Values not matched by a case go to that method's default
     * branch, so the same number can mean different behaviors in different methods.
     */
    public final int type;
    /**
     * Object the chosen branch acts on; its runtime class must match the cast in that branch or
     * the call throws ClassCastException.
     */
    public final Object target;

    public ActionHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Keeps only the type and target; session is not stored.
     */
    public ActionHandler(k0.a_2 session, Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * Fixes type 23, for which a() does nothing beyond calling getClass on its argument; session
     * and l are not stored.
     */
    public ActionHandler(k0.a_2 session, Object target, long l) {
        this.type = 23;
        this.target = target;
    }

    /**
     * Fixes type 24, which a() handles in its default branch by copying target's a field into the
     * v field of the k0.j_2 argument; of the other arguments only target is stored.
     */
    public ActionHandler(k0.a_2 session, w_2 info, B_2 target, IOException error, boolean flag) {
        this.type = 24;
        this.target = target;
    }

    @Override
    public void a(Object o) {
        // Types 15 to 20 hand target to a different method of the K_2 argument, while 21, 22 and
        // the default write fields of a k0.j_2 argument instead.
        switch (this.type) {
            default: {
                B_2 data = (B_2)this.target;
                k0.j_2 point = (k0.j_2)o;
                // Throws NullPointerException early if the argument is null.
                point.getClass();
                point.v = data.a;
                return;
            }
            case 15: {
                c0.B_2 segment = (c0.B_2)this.target;
                ((K_2)o).E(segment);
                return;
            }
            case 16: {
                c0.e_2 event = (c0.e_2)this.target;
                ((K_2)o).g(event);
                return;
            }
            case 17: {
                e0.c_2 flag = (e0.c_2)this.target;
                ((K_2)o).f(flag);
                return;
            }
            case 18: {
                A_2 source = (A_2)this.target;
                ((K_2)o).E(source.a.K);
                return;
            }
            case 19: {
                D_2 item = (D_2)this.target;
                ((K_2)o).e(item);
                return;
            }
            case 20: {
                List list = (List)this.target;
                ((K_2)o).k(list);
                return;
            }
            case 21: {
                j0.f_2 offset = (j0.f_2)this.target;
                k0.j_2 point = (k0.j_2)o;
                // Shifts the point by the offset; e.g. x 10, y 5 with g 3 and e -2 gives x 13, y
                // 3.
                point.x += offset.g;
                point.y += offset.e;
                return;
            }
            case 22: {
                H_2 link = (H_2)this.target;
                ((k0.j_2)o).n = link;
                return;
            }
            // Type 23 has no body and falls through to the getClass call below, so it only rejects
            // a null argument.
            case 23: 
        }
        ((k0.j_2)o).getClass();
    }

    @Override
    public void accept(Object o) {
        // Type 4 runs the sample-recording code after the switch; any other type passes the sample
        // straight to the z_2 target.
        switch (this.type) {
            default: {
                ((z_2)this.target).a((a1.a_2)o);
                return;
            }
            case 4: 
        }
        a1.h_2 track = (a1.h_2)this.target;
        a1.a_2 sample = (a1.a_2)o;
        // The chunk keeps the sample's b field together with the value m_2.q derives from its a
        // and c fields.
        g_2 chunk = new g_2(sample.b, m_2.q(sample.a, sample.c));
        // Every sample is added to track.c, but track.b(chunk) runs only when track.j is
        // -9223372036854775807 or sample.b is at least track.j; e.g. with j 5000, a sample.b of
        // 4000 is stored but not passed on.
        track.c.add(chunk);
        long l = track.j;
        if (l != -9223372036854775807L && sample.b < l) return;
        track.b(chunk);
    }

    @Override
    public Object apply(Object object) {
        n_2 transformer = (n_2)this.target;
        u_2 savedImage = (u_2)object;
        // Returns the argument unchanged; the getClass call only throws if the n_2 target is null.
        transformer.getClass();
        return savedImage;
    }

    @Override
    public int b(Object object) {
        // Scores 1 when the candidate's b string equals audioConfig.m or the string s0.z_2.b
        // derives from audioConfig, and its c check passes with false as second argument;
        // otherwise 0. The name test runs first, so c is not evaluated for a non-matching name.
        p_2 audioConfig = (p_2)this.target;
        l_2 candidate = (l_2)object;
        String string = candidate.b;
        if (!(string.equals(audioConfig.m) || string.equals(s0.z_2.b(audioConfig)))) return 0;
        if (!candidate.c(audioConfig, false)) return 0;
        return 1;
    }

    @Override
    public long e(long l) {
        t_2 stepLoopThrottlerProxy = (t_2)this.target;
        // Multiplies before dividing to keep precision, then passes the value with bounds 0 and j
        // - 1 of the t_2 target to f0.u_2.j; e.g. l 2000000 with e 44100 gives 88200 before that
        // call.
        return f0.u_2.j(l * stepLoopThrottlerProxy.e / 1000000L, 0L, stepLoopThrottlerProxy.j - 1L);
    }

    @Override
    public Object get() {
        // Type 13 and every other type return the same target object; only the cast differs, so a
        // target of the wrong class fails here rather than at the caller.
        switch (this.type) {
            default: {
                return (ActionHandler)this.target;
            }
            case 13: 
        }
        return (j0.j_2)this.target;
    }

    @Override
    public void reply(Object o) {
        // Unwraps a nested handler: target is an ActionHandler whose own target is the c0.m_2 that
        // receives the result.
        ActionHandler handler = (ActionHandler)this.target;
        // A null reply, or a reply whose handled field is missing or unreadable as a boolean,
        // leaves handled false, so d always receives a value.
        boolean handled = false;
        if (o != null) {
            try {
                handled = ((JSONObject)o).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((c0.m_2)handler.target).d(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Types 7 to 10 select a specific plugin; any other type treats target as the
        // ReaderStatusPlugin and answers its calls.
        switch (this.type) {
            default: {
                ReaderStatusPlugin readerStatusPlugin = (ReaderStatusPlugin)this.target;
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (Intrinsics.areEqual(method, "navigationCapabilities")) {
                    boolean floating;
                    // Reports floating navigation only when the manufacturer string matches a
                    // fixed value ignoring case; a null manufacturer counts as no match.
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer == null) {
                        floating = false;
                    } else {
                        floating = manufacturer.equalsIgnoreCase("HUAWEI");
                    }
                    Map capabilities = Collections.singletonMap("systemFloatingNavigation", floating);
                    Intrinsics.checkNotNullExpressionValue(capabilities, "singletonMap(...)");
                    result.success(capabilities);
                    return;
                }
                if (Intrinsics.areEqual(method, "navigationSettings")) {
                    try {
                        // Prefers the activity and falls back to the stored context; if neither
                        // exists, the thrown IllegalStateException is caught below and reported as
                        // a SETTINGS error with a user-facing hint.
                        Context context = readerStatusPlugin.activity;
                        if (context == null) {
                            context = readerStatusPlugin.context;
                            if (context == null) {
                                throw new IllegalStateException("No context");
                            }
                        }
                        // The new-task flag lets the start succeed when only a non-activity
                        // context is available.
                        context.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        result.success(null);
                    } catch (Exception e) {
                        result.error("SETTINGS", "请在手机设置中搜索悬浮导航", null);
                    }
                    return;
                }
                if (Intrinsics.areEqual(method, "windowInsets")) {
                    // The reply stays null unless the activity's Flutter view has been laid out
                    // with nonzero size on API 35 or later and root insets are available.
                    Map map = null;
                    Activity activity = readerStatusPlugin.activity;
                    View view = activity == null ? null : activity.findViewById(FlutterActivity.FLUTTER_VIEW_ID);
                    if (view != null && Build.VERSION.SDK_INT >= 35 && view.getWidth() > 0 && view.getHeight() > 0) {
                        WindowInsets rootWindowInsets = view.getRootWindowInsets();
                        if (rootWindowInsets != null) {
                            Insets insets = rootWindowInsets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                            Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
                            DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                            int statusTop = insets.top;
                            int cutoutTop = displayCutout == null ? 0 : displayCutout.getSafeInsetTop();
                            int waterfallTop;
                            Insets waterfallInsets;
                            if (displayCutout != null && (waterfallInsets = displayCutout.getWaterfallInsets()) != null) {
                                waterfallTop = waterfallInsets.top;
                            } else {
                                waterfallTop = 0;
                            }
                            // The usable top is the largest of the system-bar inset, the cutout
                            // safe inset and the waterfall inset, each taken as 0 when absent;
                            // e.g. 80, 96 and 0 give 96.
                            int top = Math.max(statusTop, Math.max(cutoutTop, waterfallTop));
                            int height = view.getHeight();
                            // Only caption-bar rectangles are considered; their vertical extents
                            // are copied into Bounds for the tests below.
                            List<Rect> boundingRects = rootWindowInsets.getBoundingRects(WindowInsets.Type.captionBar());
                            Intrinsics.checkNotNullExpressionValue(boundingRects, "getBoundingRects(...)");
                            ArrayList<Bounds> bounds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(boundingRects, 10));
                            for (Rect rect : boundingRects) {
                                bounds.add(new Bounds(rect.top, rect.bottom));
                            }
                            Integer captionTop;
                            if (height > 0 && !bounds.isEmpty()) {
                                // caption areas that start at the top edge and end inside the view
                                ArrayList<Bounds> attached = new ArrayList<>();
                                for (Bounds bound : bounds) {
                                    // A rectangle counts as attached when it starts at or above 0
                                    // and its bottom lies between 1 and height - 1.
                                    if (bound.top <= 0 && 1 <= bound.bottom && bound.bottom < height) {
                                        attached.add(bound);
                                    }
                                }
                                Iterator<Bounds> iterator = attached.iterator();
                                Integer attachedBottom;
                                if (!iterator.hasNext()) {
                                    attachedBottom = null;
                                } else {
                                    attachedBottom = iterator.next().bottom;
                                    while (iterator.hasNext()) {
                                        Integer next = iterator.next().bottom;
                                        if (attachedBottom.compareTo(next) < 0) {
                                            attachedBottom = next;
                                        }
                                    }
                                }
                                // attachedTop is the maximum of top and the largest attached
                                // bottom, or just top when nothing is attached.
                                int attachedTop = Math.max(top, attachedBottom != null ? attachedBottom.intValue() : 0);
                                Iterator<Bounds> all = bounds.iterator();
                                // This throw cannot trigger because bounds was checked non-empty
                                // above.
                                if (!all.hasNext()) {
                                    throw new NoSuchElementException();
                                }
                                int maxBottom = all.next().bottom;
                                while (all.hasNext()) {
                                    int bottom = all.next().bottom;
                                    if (maxBottom < bottom) {
                                        maxBottom = bottom;
                                    }
                                }
                                int fullTop = Math.max(top, maxBottom);
                                captionTop = attachedTop;
                                // A top is reported only when some rectangle reaches further down
                                // than attachedTop. Example: top 80, height 1800, rectangles
                                // ending at 120 and 2000 give attachedTop 120 and fullTop 2000, so
                                // 120 is sent; with only the 120 rectangle both are 120 and null
                                // is sent.
                                if (fullTop <= attachedTop) {
                                    captionTop = null;
                                }
                            } else {
                                captionTop = null;
                            }
                            if (captionTop != null) {
                                Pair[] pairs = new Pair[3];
                                pairs[0] = new Pair("width", view.getWidth());
                                pairs[1] = new Pair("height", view.getHeight());
                                pairs[2] = new Pair("top", captionTop);
                                map = MapsKt.mapOf(pairs);
                            }
                        }
                    }
                    result.success(map);
                    return;
                }
                if (Intrinsics.areEqual(method, "brightness")) {
                    Activity activity = readerStatusPlugin.activity;
                    if (activity == null) {
                        result.error("NO_ACTIVITY", "阅读页面未显示", null);
                        return;
                    }
                    // A negative window brightness defers to the system setting, which is read on
                    // its 0 to 255 scale (128 if the setting is absent) and divided by 255, so 128
                    // gives about 0.502; either value is clamped to 0..1.
                    float brightness = activity.getWindow().getAttributes().screenBrightness;
                    Double value;
                    if (brightness >= 0.0f) {
                        value = Double.valueOf(RangesKt.coerceIn(brightness, 0.0f, 1.0f));
                    } else {
                        brightness = Settings.System.getInt(activity.getContentResolver(), "screen_brightness", 128) / 255.0f;
                        value = Double.valueOf(RangesKt.coerceIn(brightness, 0.0f, 1.0f));
                    }
                    result.success(value);
                    return;
                }
                if (!Intrinsics.areEqual(method, "apply")) {
                    result.notImplemented();
                    return;
                }
                Object keepScreenOn = call.argument("keepScreenOn");
                Boolean yes = Boolean.TRUE;
                // Only an argument equal to Boolean TRUE enables keep-screen-on. It is stored
                // before the brightness check, so a rejected brightness still changes this field.
                readerStatusPlugin.keepScreenOn = Intrinsics.areEqual(keepScreenOn, yes);
                Number number = (Number)call.argument("brightness");
                // A missing brightness becomes -1, which passes the check and is written to the
                // window, handing brightness back to the system setting; any other value outside
                // 0..1 fails the call before the window changes.
                float level = number == null ? -1.0f : number.floatValue();
                if (!(level == -1.0f) && !(0.0f <= level && level <= 1.0f)) {
                    result.error("brightness", "阅读亮度超出范围", null);
                    return;
                }
                Activity activity = readerStatusPlugin.activity;
                if (activity != null) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        attributes.screenBrightness = level;
                        window.setAttributes(attributes);
                    }
                }
                // Full screen is requested only when hideStatusBar is exactly Boolean TRUE, and
                // this runs even when no activity is attached.
                readerStatusPlugin.setFullScreen(Intrinsics.areEqual(call.argument("hideStatusBar"), yes));
                result.success(null);
                return;
            }
            case 10: {
                NetworkStatusMonitor networkStatusMonitor = (NetworkStatusMonitor)this.target;
                Intrinsics.checkNotNullParameter(call, "call");
                if (Intrinsics.areEqual(call.method, "current")) {
                    // Answers unknown when there is no connectivity manager or a SecurityException
                    // is thrown, offline when no network is active, and otherwise the label
                    // statusFor gives for the active network's capabilities.
                    ConnectivityManager connectivityManager = networkStatusMonitor.connectivityManager;
                    String status = "unknown";
                    if (connectivityManager != null) {
                        try {
                            Network activeNetwork = connectivityManager.getActiveNetwork();
                            status = activeNetwork == null ? "offline"
                                    : NetworkStatusMonitor.statusFor(connectivityManager.getNetworkCapabilities(activeNetwork), false);
                        } catch (SecurityException e) {
                            // status stays "unknown"
                        }
                    }
                    result.success(status);
                    return;
                }
                result.notImplemented();
                return;
            }
            case 9: {
                ListeningEnhancementPlugin listeningEnhancementPlugin = (ListeningEnhancementPlugin)this.target;
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (method != null) {
                    boolean enabled;
                    SharedPreferences sharedPreferences;
                    Context context;
                    // Switching on hashCode and confirming with equals maps set, get and apply to
                    // their cases; a null or unmatched method falls through to the UNSUPPORTED
                    // error.
                    switch (method.hashCode()) {
                        default: {
                            break;
                        }
                        case 113762: {
                            if (!method.equals("set")) break;
                            Object arguments = call.arguments;
                            Boolean value = arguments instanceof Boolean ? (Boolean)arguments : null;
                            // A non-Boolean argument counts as false. Preferences open in private
                            // mode 0 and are written with apply, which does not wait for the disk
                            // write; success is returned even when no context was available and
                            // nothing was stored.
                            enabled = value != null ? value.booleanValue() : false;
                            context = listeningEnhancementPlugin.context;
                            if (context != null && (sharedPreferences = context.getSharedPreferences("wenku_listening", 0)) != null) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                if (editor != null) {
                                    SharedPreferences.Editor updated = editor.putBoolean("enhancement_enabled", enabled);
                                    if (updated != null) {
                                        updated.apply();
                                    }
                                }
                            }
                            result.success(Boolean.TRUE);
                            return;
                        }
                        case 102230: {
                            if (!method.equals("get")) break;
                            context = listeningEnhancementPlugin.context;
                            // Reads false when there is no context or the key was never written.
                            enabled = (context == null || (sharedPreferences = context.getSharedPreferences("wenku_listening", 0)) == null) ? false : sharedPreferences.getBoolean("enhancement_enabled", false);
                            Boolean value = enabled;
                            result.success(value);
                            return;
                        }
                        case 93029230: {
                            if (!method.equals("apply")) break;
                            // Only acknowledges the call; this branch changes no state.
                            result.success(null);
                            return;
                        }
                    }
                }
                result.error("UNSUPPORTED", "不支持的操作", null);
                return;
            }
            case 8: {
                LanReadingConfigPlugin lanReadingConfigPlugin = (LanReadingConfigPlugin)this.target;
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                if (Intrinsics.areEqual(method, "load")) {
                    boolean enabled = false;
                    Context context = lanReadingConfigPlugin.context;
                    if (context != null) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("wenku_lan_reading", 0);
                        if (sharedPreferences != null) {
                            enabled = sharedPreferences.getBoolean("enabled", false);
                        }
                    }
                    // available is always false, while enabled reflects the stored flag, or false
                    // when there is no context.
                    Pair[] pairs = new Pair[2];
                    pairs[0] = new Pair("enabled", enabled);
                    pairs[1] = new Pair("available", Boolean.FALSE);
                    Map map = MapsKt.mapOf(pairs);
                    result.success(map);
                    return;
                }
                if (Intrinsics.areEqual(method, "save")) {
                    Object arguments = call.arguments;
                    Boolean value = arguments instanceof Boolean ? (Boolean)arguments : null;
                    // Same storage pattern as the listening plugin: a non-Boolean argument saves
                    // false, and TRUE is returned even without a context.
                    boolean enabled = value != null ? value.booleanValue() : false;
                    Context context = lanReadingConfigPlugin.context;
                    if (context != null) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("wenku_lan_reading", 0);
                        if (sharedPreferences != null) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            if (editor != null) {
                                SharedPreferences.Editor updated = editor.putBoolean("enabled", enabled);
                                if (updated != null) {
                                    updated.apply();
                                }
                            }
                        }
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                // Every other method, including a null one, gets UNAVAILABLE rather than
                // notImplemented.
                result.error("UNAVAILABLE", "当前构建未启用局域网续读", null);
                return;
            }
            case 7: 
        }
        // Type 7 reaches here by falling through its empty case, so target is the
        // CustomSpeechPlugin.
        CustomSpeechPlugin customSpeechPlugin = (CustomSpeechPlugin)this.target;
        Intrinsics.checkNotNullParameter(call, "call");
        Context context = customSpeechPlugin.context;
        SharedPreferences sharedPreferences = context == null ? null : context.getSharedPreferences("wenku_speech", 0);
        // Storage is checked before the method name, so without a context every call, known or
        // not, gets UNAVAILABLE.
        if (sharedPreferences == null) {
            result.error("UNAVAILABLE", "存储尚未就绪", null);
            return;
        }
        String method = call.method;
        if (method != null) {
            // Methods are matched by hashCode and then equals; a hash match with a different name
            // falls through to UNSUPPORTED below.
            int n = method.hashCode();
            if (n == 3327206) {
                if (method.equals("load")) {
                    // Replies with the stored configuration string, or null when nothing was saved
                    // or it was cleared.
                    String config = sharedPreferences.getString("custom_speech_config", null);
                    result.success(config);
                    return;
                }
            } else if (n == 3522941) {
                if (method.equals("save")) {
                    Object arguments = call.arguments;
                    String config = arguments instanceof String ? (String)arguments : null;
                    // Only a String argument is saved; anything else, including null, is rejected
                    // with BAD_ARGS and leaves the stored value unchanged.
                    if (config == null) {
                        result.error("BAD_ARGS", "缺少语音配置", null);
                        return;
                    }
                    sharedPreferences.edit().putString("custom_speech_config", config).apply();
                    Boolean saved = Boolean.TRUE;
                    result.success(saved);
                    return;
                }
            } else if (n == 94746189) {
                if (method.equals("clear")) {
                    sharedPreferences.edit().remove("custom_speech_config").apply();
                    Boolean cleared = Boolean.TRUE;
                    result.success(cleared);
                    return;
                }
            }
        }
        result.error("UNSUPPORTED", "不支持的操作", null);
    }

    @Override
    public j0.i0_2[] r(Handler handler, A_2 listener, A_2 secondListener, A_2 thirdListener, A_2 fourthListener) {
        // Builds the renderer array from a new A1.c_2 made from owner.j and 27, then returns a
        // copy one slot longer whose last slot holds an R1.a_2 for owner; e.g. 4 renderers become
        // 5 with the new one last.
        R1.b_2 owner = (R1.b_2)this.target;
        j0.i0_2[] renderers = new A1.c_2(owner.j, 27).r(handler, listener, secondListener, thirdListener, fourthListener);
        j0.i0_2[] extended = Arrays.copyOf(renderers, renderers.length + 1);
        extended[renderers.length] = new R1.a_2(owner);
        return extended;
    }
}
