/*
 * Packs many small jobs into one Runnable: the task id picks a branch, and the three untyped slots
 * are cast to whatever that branch expects. Several branches chain, because background work
 * re-posts a new TaskRunner on the UI thread with a follow-up id: 4 leads to 8, 5 leads to 6 or 7,
 * and 9 leads to 10. The UI-side branches check the DocumentShareHandler's operationActive flag
 * and pending result before answering, so stale or released requests are dropped silently. Other
 * branches finish font loading, encrypt or decrypt stored cloud config, time out speech synthesis,
 * and refresh a playback queue tracker.
 */
package R;

import analytics.EventCollector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import androidx.core.content.FileProvider;

import app.platform.AppUpdatePlugin;
import app.platform.BookDocumentChannel;
import app.platform.CloudSourcesPlugin;
import app.platform.CodedException;
import app.platform.DocumentShareHandler;
import app.platform.ImageData;
import app.platform.PendingExport;
import app.platform.SynthesisResultGuard;
import app.platform.SystemSpeechPlugin;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;

import collect.FrozenList;
import collect.QueueSource;
import collect.SnapshotList;

import core.PlayerControl;

import dispatch.GrantEntry;

import events.EventTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import media.MediaEvent;
import media.MediaEventListener;
import media.RangeBytesRead;

import playback.Encodings;
import playback.PlaybackHost;

import queue.QueueTracker;

import render.SurfaceRateController;

import io.flutter.plugin.common.MethodChannel.Result;

import tasks.ResultTask;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;

import util.AppUtils;

import widget.WidgetHelper;

/**
 * Runs one of several background or UI-thread tasks, selected by the task id.
 */
public final class TaskRunner implements Runnable {
  /**
   * Ids 0 to 12 select a case; any other value runs the default media-event branch.
   */
  public final int taskId;
  /**
   * Meaning depends on taskId; a mismatched combination fails with ClassCastException inside run.
   */
  public final Object first;
  public final Object second;
  public final Object third;

