/*
 * Connects home-screen reading widgets to Flutter over one method channel. handleIntent checks
 * launch and new intents that carry the wenku_reading_surface extra and keeps them in the shared
 * PendingValue. Flutter pulls the stored value with consumeOpenRequest, and after it has done so,
 * later new intents are pushed to it through openReadingSurface instead. Incoming calls publish
 * card lists and reading snapshots, bind cards to widget ids and finish widget configuration,
 * writing to SharedPreferences and app files before answering. onAttachedToEngine must run first,
 * because it sets the context and channel that every other path uses.
 */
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
import kotlin.jvm.internal.Intrinsics;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;

public final class ReadingWidgetPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, NewIntentListener {

    /**
     * Current activity binding, null while no activity is attached; it is used to unregister the
     * intent listener and to reach the activity after configuration completes.
     */
    public ActivityPluginBinding binding;
    public MethodChannel channel;
    /**
     * Application context from onAttachedToEngine; it is used without a null check, so intents and
     * calls must arrive after engine attachment.
     */
    public Context context;
    /**
     * Shared by intent handling and consumeOpenRequest: value holds the last unconsumed surface
     * string, version counts accepted intents, and pending becomes true once Flutter has asked for
     * a request.
     */
    public final PendingValue state = new PendingValue();

    public final boolean handleIntent(Intent intent, boolean storeIfUnavailable) {
        String stringExtra = intent == null ? null : intent.getStringExtra("wenku_reading_surface");
        // Parses the text after an optional configure: prefix, so configure:42 yields 42, while
        // statistics yields null because it is not a number.
        Integer widgetId = stringExtra == null ? null : kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.removePrefix(stringExtra, "configure:"));
        boolean configurePending = false;
        if (stringExtra != null && kotlin.text.StringsKt.startsWith(stringExtra, "configure:", false) && widgetId != null) {
            int flags = ReadingWidgetConfigureActivity.defaultFlags;
            // A configure request counts only when the widget's entry in
            // reading_widget_configuration is exactly pending; any other stored value, or none,
            // leaves it ignored.
            configurePending = Intrinsics.areEqual(this.context.getSharedPreferences("reading_widget_configuration", Context.MODE_PRIVATE).getString(String.valueOf(widgetId.intValue()), null), "pending");
        }
        if (!Intrinsics.areEqual(stringExtra, "statistics") && !Intrinsics.areEqual(stringExtra, "moments") && !Intrinsics.areEqual(stringExtra, "continue") && !Intrinsics.areEqual(stringExtra, "excerpts") && !configurePending) {
            return false;
        }
        if (intent != null) {
            // With the extra removed, a second look at the same Intent finds nothing and opens
            // nothing twice, for example when onAttachedToActivity reads getIntent() again after a
            // configuration change.
            intent.removeExtra("wenku_reading_surface");
        }
        // This check is stricter than the first, because configure needs 1 to 10 digits:
        // configure:-3 passes toIntOrNull and may be pending, yet it ends here with false after
        // the extra is already gone.
        if (Intrinsics.areEqual(stringExtra, "statistics") || Intrinsics.areEqual(stringExtra, "moments") || Intrinsics.areEqual(stringExtra, "continue") || Intrinsics.areEqual(stringExtra, "excerpts") || (stringExtra != null && Pattern.compile("configure:[0-9]{1,10}").matcher(stringExtra).matches())) {
            PendingValue pendingValue = this.state;
            // Every accepted intent bumps version, which is passed to BooleanCallback together
            // with the surface string.
            long version = pendingValue.version + 1;
            pendingValue.version = version;
            pendingValue.value = stringExtra;
            // Pushing needs both a new intent (storeIfUnavailable true) and an earlier
            // consumeOpenRequest; otherwise the string stays in value for Flutter to pull later.
            if (storeIfUnavailable && pendingValue.pending) {
                // Cleared before delivery, so consumeOpenRequest cannot also return the string
                // this branch hands to the callback and channel.
                pendingValue.value = null;
                kotlin.jvm.functions.Function1 callback = new BooleanCallback(pendingValue, version, stringExtra);
                MethodChannel methodChannel = this.channel;
                if (methodChannel == null) {
                    callback.invoke(Boolean.FALSE);
                } else {
                    methodChannel.invokeMethod("openReadingSurface", stringExtra, new FunctionResult(1, callback));
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return this.handleIntent(intent, true);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.binding = binding;
        ActivityPluginBinding activityBinding = binding;
        activityBinding.addOnNewIntentListener(this);
        Intent intent = activityBinding.getActivity().getIntent();
        // The launch intent is passed with false, so it is only stored for consumeOpenRequest and
        // never pushed, even when pending is already true.
        this.handleIntent(intent, false);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding pluginBinding) {
        Context applicationContext = pluginBinding.getApplicationContext();
        this.context = applicationContext;
        MethodChannel methodChannel = new MethodChannel(pluginBinding.getBinaryMessenger(), "org.example.wenku8/reading_widgets");
        methodChannel.setMethodCallHandler(this);
        this.channel = methodChannel;
    }

    @Override
    public void onDetachedFromActivity() {
        ActivityPluginBinding activityBinding = this.binding;
        if (activityBinding != null) {
            activityBinding.removeOnNewIntentListener(this);
        }
        this.binding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change removes the listener in the same way;
        // onReattachedToActivityForConfigChanges then registers it again and re-reads the
        // activity's intent.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding pluginBinding) {
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
        // Resetting pending makes later intents be stored again until a new Flutter side calls
        // consumeOpenRequest.
        this.state.pending = false;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        if (method != null) {
            // Switches on the string hash and then confirms with equals; a hash match with a
            // different name breaks out to notImplemented.
            switch (method.hashCode()) {
                case -2111984501:
                    if (method.equals("cardsSupported")) {
                        result.success(Boolean.TRUE);
                        return;
                    }
                    break;
                case -1890047084:
                    if (method.equals("publishCards")) {
                        try {
                            Context context = this.context;
                            // A missing cards argument is saved as an empty array, so publishing
                            // with no cards writes [].
                            List list = (List) call.argument("cards");
                            if (list == null) {
                                list = kotlin.collections.CollectionsKt.emptyList();
                            }
                            String string = new JSONArray(list).toString();
                            ReadingCardSupport.saveCards(context, string);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            // Any failure while converting or saving is reported as
                            // WIDGET_WRITE_FAILED with a user-facing message.
                            result.error("WIDGET_WRITE_FAILED", "小组件暂未更新", null);
                            return;
                        }
                    }
                    break;
                case -1299565751:
                    if (method.equals("consumeOpenRequest")) {
                        PendingValue pendingValue = this.state;
                        // Marks Flutter as ready, so later new intents are pushed, and returns the
                        // stored string once, or null when there is none.
                        pendingValue.pending = true;
                        String value = pendingValue.value;
                        pendingValue.value = null;
                        result.success(value);
                        return;
                    }
                    break;
                case 920868851:
                    if (method.equals("publishSnapshot")) {
                        try {
                            Object json = call.argument("json");
                            if (json == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            // The json argument must be a String; a missing value, another type or
                            // unparsable text all end in WIDGET_WRITE_FAILED through the outer
                            // catch.
                            JSONObject snapshot = new JSONObject((String) json);
                            boolean valid = false;
                            // Accepts only format version 1 with exactly seven week entries;
                            // getInt also throws when version is absent.
                            if (snapshot.getInt("version") == 1 && snapshot.getJSONArray("week").length() == 7) {
                                valid = true;
                            }
                            if (!valid) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // optBoolean defaults to false, so an absent showBookDetails also
                            // blanks currentBook and the book fields of latestCompletion.
                            if (!snapshot.optBoolean("showBookDetails")) {
                                snapshot.put("currentBook", JSONObject.NULL);
                            }
                            JSONObject latestCompletion;
                            if (!snapshot.optBoolean("showBookDetails") && (latestCompletion = snapshot.optJSONObject("latestCompletion")) != null) {
                                for (String key : kotlin.collections.CollectionsKt.listOf(new String[]{"bookId", "title", "author", "coverPath"})) {
                                    latestCompletion.put(key, JSONObject.NULL);
                                }
                            }
                            Context context = this.context;
                            // Copied images go into reading-desktop under the app's files
                            // directory, and the cleanup below treats that folder as holding only
                            // the current snapshot's copies.
                            File file = new File(context.getFilesDir(), "reading-desktop");
                            file.mkdirs();
                            JSONObject copiedImages = new JSONObject();
                            JSONObject desktopImages = snapshot.optJSONObject("desktopImages");
                            try {
                                if (desktopImages != null) {
                                    for (String size : kotlin.collections.CollectionsKt.listOf(new String[]{"small", "medium", "large"})) {
                                        // All three sizes are required when desktopImages is
                                        // present; getString throws for a missing one, and the
                                        // whole publish fails.
                                        String sourcePath = desktopImages.getString(size);
                                        // Canonicalising resolves symlinks and .. segments, so the
                                        // prefix check below tests the file's real location.
                                        File canonicalFile = new File(sourcePath).getCanonicalFile();
                                        String path = canonicalFile.getPath();
                                        context = this.context;
                                        String dataDir = context.getApplicationInfo().dataDir;
                                        // Only images inside the app's own data directory may be copied.
                                        if (kotlin.text.StringsKt.startsWith(path, new File(dataDir).getCanonicalPath() + "/", false)) {
                                            long length = canonicalFile.length();
                                            // Sizes from 8 bytes up to 2,097,152 bytes pass: a
                                            // 2,097,152-byte file is copied, while a
                                            // 2,097,153-byte or 7-byte file is rejected.
                                            if (8 <= length && length < 2097153) {
                                                File target = new File(file, UUID.randomUUID() + ".png");
                                                // The target path is recorded before copying, so the
                                                // catch below also deletes a partly written copy.
                                                copiedImages.put(size, target.getPath());
                                                kotlin.io.FilesKt.copyTo(canonicalFile, target, false, 8192);
                                                continue;
                                            }
                                        }
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                }
                                // The caller's source paths are dropped; desktopImages comes back
                                // only when all three copies exist, so a snapshot published
                                // without images carries none.
                                snapshot.remove("desktopImages");
                                if (copiedImages.length() == 3) {
                                    snapshot.put("desktopImages", copiedImages);
                                }
                                context = this.context;
                                // commit writes synchronously and returns false on failure, which
                                // is turned into an exception so the fresh copies get cleaned up.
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
                                throw e;
                            }
                            // Collects the paths of this snapshot's copies, either none or three,
                            // as the set of files to keep.
                            Iterator<String> keys = copiedImages.keys();
                            Iterator paths = kotlin.sequences.SequencesKt.asSequence(keys).iterator();
                            Set kept;
                            if (!paths.hasNext()) {
                                kept = kotlin.collections.SetsKt.emptySet();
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
                            // Everything else in reading-desktop, including the previous
                            // snapshot's images, is deleted only after the new snapshot is
                            // committed, so a failed publish leaves the old images in place; a
                            // publish without images empties the folder.
                            File[] files = file.listFiles();
                            if (files != null) {
                                ArrayList stale = new ArrayList();
                                for (File candidate : files) {
                                    // Both sides are built as new File(directory, name), so their
                                    // getPath strings match for the same file.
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
                            cards.AppUtils.refreshWidgets(context);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("WIDGET_WRITE_FAILED", "桌面组件暂未更新，请重试", null);
                            return;
                        }
                    }
                    break;
                case 938978541:
                    if (method.equals("bindCard")) {
                        try {
                            Context context = this.context;
                            Object widgetIdValue = call.argument("widgetId");
                            if (widgetIdValue == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            // widgetId arrives as a String; an Integer argument or non-numeric
                            // text throws and is reported as WIDGET_BIND_FAILED.
                            int widgetId = Integer.parseInt((String) widgetIdValue);
                            Object cardIdValue = call.argument("cardId");
                            if (cardIdValue == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            ReadingCardSupport.bindCard(widgetId, context, (String) cardIdValue);
                            result.success(null);
                            return;
                        } catch (Exception e) {
                            result.error("WIDGET_BIND_FAILED", "小组件未能设置", null);
                            return;
                        }
                    }
                    break;
                case 1554446397:
                    if (method.equals("completeConfiguration")) {
                        boolean confirmed = false;
                        try {
                            Object widgetIdValue = call.argument("widgetId");
                            if (widgetIdValue == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            }
                            int widgetId = Integer.parseInt((String) widgetIdValue);
                            int flags = ReadingWidgetConfigureActivity.defaultFlags;
                            Context context = this.context;
                            // confirmed is true only for a Boolean true argument; a missing or
                            // non-Boolean value counts as not confirmed.
                            if (Intrinsics.areEqual(call.argument("confirmed"), Boolean.TRUE)) {
                                confirmed = true;
                            }
                            boolean completed = AppUtils.completeConfiguration(context, widgetId, confirmed);
                            result.success(null);
                            // Only a true result from completeConfiguration sends the activity's
                            // task to the background, and success has already been sent by then;
                            // with no attached activity nothing moves.
                            if (completed) {
                                ActivityPluginBinding activityBinding = this.binding;
                                if (activityBinding != null) {
                                    Activity activity = activityBinding.getActivity();
                                    if (activity != null) {
                                        activity.moveTaskToBack(true);
                                    }
                                }
                            }
                            return;
                        } catch (Exception e) {
                            result.error("WIDGET_CONFIGURATION_FAILED", "小组件配置未能完成", null);
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Unknown names, hash collisions and a null method name all end here.
        result.notImplemented();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }
}
