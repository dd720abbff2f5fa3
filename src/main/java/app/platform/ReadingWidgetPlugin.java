package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mewx.wenku8_flutter.ReadingWidgetConfigureActivity;

import app.channel.FunctionResult;
import app.util.AppUtils;
import app.widget.ReadingCardSupport;
import O2.h_2;
import i2.c_2;
import p2.a_2;
import p2.b_2;
import r2.j_2;
import s2.n_2;
import s2.o_2;
import s2.p_2;
import s2.q_2;
import s2.t_2;

/**
 * Serves the reading-widget method channel and turns launch intents carrying a surface extra into
 * open requests. An open request is either stored until consumeOpenRequest asks for it, or pushed
 * at once.
 */
public final class ReadingWidgetPlugin implements o2.c_2, o_2, a_2, t_2 {

    public b_2 binding;
    public q_2 channel;
    public Context context;
    public final PendingValue state = new PendingValue();

    /**
     * Returns true only for the four named surfaces or a well-formed configure:<id>.
     * storeIfUnavailable is true for new intents and false for the launch intent seen at attach.
     */
    public final boolean handleIntent(Intent intent, boolean storeIfUnavailable) {
        String stringExtra = intent == null ? null : intent.getStringExtra("wenku_reading_surface");
        Integer widgetId = stringExtra == null ? null : V2.k.d0(V2.d_2.p0(stringExtra, "configure:"));
        boolean configurePending = false;
        // A configure request counts only when a widget id was obtained and this widget's stored
        // configuration state is checked against "pending".
        if (stringExtra != null && V2.l_2.h0(stringExtra, "configure:") && widgetId != null) {
            int flags = ReadingWidgetConfigureActivity.defaultFlags;
            configurePending = h_2.a(this.context.getSharedPreferences("reading_widget_configuration", 0).getString(String.valueOf(widgetId.intValue()), null), "pending");
        }
        // Unrecognised extras leave the intent untouched.
        if (!h_2.a(stringExtra, "statistics") && !h_2.a(stringExtra, "moments") && !h_2.a(stringExtra, "continue") && !h_2.a(stringExtra, "excerpts") && !configurePending) {
            return false;
        }
        if (intent != null) {
            // The extra is removed so that reading the same intent again, as on re-attach, finds
            // nothing.
            intent.removeExtra("wenku_reading_surface");
        }
        // This is stricter than the check above. A configure extra with more than 10 digits, or
        // other text after the prefix, has already lost its extra but still returns false.
        if (h_2.a(stringExtra, "statistics") || h_2.a(stringExtra, "moments") || h_2.a(stringExtra, "continue") || h_2.a(stringExtra, "excerpts") || (stringExtra != null && Pattern.compile("configure:[0-9]{1,10}").matcher(stringExtra).matches())) {
            PendingValue pendingValue = this.state;
            // Each request bumps the version, and the callback is given the version it was made
            // for.
            long version = pendingValue.version + 1;
            pendingValue.version = version;
            pendingValue.value = stringExtra;
            // Once consumeOpenRequest has run, a live intent is pushed straight away. The stored
            // value is cleared so the request is not delivered a second time.
            if (storeIfUnavailable && pendingValue.pending) {
                pendingValue.value = null;
                N2.l_2 callback = new OpenRequestCallback(pendingValue, version, stringExtra);
                q_2 methodChannel = this.channel;
                // With no channel, the callback gets false at once.
                if (methodChannel == null) {
                    callback.a(Boolean.FALSE);
                } else {
                    methodChannel.a("openReadingSurface", stringExtra, new FunctionResult(1, callback));
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean a(Intent intent) {
        return this.handleIntent(intent, true);
    }

    @Override
    public void onAttachedToActivity(b_2 binding) {
        this.binding = binding;
        c_2 activityBinding = (c_2) binding;
        ((HashSet) activityBinding.d).add(this);
        Intent intent = ((Activity) activityBinding.a).getIntent();
        // The launch intent is only stored. It is delivered when consumeOpenRequest is called.
        this.handleIntent(intent, false);
    }

    @Override
    public void onAttachedToEngine(o2.b_2 pluginBinding) {
        Context applicationContext = pluginBinding.a;
        this.context = applicationContext;
        q_2 methodChannel = new q_2(pluginBinding.c, "org.example.wenku8/reading_widgets");
        methodChannel.b(this);
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromActivity() {
        b_2 activityBinding = this.binding;
        if (activityBinding != null) {
            ((HashSet) ((c_2) activityBinding).d).remove(this);
        }
        this.binding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(o2.b_2 pluginBinding) {
        q_2 methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.b(null);
        }
        this.channel = null;
        // After the engine detaches, requests are stored again until consumeOpenRequest runs.
        this.state.pending = false;
    }

    @Override
    public void onMethodCall(n_2 call, p_2 result) {
        String method = call.a;
        if (method != null) {
            // Dispatch switches on the hash and then confirms with equals. An unknown method falls
            // through to notImplemented.
            switch (method.hashCode()) {
                case -2111984501:
                    if (method.equals("cardsSupported")) {
                        ((j_2) result).success(Boolean.TRUE);
                        return;
                    }
                    break;
                case -1890047084:
                    if (method.equals("publishCards")) {
                        try {
                            Context context = this.context;
                            List list = (List) call.a("cards");
                            if (list == null) {
                                list = B2.r_2.j;
                            }
                            String string = new JSONArray(list).toString();
                            ReadingCardSupport.syncReadingCards(context, string);
                            ((j_2) result).success(null);
                            return;
                        } catch (Exception e) {
                            ((j_2) result).error("WIDGET_WRITE_FAILED", "小组件暂未更新", null);
                            return;
                        }
                    }
                    break;
                case -1299565751:
                    if (method.equals("consumeOpenRequest")) {
                        PendingValue pendingValue = this.state;
                        // Marks the caller as ready for pushed requests, then hands over the
                        // stored request once. The result is null when nothing is stored.
                        pendingValue.pending = true;
                        String value = pendingValue.value;
                        pendingValue.value = null;
                        ((j_2) result).success(value);
                        return;
                    }
                    break;
                case 920868851:
                    if (method.equals("publishSnapshot")) {
                        try {
                            Object json = call.a("json");
                            if (json == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            JSONObject snapshot = new JSONObject((String) json);
                            boolean valid = false;
                            // The snapshot must be version 1 with exactly 7 week entries. getInt
                            // and getJSONArray throw when a key is missing, which also fails the
                            // call.
                            if (snapshot.getInt("version") == 1 && snapshot.getJSONArray("week").length() == 7) {
                                valid = true;
                            }
                            if (!valid) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // optBoolean treats a missing showBookDetails as false, so book
                            // details are blanked unless it is explicitly true.
                            if (!snapshot.optBoolean("showBookDetails")) {
                                snapshot.put("currentBook", JSONObject.NULL);
                            }
                            JSONObject latestCompletion;
                            if (!snapshot.optBoolean("showBookDetails") && (latestCompletion = snapshot.optJSONObject("latestCompletion")) != null) {
                                for (String key : (List<String>) B2.k.e0(new String[]{"bookId", "title", "author", "coverPath"})) {
                                    latestCompletion.put(key, JSONObject.NULL);
                                }
                            }
                            Context context = this.context;
                            File file = new File(context.getFilesDir(), "reading-desktop");
                            file.mkdirs();
                            JSONObject copiedImages = new JSONObject();
                            JSONObject desktopImages = snapshot.optJSONObject("desktopImages");
                            try {
                                if (desktopImages != null) {
                                    for (String size : (List<String>) B2.k.e0(new String[]{"small", "medium", "large"})) {
                                        // small, medium and large must all be present, because
                                        // getString throws otherwise.
                                        String sourcePath = desktopImages.getString(size);
                                        // Canonicalising resolves ".." and symlinks before the
                                        // prefix test. The trailing "/" keeps out sibling
                                        // directories whose names merely start with the data
                                        // directory's name.
                                        File canonicalFile = new File(sourcePath).getCanonicalFile();
                                        String path = canonicalFile.getPath();
                                        context = this.context;
                                        String dataDir = context.getApplicationInfo().dataDir;
                                        // Only images inside the app's own data directory may be copied.
                                        if (V2.l_2.h0(path, new File(dataDir).getCanonicalPath() + "/")) {
                                            long length = canonicalFile.length();
                                            // Size must be 8 bytes up to 2097152 bytes (2 MiB)
                                            // inclusive.
                                            if (8 <= length && length < 2097153) {
                                                // A random name keeps new copies apart from the
                                                // previous snapshot's files. The path is recorded
                                                // before copying so a failed copy is still cleaned
                                                // up.
                                                File target = new File(file, UUID.randomUUID() + ".png");
                                                copiedImages.put(size, target.getPath());
                                                L2.l_2.r0(canonicalFile, target, 6);
                                                continue;
                                            }
                                        }
                                        // One image that fails either rule rejects the whole
                                        // snapshot.
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                }
                                // The caller's paths are never stored. They are replaced by the
                                // copies only when all three were copied.
                                snapshot.remove("desktopImages");
                                if (copiedImages.length() == 3) {
                                    snapshot.put("desktopImages", copiedImages);
                                }
                                context = this.context;
                                // commit writes synchronously. A false result is treated as
                                // failure, so the new copies are removed.
                                boolean commit = context.getSharedPreferences("reading_widgets_v1", 0).edit().putString("snapshot", snapshot.toString()).commit();
                                if (!commit) {
                                    throw new IllegalStateException("Check failed.");
                                }
                            } catch (Exception e) {
                                // Remove the copies made for this snapshot before reporting the failure.
                                Iterator<String> keys = copiedImages.keys();
                                while (keys.hasNext()) {
                                    new File(copiedImages.getString(keys.next())).delete();
                                }
                                // Rethrown so the outer catch reports WIDGET_WRITE_FAILED.
                                throw e;
                            }
                            // After saving, only the new copies are kept. With no images, kept is
                            // empty and the directory is emptied.
                            Iterator<String> keys = copiedImages.keys();
                            Iterator paths = U2.g_2.L(keys).iterator();
                            Set kept;
                            if (!paths.hasNext()) {
                                kept = B2.t_2.j;
                            } else {
                                String firstPath = copiedImages.getString((String) paths.next());
                                if (!paths.hasNext()) {
                                    kept = Collections.singleton(firstPath);
                                } else {
                                    Set linkedHashSet = new LinkedHashSet();
                                    linkedHashSet.add(firstPath);
                                    while (paths.hasNext()) {
                                        linkedHashSet.add(copiedImages.getString((String) paths.next()));
                                    }
                                    kept = linkedHashSet;
                                }
                            }
                            // listFiles gives null when the directory cannot be read, and cleanup
                            // is then skipped.
                            File[] files = file.listFiles();
                            if (files != null) {
                                ArrayList stale = new ArrayList();
                                for (File candidate : files) {
                                    if (!kept.contains(candidate.getPath())) {
                                        stale.add(candidate);
                                    }
                                }
                                Iterator iterator = stale.iterator();
                                while (iterator.hasNext()) {
                                    ((File) iterator.next()).delete();
                                }
                            }
                            int flags = ReadingCardWidgetBase.defaultFlags;
                            context = this.context;
                            // Widgets refresh only after the snapshot is committed.
                            AppUtils.refreshWidgets(context);
                            ((j_2) result).success(null);
                            return;
                        } catch (Exception e) {
                            ((j_2) result).error("WIDGET_WRITE_FAILED", "桌面组件暂未更新，请重试", null);
                            return;
                        }
                    }
                    break;
                case 938978541:
                    if (method.equals("bindCard")) {
                        try {
                            Context context = this.context;
                            Object widgetIdValue = call.a("widgetId");
                            if (widgetIdValue == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            // widgetId arrives as a string. A non-string or a non-numeric value
                            // throws and is reported as WIDGET_BIND_FAILED.
                            int widgetId = Integer.parseInt((String) widgetIdValue);
                            Object cardIdValue = call.a("cardId");
                            if (cardIdValue == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            ReadingCardSupport.bindReadingCard(widgetId, context, (String) cardIdValue);
                            ((j_2) result).success(null);
                            return;
                        } catch (Exception e) {
                            ((j_2) result).error("WIDGET_BIND_FAILED", "小组件未能设置", null);
                            return;
                        }
                    }
                    break;
                case 1554446397:
                    if (method.equals("completeConfiguration")) {
                        boolean confirmed = false;
                        try {
                            Object widgetIdValue = call.a("widgetId");
                            if (widgetIdValue == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            int widgetId = Integer.parseInt((String) widgetIdValue);
                            int flags = ReadingWidgetConfigureActivity.defaultFlags;
                            Context context = this.context;
                            if (h_2.a(call.a("confirmed"), Boolean.TRUE)) {
                                confirmed = true;
                            }
                            boolean completed = AppUtils.completeConfiguration(context, widgetId, confirmed);
                            ((j_2) result).success(null);
                            if (completed) {
                                b_2 activityBinding = this.binding;
                                if (activityBinding != null) {
                                    Activity activity = (Activity) ((c_2) activityBinding).a;
                                    if (activity != null) {
                                        activity.moveTaskToBack(true);
                                    }
                                }
                            }
                            return;
                        } catch (Exception e) {
                            ((j_2) result).error("WIDGET_CONFIGURATION_FAILED", "小组件配置未能完成", null);
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        ((j_2) result).notImplemented();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(b_2 binding) {
        // Re-attaching repeats attach, including re-reading the activity's intent. An intent
        // already handled has lost its extra and is ignored.
        onAttachedToActivity(binding);
    }
}
