/*
 * Runs one of three actions, chosen by kind, with the value supplied at invoke time. Kind 0 opens
 * the unknown-app-sources settings page for this app, kind 1 opens a release link, and any other
 * kind queues a TtsCallbackTask for the given TextToSpeech engine.
 */
package app.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.util.Objects;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Work run with a page or speech engine; {@code kind} selects which. */
public final class PageLauncher implements Function1 {
    public final int kind;
    public final Object target;
    public final MethodChannel.Result result;

    public PageLauncher(Object target, MethodChannel.Result result, int kind) {
      this.kind = kind;
      this.target = target;
      this.result = result;
    }

    @Override
    public Object invoke(Object page) {
      switch (kind) {
        case 0: {
          AppUpdatePlugin plugin = (AppUpdatePlugin) target;
          Activity activity = (Activity) page;
          Context context = plugin.context;
          String packageName = context.getPackageName();
          Uri uri = Uri.parse("package:" + packageName);
          activity.startActivity(
              new Intent(
                  Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  uri));
          // Replies as soon as the settings page is started, without waiting for the user's
          // choice.
          result.success(null);
          break;
        }
        case 1: {
          MethodCall call = (MethodCall) target;
          Activity activity = (Activity) page;
          String link = call.arguments instanceof String ? (String) call.arguments : null;
          // A non-String argument parses as an empty URI, which fails the check below and throws.
          Uri uri = Uri.parse(link == null ? "" : link);
          // Only GitHub release pages over HTTPS are opened.
          if (Objects.equals(uri.getScheme(), "https") && Objects.equals(uri.getHost(), "github.com")
              && uri.getUserInfo() == null) {
            String path = uri.getPath();
            if (StringsKt.contains(path != null ? path : "", "/releases/", false)) {
              activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
              result.success(null);
              break;
            }
          }
          // No reply is sent on this path; the exception goes to the caller of invoke.
          throw new IllegalArgumentException("Failed requirement.");
        }
        default: {
          SystemSpeechPlugin plugin = (SystemSpeechPlugin) target;
          TextToSpeech tts = (TextToSpeech) page;
          // The engine generation is read now, so the task carries the value current when the
          // engine was handed over; the reply is left to that task.
          int generation = plugin.engineGeneration;
          plugin.executor.execute(new TtsCallbackTask(tts, plugin, generation, result));
          break;
        }
      }
      return Unit.INSTANCE;
    }
}