  /**
   * The task id comes last, after the three slot values.
   */
  public TaskRunner(Object first, Object second, Object third, int taskId) {
    this.taskId = taskId;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (this.taskId) {
      // Forwards the event to the listener together with the target's index and id.
      default: {
        final EventTarget target = (EventTarget) this.first;
        final MediaEvent event = (MediaEvent) this.third;
        ((MediaEventListener) this.second).onEvent(target.index, target.id, event);
        return;
      }
      // The executor is shut down on both paths: by the wrapping callback after a result or
      // failure, or directly here when finding the config or starting the load throws.
      case 0: {
        final MethodCallHandler handler = (MethodCallHandler)this.first;
        final WidgetHelper result = (WidgetHelper)this.second;
        final ThreadPoolExecutor executor = (ThreadPoolExecutor)this.third;
        try {
          final StorageHost config = AppUtils.loadFontConfig(handler.fontProvider);
          if (config == null) {
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
          }
          final FontProviderState state = config.state;
          // The executor is assigned under the state's own lock, so code synchronizing on that
          // lock sees it.
          synchronized (state.lock) {
            state.executor = executor;
          }
          config.state.load(new ShutdownAfterCallback(result, executor));
        } catch (final Throwable t) {
          result.onFailure(t);
          executor.shutdown();
        }
        return;
      }
      // Reports a rejected update package only while the plugin is still attached; a null
      // exception message is replaced by a fixed user-facing text.
      case 1: {
        final AppUpdatePlugin appUpdatePlugin = (AppUpdatePlugin)this.first;
        final Result channelResult = (Result)this.second;
        final Exception ex = (Exception)this.third;
        if (appUpdatePlugin.attached) {
          String reason;
          final String message = reason = ex.getMessage();
          if (message == null) {
            reason = "安装包无法验证，请重新下载";
          }
          channelResult.error("APK_REJECTED", reason, null);
        }
        return;
      }
      // Completes the job with its value, or with a "closed" error if the document channel has
      // been closed in the meantime.
      case 2: {
        final BookDocumentChannel bookDocumentChannel = (BookDocumentChannel)this.first;
        final MethodChannel.Result jobResult = (MethodChannel.Result)this.second;
        final Object third = this.third;
        if (bookDocumentChannel.closed) {
          jobResult.error("closed", "文件页面已关闭，请返回文库后重试", null);
        } else {
          jobResult.success(third);
        }
        return;
      }
      // The "read" method decrypts the stored config; any other method writes the string argument,
      // or removes the entry when the argument is not a string. Success posts GrantEntry with the
      // value, which stays null for writes and for a missing entry, and any exception posts
      // ResultTask instead. Both go through the main handler.
      case 3: {
        final CloudSourcesPlugin cloudSourcesPlugin = (CloudSourcesPlugin)this.first;
        final Handler mainHandler = cloudSourcesPlugin.mainHandler;
        final MethodCall methodCall = (MethodCall)this.second;
        final Result result = (Result)this.third;
        String value = null;
        try {
          final Context context = cloudSourcesPlugin.appContext;
          // Mode 0 is MODE_PRIVATE.
          final SharedPreferences preferences = context.getSharedPreferences("cloud_sources_secure", 0);
          if (Intrinsics.areEqual(methodCall.method, "read")) {
            final String stored = preferences.getString("config", null);
            if (stored != null) {
              // Stored as "<iv>:<ciphertext>", both Base64
              final List parts = StringsKt.split(stored, new char[]{':'}, false, 0);
              if (parts.size() != 2) {
                throw new IllegalArgumentException("Failed requirement.");
              }
              final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
              // Mode 2 is DECRYPT_MODE, the tag is 128 bits, and the IV comes from the first part;
              // flag 2 is Base64.NO_WRAP. A tampered ciphertext or a changed key makes doFinal
              // throw, which also ends in the failure post.
              cipher.init(2, cloudSourcesPlugin.getOrCreateKey(),
                  new GCMParameterSpec(128, Base64.decode((String) parts.get(0), 2)));
              final byte[] plain = cipher.doFinal(Base64.decode((String) parts.get(1), 2));
              value = new String(plain, Charsets.UTF_8);
            }
          } else {
            final Object arguments = methodCall.arguments;
            final String config;
            // Null or non-string arguments count as a request to delete the stored config.
            if (arguments instanceof String) {
              config = (String) arguments;
            } else {
              config = null;
            }
            if (config == null) {
              // commit writes synchronously and returns false on failure, which is turned into an
              // exception here.
              if (!preferences.edit().remove("config").commit()) {
                throw new IllegalStateException("Check failed.");
              }
            } else {
              // The length check counts UTF-16 chars: 65536 chars pass, while 65537 throw before
              // any encryption.
              if (config.length() > 65536) {
                throw new IllegalArgumentException("Failed requirement.");
              }
              final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
              // Mode 1 is ENCRYPT_MODE; no IV is supplied, so the cipher picks a fresh one, which
              // is read back with getIV and stored as the first part.
              cipher.init(1, cloudSourcesPlugin.getOrCreateKey());
              final String iv = Base64.encodeToString(cipher.getIV(), 2);
              final byte[] bytes = config.getBytes(Charsets.UTF_8);
              final String encoded = iv + ":" + Base64.encodeToString(cipher.doFinal(bytes), 2);
              if (!preferences.edit().putString("config", encoded).commit()) {
                throw new IllegalStateException("Check failed.");
              }
            }
          }
          mainHandler.post(new GrantEntry(result, 6, value));
        } catch (final Exception ex) {
          mainHandler.post(new ResultTask(result, 5));
        }
        return;
      }
      // Runs off the UI thread. It prunes old cards, writes the PNG bytes to a new temp file in
      // the cache directory and shares it through FileProvider, then chains to case 8 on the UI
      // thread. Any exception posts GrantEntry to the UI thread instead.
      case 4: {
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.first;
        final Activity activity = (Activity)documentShareHandler.activity;
        final byte[] array = (byte[])this.second;
        final Result result = (Result)this.third;
        try {
          final File dir = new File(activity.getCacheDir(), "quote_cards");
          // The mkdirs result is ignored; if the directory is missing, listFiles returns null and
          // createTempFile throws into the catch.
          dir.mkdirs();
          final File[] files = dir.listFiles();
          if (files != null) {
            // Drop cached cards older than one day
            final ArrayList<File> stale = new ArrayList<>();
            for (File file : files) {
              if (file.isFile()) {
                final String name = file.getName();
                // Only regular files ending in ".png" and older than a day qualify. For example,
                // a.png modified 25 hours ago is deleted, a.png modified 23 hours ago stays, and
                // a.txt always stays. Files are collected first and deleted afterwards.
                if (StringsKt.substringAfterLast(name, '.', "").equals("png")
                    && file.lastModified() < System.currentTimeMillis() - 86400000) {
                  stale.add(file);
                }
              }
            }
            final int size = stale.size();
            for (int i = 0; i < size; i++) {
              stale.get(i).delete();
            }
          }
          // createTempFile adds a unique random part between the prefix and the suffix, so earlier
          // cards are not overwritten.
          final File image = File.createTempFile("excerpt-", ".png", dir);
          final FileOutputStream stream = new FileOutputStream(image);
          // On a write error the stream goes to closeFinally with the throwable before rethrowing;
          // on success it is closed directly.
          try {
            stream.write(array);
          } catch (final Throwable t) {
            WidgetHelper.closeFinally(stream, t);
            throw t;
          }
          stream.close();
          // The FileProvider authority is the package name plus ".updates".
          final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", image);
          // The same result object travels to case 8, which compares it with the handler's pending
          // result.
          activity.runOnUiThread(new TaskRunner(documentShareHandler, result, uri, 8));
        } catch (final Exception ex) {
          activity.runOnUiThread(new GrantEntry(documentShareHandler, 7, result));
        }
        return;
      }
      // Runs off the UI thread and picks one of three modes. In legacy mode it imports through the
      // handler. With export text it writes that text as UTF-8. Otherwise it reads the document
      // into memory and decodes it. The outcome is posted to the UI thread as case 6, and any
      // exception as case 7.
      case 5: {
        final PendingExport pendingExport = (PendingExport)this.first;
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.second;
        final Uri uri = (Uri)this.third;
        Exception failure;
        try {
          final boolean legacy = pendingExport.legacy;
          final String content = pendingExport.export;
          final Object value;
          if (legacy) {
            value = documentShareHandler.importLegacyData(uri);
          } else if (content != null) {
            // Mode "wt" truncates, so shorter content leaves no old trailing bytes.
            final OutputStream out = ((Activity) documentShareHandler.activity).getContentResolver().openOutputStream(uri, "wt");
            if (out == null) {
              throw new IllegalStateException("Document is not writable");
            }
            try {
              final byte[] bytes = content.getBytes(Charsets.UTF_8);
              out.write(bytes);
              out.flush();
            } catch (final Throwable t) {
              WidgetHelper.closeFinally(out, t);
              throw t;
            }
            out.close();
            value = Boolean.TRUE;
          } else {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final InputStream in = ((Activity) documentShareHandler.activity).getContentResolver().openInputStream(uri);
            if (in == null) {
              throw new IllegalStateException("Document is not readable");
            }
            try {
              // The limit is checked before each chunk is buffered. For example, with a limit of
              // 10000, a buffer of 8192 bytes and a read of 2000, the total is 10192 and the read
              // throws; a document of exactly the limit passes.
              final byte[] chunk = new byte[8192];
              while (true) {
                final int read = in.read(chunk);
                if (read < 0) {
                  break;
                }
                if (buffer.size() + read > pendingExport.limit) {
                  throw new IllegalArgumentException("Document is too large");
                }
                buffer.write(chunk, 0, read);
              }
            } catch (final Throwable t) {
              WidgetHelper.closeFinally(in, t);
              throw t;
            }
            in.close();
            // REPORT makes malformed or unmappable bytes throw CharacterCodingException, which
            // leads to case 7 instead of text with replacement characters.
            final CharsetDecoder decoder = Charsets.UTF_8.newDecoder();
            final CodingErrorAction action = CodingErrorAction.REPORT;
            value = decoder.onMalformedInput(action).onUnmappableCharacter(action)
                .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
          }
          ((Activity) documentShareHandler.activity).runOnUiThread(
              new TaskRunner(documentShareHandler, pendingExport, (Serializable) value, 6));
          // Returning here keeps a successful run from also posting the failure task.
          return;
        } catch (final Exception e) {
          failure = e;
        }
        ((Activity) documentShareHandler.activity).runOnUiThread(
            new TaskRunner(documentShareHandler, pendingExport, failure, 7));
        return;
      }
      // Once the handler is released the value is dropped and pendingExport stays set.
      case 6: {
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.first;
        final PendingExport pendingExport = (PendingExport)this.second;
        final Serializable serializable = (Serializable)this.third;
        // Otherwise it clears the handler's pendingExport and completes the stored result with
        // Boolean.TRUE for writes, the decoded text for reads, or the import result for legacy
        // mode.
        if (documentShareHandler.operationActive) {
          return;
        }
        documentShareHandler.pendingExport = null;
        pendingExport.result.success(serializable);
        return;
      }
      case 7: {
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.first;
        final PendingExport pendingExport = (PendingExport)this.second;
        final Exception error = (Exception)this.third;
        // This uses the same release guard as case 6.
        if (documentShareHandler.operationActive) {
          return;
        }
        documentShareHandler.pendingExport = null;
        if (pendingExport.legacy) {
          // A CodedException in legacy mode keeps its own code and message; any other exception
          // becomes "legacy_access" with a fixed message. Non-legacy failures always report
          // "document".
          final boolean b = error instanceof CodedException;
          final Result result = pendingExport.result;
          String code;
          if (b) {
            code = ((CodedException)error).code;
          } else {
            code = "legacy_access";
          }
          String message;
          if (b) {
            message = error.getMessage();
          } else {
            message = "无法读取所选目录，请重新选择并允许文件访问";
          }
          result.error(code, message, null);
        } else {
          pendingExport.result.error("document", "Document read or write failed", null);
        }
        return;
      }
      // The share proceeds only while the handler is not released and its pendingResult is still
      // this exact result object; if a newer request replaced it, the stale share is dropped
      // without an answer.
      case 8: {
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.first;
        final Result result = (Result)this.second;
        final Uri uri = (Uri)this.third;
        if (documentShareHandler.operationActive) {
          return;
        }
        if ((Result) documentShareHandler.pendingResult != result) {
          return;
        }
        documentShareHandler.pendingResult = null;
        final Activity activity = (Activity)documentShareHandler.activity;
        try {
          final Intent intent = new Intent("android.intent.action.SEND");
          intent.setType("image/png");
          intent.putExtra("android.intent.extra.STREAM", uri);
          intent.setClipData(ClipData.newUri(activity.getContentResolver(), "阅读摘录", uri));
          // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
          // FileProvider URI carried in both the stream extra and the ClipData.
          intent.addFlags(1);
          activity.startActivity(Intent.createChooser(intent, "分享摘录"));
          result.success(null);
        } catch (final Exception ex2) {
          result.error("share", "Share sheet did not open", null);
        }
        return;
      }
      // The save runs on the calling thread; an exception is captured in the ObjectRef rather than
      // thrown, so case 10 always runs on the UI thread.
      case 9: {
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.first;
        final Activity activity = (Activity)documentShareHandler.activity;
        final ImageData imageData = (ImageData)this.second;
        final Result result = (Result)this.third;
        final Ref.ObjectRef failure = new Ref.ObjectRef();
        try {
          AppUtils.saveToGallery((Context)activity, imageData);
        } catch (final Exception e) {
          failure.element = e;
        }
        activity.runOnUiThread(new TaskRunner((Object)documentShareHandler, (Object)result, (Object)failure, 10));
        return;
      }
      // It uses the same release and identity guards as case 8. A null error means success, a
      // SecurityException maps to "gallery_permission", and every other exception maps to
      // "gallery_save".
      case 10: {
        final DocumentShareHandler documentShareHandler = (DocumentShareHandler)this.first;
        final Result result = (Result)this.second;
        final Ref.ObjectRef outcome = (Ref.ObjectRef)this.third;
        if (documentShareHandler.operationActive) {
          return;
        }
        if ((Result) documentShareHandler.pendingResult != result) {
          return;
        }
        documentShareHandler.pendingResult = null;
        final Exception error = (Exception)outcome.element;
        if (error == null) {
          result.success(true);
        } else if (error instanceof SecurityException) {
          result.error("gallery_permission", "未允许保存到相册，请在系统设置中允许后重试", null);
        } else {
          result.error("gallery_save", "图片未保存到相册，请检查可用空间后重试", null);
        }
        return;
      }
      // Acts only if the request id is still the current one, compared with null-safe equality; a
      // newer request makes this timeout a no-op. It then increments the generation counter,
      // errors the guarded result with TTS_TIMEOUT and cancels synthesis, in that order.
      case 11: {
        final SystemSpeechPlugin systemSpeechPlugin = (SystemSpeechPlugin)this.first;
        final String requestId = (String)this.second;
        final SynthesisResultGuard synthesisResultGuard = (SynthesisResultGuard)this.third;
        if (!Intrinsics.areEqual(systemSpeechPlugin.currentRequestId, requestId)) {
          return;
        }
        ++systemSpeechPlugin.requestGeneration;
        synthesisResultGuard.error("TTS_TIMEOUT", "系统语音合成超时，请重试或重新检测音色", null);
        systemSpeechPlugin.cancelSynthesis("系统语音合成超时");
        return;
      }
      // Copies a snapshot of the queue into the tracker as a FrozenList. When the queue is
      // non-empty, the first period becomes the playing one and the given range becomes the
      // reading one; an empty queue leaves both unchanged.
      case 12: {
        final PlaybackHost host = (PlaybackHost)this.first;
        final QueueSource source = (QueueSource)this.second;
        final RangeBytesRead rangeBytesRead = (RangeBytesRead)this.third;
        final EventCollector collector = host.collector;
        final SnapshotList periods = source.snapshot();
        final QueueTracker tracker = collector.queueTracker;
        final PlayerControl player = collector.player;
        // These getClass calls act as null checks: a null player, tracker or range throws
        // NullPointerException here.
        player.getClass();
        tracker.getClass();
        tracker.queue = FrozenList.copyOf(periods);
        if (!periods.isEmpty()) {
          tracker.playingPeriod = (RangeBytesRead) periods.get(0);
          rangeBytesRead.getClass();
          tracker.readingPeriod = rangeBytesRead;
        }
        // The current period is resolved only when none is set yet; an existing one is kept.
        if ((RangeBytesRead) tracker.currentPeriod == null) {
          tracker.currentPeriod = QueueTracker.resolveCurrent(player, (FrozenList) tracker.queue,
              (RangeBytesRead) tracker.playingPeriod, (SurfaceRateController) tracker.controller);
        }
        // The tracker refresh always runs last, with the player's current state.
        tracker.refresh(((Encodings) player).currentState());
        return;
      }
    }
  }
}
