/*
 * Holds static helpers for Parcel null markers, span replacement, edge-effect pulls, immersive
 * windows, plugin registration, Kotlin-style checks and arithmetic, error messages and byte
 * escaping. The largest part is createWidgetViews, which turns one ReadingStats snapshot into
 * RemoteViews for a calendar, week, focus or default quote card. It paints skin backgrounds and
 * charts into bitmaps, fills text slots through setTextOrHide, mixes colors with blendColors and
 * spaces tick marks with progressionLastElement. closeFinally and addSuppressedException rethrow
 * through sneakyThrow, so checked exceptions pass through unwrapped. The class has no fields, so
 * no state carries over between calls, and its instance methods are overridable defaults.
 */
package widget;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EdgeEffect;
import android.widget.RemoteViews;

import androidx.datastore.preferences.protobuf.g_2;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import app.io.ResourceHandle;
import metadata.AudioAttributesHelper;
import app.platform.AppUpdatePlugin;
import app.platform.BookImporter;
import app.platform.BookImportPlugin;
import app.platform.Cell;
import app.platform.CloudSourcesPlugin;
import app.platform.Palette;
import app.platform.CustomSpeechPlugin;
import app.platform.Day;
import app.platform.FrameRatePlugin;
import app.platform.HapticsPlugin;
import app.platform.LanDiscoveryPlugin;
import app.platform.LanReadingConfigPlugin;
import app.platform.ListeningEnhancementPlugin;
import app.platform.NetworkStatusMonitor;
import app.platform.PalettePlugin;
import app.platform.ReaderStatusPlugin;
import app.platform.ReadingCardWidgetBase;
import app.platform.ReadingHeatmap;
import app.platform.ReadingStats;
import app.platform.ReadingWidgetPlugin;
import app.platform.SystemSpeechPlugin;
import app.text.HashUtils;
import helpers.StringHelpers;
import app.util.AppUtils;
import app.widget.ReadingCardSupport;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers for widgets, parcels, spans and errors, plus hooks, empty by default, that subclasses
 * implement.
 */
public abstract class WidgetHelper {
   /**
    * On API 31 and above the result comes from K.c_2.c. Older releases go through
    * EdgeEffectCompat.onPull and return deltaDistance unchanged, so callers get a float on every
    * API level.
    */
   public static float pullEdgeEffect(EdgeEffect effect, float deltaDistance, float displacement) {
      if (Build.VERSION.SDK_INT >= 31) {
         return K.c_2.c(effect, deltaDistance, displacement);
      } else {
         androidx.core.widget.EdgeEffectCompat.onPull(effect, deltaDistance, displacement);
         return deltaDistance;
      }
   }

   /**
    * Despite the name, this tests whether the text after the last '.' is one of
    * BookImporter.bookExtensions. For example, "Book.EPUB" yields "epub" and "a.tar.gz" yields
    * "gz", and a name with no dot yields an empty extension.
    */
   public static boolean containsLowercaseName(String name) {
      Intrinsics.checkNotNullParameter(name, "name");
      Set extensions = BookImporter.bookExtensions;
      // Locale.ROOT keeps lowercasing independent of the device language, so the same name always
      // maps to the same extension.
      String extension = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(extension, "toLowerCase(...)");
      return extensions.contains(extension);
   }

   /**
    * A 1 or 0 marker int goes before the payload, so the reader can tell null from a value;
    * readNullableParcelable or readNullableCreatable must read the fields back in this order.
    */
   public static void writeNullableParcelable(Parcel parcel, Parcelable parcelable) {
      if (parcelable != null) {
         parcel.writeInt(1);
         // Flags 0 passes no write options to the parcelable.
         parcelable.writeToParcel(parcel, 0);
      } else {
         parcel.writeInt(0);
      }

   }

   /**
    * Reads the marker int written by writeNullableParcelable; any non-zero marker hands the rest
    * of the parcel to creator, and 0 returns null without consuming more data.
    */
   public static Object readNullableParcelable(Parcel parcel, Parcelable.Creator creator) {
      Object result;
      if (parcel.readInt() != 0) {
         result = creator.createFromParcel(parcel);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Reads the same marker-then-payload layout as readNullableParcelable and returns the same
    * result for the same parcel position.
    */
   public static Object readNullableCreatable(Parcel parcel, Parcelable.Creator creator) {
      Object result;
      if (parcel.readInt() != 0) {
         result = creator.createFromParcel(parcel);
      } else {
         result = null;
      }

      return result;
   }

   /**
    * Only spans of the same class with exactly the same start, end and flags 33 are removed before
    * the new span is set. For example, replacing a span on 2..5 drops an old one on 2..5 but keeps
    * one on 2..6.
    */
   public static void replaceSpan(SpannableStringBuilder builder, Object span, int start, int end) {
      // The query covers every span overlapping start..end, so the exact-range check in the loop
      // is what limits removal.
      Object[] spans = builder.getSpans(start, end, span.getClass());
      int count = spans.length;

      for(int index = 0; index < count; ++index) {
         Object existing = spans[index];
         if (builder.getSpanStart(existing) == start && builder.getSpanEnd(existing) == end && builder.getSpanFlags(existing) == 33) {
            builder.removeSpan(existing);
         }
      }

      // The new span is set after the removals, so it is never among the spans that get removed.
      builder.setSpan(span, start, end, 33);
   }

   /**
    * Throwable.addSuppressed throws IllegalArgumentException when a throwable is asked to suppress
    * itself, so the identity check skips that case.
    */
   public static void addSuppressedException(Throwable primaryException, Throwable exception) {
      try {
         Intrinsics.checkNotNullParameter(primaryException, "<this>");
         Intrinsics.checkNotNullParameter(exception, "exception");
         if (primaryException != exception) {
            primaryException.addSuppressed(exception);
         }
      } catch (Throwable thrown) {
         // sneakyThrow rethrows the caught throwable unchanged instead of wrapping it.
         throw sneakyThrow(thrown);
      }

   }

   /**
    * The window-insets path depends on the API level: B.b_2.e from 35, B.b_2.d from 30, and
    * otherwise flags 0x700 ORed into the decor view's existing visibility bits.
    */
   public static void setFullscreenImmersive(Window window) {
      if (Build.VERSION.SDK_INT >= 35) {
         B.b_2.e(window);
      } else if (Build.VERSION.SDK_INT >= 30) {
         B.b_2.d(window);
      } else {
         View decorView = window.getDecorView();
         // ORing keeps any visibility flags already set instead of replacing them.
         decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x700);
      }

      // The cutout mode is 3 on API 30 and above and 1 on API 28 and 29.
      if (Build.VERSION.SDK_INT >= 28) {
         WindowManager.LayoutParams attributes = window.getAttributes();
         Integer cutoutMode;
         if (Build.VERSION.SDK_INT >= 30) {
            cutoutMode = 3;
         } else if (Build.VERSION.SDK_INT >= 28) {
            cutoutMode = 1;
         } else {
            cutoutMode = null;
         }

         Intrinsics.checkNotNull(cutoutMode);
         int mode = cutoutMode;
         // setAttributes runs only when the mode actually changes, so a window that already has it
         // is not updated again.
         if (attributes.layoutInDisplayCutoutMode != mode) {
            P1.b_2.s(attributes, mode);
            window.setAttributes(attributes);
         }
      }

      if (Build.VERSION.SDK_INT >= 29) {
         com.pichillilorenzo.flutter_inappwebview_android.types.a_2.q(window);
      }

   }

   /**
    * Registers fourteen Flutter plugins in a fixed order. Each is added only if the engine's
    * registry has no instance of its class, so calling this again on the same engine adds no
    * second copy.
    */
   public static final void registerPlugins(FlutterEngine engine) {
      Intrinsics.checkNotNullParameter(engine, "engine");
      PluginRegistry plugins = engine.getPlugins();
      if (!plugins.has(ReadingWidgetPlugin.class)) {
         plugins.add(new ReadingWidgetPlugin());
      }

      if (!plugins.has(ListeningEnhancementPlugin.class)) {
         plugins.add(new ListeningEnhancementPlugin());
      }

      if (!plugins.has(HapticsPlugin.class)) {
         plugins.add(new HapticsPlugin());
      }

      if (!plugins.has(PalettePlugin.class)) {
         plugins.add(new PalettePlugin());
      }

      if (!plugins.has(LanReadingConfigPlugin.class)) {
         plugins.add(new LanReadingConfigPlugin());
      }

      if (!plugins.has(LanDiscoveryPlugin.class)) {
         plugins.add(new LanDiscoveryPlugin());
      }

      if (!plugins.has(BookImportPlugin.class)) {
         plugins.add(new BookImportPlugin());
      }

      if (!plugins.has(SystemSpeechPlugin.class)) {
         plugins.add(new SystemSpeechPlugin());
      }

      if (!plugins.has(AppUpdatePlugin.class)) {
         plugins.add(new AppUpdatePlugin());
      }

      if (!plugins.has(CustomSpeechPlugin.class)) {
         plugins.add(new CustomSpeechPlugin());
      }

      if (!plugins.has(CloudSourcesPlugin.class)) {
         plugins.add(new CloudSourcesPlugin());
      }

      if (!plugins.has(ReaderStatusPlugin.class)) {
         plugins.add(new ReaderStatusPlugin());
      }

      if (!plugins.has(NetworkStatusMonitor.class)) {
         plugins.add(new NetworkStatusMonitor());
      }

      if (!plugins.has(FrameRatePlugin.class)) {
         plugins.add(new FrameRatePlugin());
      }

   }

   /**
    * Mixes each RGB channel as from*fraction + to*(1-fraction), truncated to int. Alpha is
    * dropped, so the result is opaque. For example, fraction 0.25 with red 200 in from and 40 in
    * to gives 50 + 30 = 80.
    */
   public static int blendColors(float fraction, int from, int to) {
      float redFrom = (float)Color.red(from) * fraction;
      float redTo = (float)Color.red(to);
      float remaining = 1 - fraction;
      float greenFrom = (float)Color.green(from) * fraction;
      int green = (int)((float)Color.green(to) * remaining + greenFrom);
      float blueFrom = (float)Color.blue(from) * fraction;
      return Color.rgb((int)(redTo * remaining + redFrom), green, (int)((float)Color.blue(to) * remaining + blueFrom));
   }

   /**
    * Walks error and its chain of causes, joining each non-null message with spaces, so a
    * disk-full cause deep in the chain is still detected. Only the top-level error's type picks
    * among the other messages.
    */
   public static final String getStorageErrorMessage(Exception error) {
      String details = SequencesKt.joinToString(
              SequencesKt.filterNot(
                      SequencesKt.map(SequencesKt.generateSequence((Throwable) error, Throwable::getCause), Throwable::getMessage),
                      message -> message == null),
              " ", "", "", -1, "...", null);
      // The disk-full text check, case-insensitive, runs before any type check, so a full disk
      // wins even for a SecurityException or IOException.
      if (!StringsKt.contains(details, "ENOSPC", true) && !StringsKt.contains(details, "No space left", true)) {
         if (error instanceof SecurityException) {
            return "\u6240\u9009\u6587\u4ef6\u7684\u8bfb\u53d6\u6388\u6743\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6587\u4ef6";
         }
         // FileNotFoundException is a subclass of IOException, so it must be tested first or it
         // would get the generic IO message.
         if (error instanceof FileNotFoundException) {
            return "\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6\uff0c\u8bf7\u786e\u8ba4\u539f\u6587\u4ef6\u4ecd\u5b58\u5728\u4e14\u5df2\u4e0b\u8f7d\u5230\u672c\u673a\uff0c\u518d\u91cd\u65b0\u9009\u62e9";
         }
         if (error instanceof IOException) {
            return "\u6587\u4ef6\u8bfb\u53d6\u6216\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u539f\u6587\u4ef6\u4e0e\u5269\u4f59\u7a7a\u95f4\u540e\u91cd\u8bd5";
         }
         String message = error.getMessage();
         // If the error has no message of its own, a fixed fallback text is returned.
         return message == null ? "\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6" : message;
      } else {
         return "\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u7a7a\u95f4\u540e\u91cd\u65b0\u5bfc\u5165\uff1b\u5df2\u5bfc\u5165\u7684\u4e66\u7c4d\u4f1a\u4fdd\u7559";
      }
   }

   /**
    * Null-safe equality: two nulls, or the same reference, are equal, and a null first value
    * equals only null.
    */
   public static boolean areEqual(Object first, Object second) {
      boolean equal;
      if (first == second || first != null && first.equals(second)) {
         equal = true;
      } else {
         equal = false;
      }

      return equal;
   }

   public static void requireNotNull(Object value, String message) {
      if (value == null) {
         throw new NullPointerException(message);
      }
   }

   /**
    * fromIndex equal to toIndex is allowed and means an empty range. For example, (2, 5, 4) throws
    * IndexOutOfBoundsException because 5 > 4, and (3, 2, 4) throws IllegalArgumentException.
    */
   public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
      if (fromIndex < 0 || toIndex > size) {
         throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
      } else if (fromIndex > toIndex) {
         throw new IllegalArgumentException(HashUtils.join("fromIndex: ", " > toIndex: ", fromIndex, toIndex));
      }
   }

   /**
    * Adds in long precision, then checks that narrowing to int keeps the value. For example,
    * Integer.MAX_VALUE + 1 is 2147483648 as a long but -2147483648 as an int, so the sum does not
    * fit and the method throws.
    */
   public static int checkedAdd(int first, int second) {
      long sum = (long)first + (long)second;
      int result = (int)sum;
      boolean fits;
      if (sum == (long)result) {
         fits = true;
      } else {
         fits = false;
      }

      if (fits) {
         return result;
      } else {
         StringBuilder message = new StringBuilder();
         message.append("overflow: checkedAdd(");
         message.append(first);
         message.append(", ");
         message.append(second);
         message.append(')');
         throw new ArithmeticException(message.toString());
      }
   }

   /**
    * With no pending cause, a failure from close propagates normally. With a cause, a close
    * failure is attached to the cause as suppressed and swallowed here, so the cause stays the
    * primary exception.
    */
   public static final void closeFinally(Closeable closeable, Throwable cause) {
      try {
         if (closeable != null) {
            if (cause == null) {
               closeable.close();
               return;
            }

            try {
               closeable.close();
            } catch (Throwable closeException) {
               addSuppressedException(cause, closeException);
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   /**
    * Only IOException from close is swallowed; any other exception from close still propagates.
    */
   public static void closeQuietly(ResourceHandle handle) {
      if (handle != null) {
         try {
            handle.close();
         } catch (IOException ignored) {
         }
      }

   }

   /**
    * The identity check returns 0 for two nulls or the same object. Otherwise first must be
    * non-null, because compareTo is called on it.
    */
   public static int compareValues(Comparable first, Comparable second) {
      if (first == second) {
         return 0;
      }
      return first.compareTo(second);
   }

   /**
    * The title string selects the card kind, and anything other than calendar, week or focus gets
    * the default quote card. For a non-original skin, the background and decorations are painted
    * into a bitmap sized widthDp by heightDp. The kind-specific branch then fills text, charts and
    * visibility, and each branch returns the same RemoteViews.
    */
   public static RemoteViews createWidgetViews(Context context, ReadingStats state, String title, int size, int widthDp, int heightDp) {
      ArrayList week = state.week;
      Integer totalSeconds = state.totalSeconds;
      Intrinsics.checkNotNullParameter(context, "context");
      int dailyGoalMinutes = state.dailyGoalMinutes;
      String localDay = state.localDay;
      Integer todaySeconds = state.todaySeconds;
      String skin = state.skinId;
      // The seasons variant applies only to focus cards with the seasons skin and a size above 0.
      // Its flag also picks the layout, the cropped art and the headline text size.
      boolean seasons = title.equals("focus") && Intrinsics.areEqual(skin, "seasons") && size > 0;
      int layoutId;
      if (seasons) {
         if (size == 2) {
            layoutId = 2131492942;
         } else {
            layoutId = 2131492943;
         }
      } else {
         // Switching on hashCode and then re-checking equals keeps a colliding title from
         // selecting the wrong layout. Such a title falls back to the default layout.
         switch (title.hashCode()) {
            case -178324674:
               if (title.equals("calendar")) {
                  layoutId = 2131492940;
               } else {
                  layoutId = 2131492944;
               }
               break;
            case 3645428:
               if (title.equals("week")) {
                  layoutId = 2131492945;
               } else {
                  layoutId = 2131492944;
               }
               break;
            case 97604824:
               if (title.equals("focus")) {
                  layoutId = 2131492941;
               } else {
                  layoutId = 2131492944;
               }
               break;
            default:
               layoutId = 2131492944;
         }
      }

      RemoteViews content = new RemoteViews(context.getPackageName(), layoutId);
      Intrinsics.checkNotNullParameter(skin, "id");
      Intrinsics.checkNotNullParameter(localDay, "date");
      // Month of the "yyyy-MM-dd" date, 1 when it can't be parsed
      Integer month = StringsKt.toIntOrNull(StringsKt.take(StringsKt.drop(localDay, 5), 2));
      int monthValue;
      if (month != null) {
         monthValue = month;
      } else {
         monthValue = 1;
      }

      int seasonIndex;
      // Months 3–5 map to index 0, 6–8 to 1 and 9–11 to 2. Months 12, 1 and 2, and an unparsable
      // month that defaulted to 1, map to 3. For example, month 7 gives index 1.
      if (3 <= monthValue && monthValue < 6) {
         seasonIndex = 0;
      } else if (6 <= monthValue && monthValue < 9) {
         seasonIndex = 1;
      } else if (9 <= monthValue && monthValue < 12) {
         seasonIndex = 2;
      } else {
         seasonIndex = 3;
      }

      List seasonColors = CollectionsKt.listOf(new String[]{"#AF7D8B", "#5786A2", "#B18842", "#4F8985"});
      String backgroundHex;
      switch (skin) {
         case "paper":
            backgroundHex = "#ECECE5";
            break;
         case "night":
            backgroundHex = "#101419";
            break;
         case "film":
            backgroundHex = "#10100F";
            break;
         default:
            backgroundHex = "#F4F0E6";
            break;
      }

      int background = Color.parseColor(backgroundHex);
      // Only night and film use the second text color; every other skin uses the first.
      int textColor = Color.parseColor(!skin.equals("night") && !skin.equals("film") ? "#272C29" : "#F6F1E6");
      String accentHex;
      switch (skin) {
         case "film":
            accentHex = "#DCB65E";
            break;
         case "night":
            accentHex = "#DCB65E";
            break;
         case "paper":
            accentHex = "#606D5D";
            break;
         case "seasons":
            // The seasons skin takes its accent from the current season's entry, so it changes
            // across the year.
            accentHex = (String)seasonColors.get(seasonIndex);
            break;
         default:
            accentHex = "#4F8985";
            break;
      }

      int progress = Color.parseColor(accentHex);
      if (seasons) {
         Integer artMonth = StringsKt.toIntOrNull(StringsKt.take(StringsKt.drop(localDay, 5), 2));
         int artMonthValue;
         if (artMonth != null) {
            artMonthValue = artMonth;
         } else {
            artMonthValue = 1;
         }

         // The art resource is picked from the month with the same month bands that set
         // seasonIndex.
         int artResId = 3 <= artMonthValue && artMonthValue < 6 ? 2131165335
                 : 6 <= artMonthValue && artMonthValue < 9 ? 2131165336
                 : 9 <= artMonthValue && artMonthValue < 12 ? 2131165334 : 2131165337;
         Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), artResId);
         if (bitmap != null) {
            // The ratio is the target width over height: widthDp/126 for the large size, otherwise
            // 116/heightDp.
            float ratio = size == 2 ? (float)widthDp / 126.0F : 116.0F / (float)heightDp;
            // The crop is the largest region of the bitmap with that ratio. For example, a
            // 1000x500 bitmap with ratio 1.0 gives a 500x500 crop.
            int width = Math.min(bitmap.getWidth(), (int)((float)bitmap.getHeight() * ratio));
            int height = Math.min(bitmap.getHeight(), (int)((float)bitmap.getWidth() / ratio));
            // The crop starts 80% of the way across the spare width and 15% down the spare height.
            // In the 1000x500 example it starts at x 400, y 0.
            Bitmap cropped = Bitmap.createBitmap(bitmap, (int)((float)(bitmap.getWidth() - width) * 0.8F), (int)((float)(bitmap.getHeight() - height) * 0.15F), width, height);
            Intrinsics.checkNotNullExpressionValue(cropped, "createBitmap(...)");
            content.setImageViewBitmap(2131296356, cropped);
            // Bitmap.createBitmap can return the source itself when the crop covers it whole, so
            // the source is recycled only when a separate bitmap was made.
            if (cropped != bitmap) {
               bitmap.recycle();
            }
         }
      }

      if (!skin.equals("original")) {
         // The layout's own background color is cleared so only the painted bitmap shows.
         content.setInt(2131296359, "setBackgroundColor", 0);
         float density = context.getResources().getDisplayMetrics().density;
         float width = (float)widthDp;
         int measuredWidth = (int)(width * density);
         float height = (float)heightDp;
         int measuredHeight = (int)(height * density);
         // Sizes are converted from dp to pixels and clamped to at least 1, since createBitmap
         // rejects zero sizes. For example, 200 dp at density 2.5 is 500 px.
         Bitmap backgroundBitmap = Bitmap.createBitmap(measuredWidth < 1 ? 1 : measuredWidth, measuredHeight < 1 ? 1 : measuredHeight, Bitmap.Config.ARGB_8888);
         Intrinsics.checkNotNullExpressionValue(backgroundBitmap, "createBitmap(...)");
         Canvas canvas = new Canvas(backgroundBitmap);
         // After scaling, every coordinate below is in dp, so shapes keep the same size on any
         // screen density.
         canvas.scale(density, density);
         Paint paint = new Paint(1);
         paint.setColor(background);
         canvas.drawRoundRect(0.0F, 0.0F, width, height, 22.0F, 22.0F, paint);
         Path path = new Path();
         path.addRoundRect(0.0F, 0.0F, width, height, 22.0F, 22.0F, Path.Direction.CW);
         // Clipping to the rounded rectangle keeps all the decorations inside the card's 22 dp
         // corners.
         canvas.clipPath(path);
         paint.setColor(progress);
         switch (skin) {
            case "archive": {
               canvas.drawRect(0.0F, 0.0F, 4.0F, height, paint);
               int x = widthDp - 44;
               // Ticks run every 3 dp from widthDp-44 up to the last step not past widthDp-13. For
               // example, widthDp 200 gives ticks at 156, 159, … 186, which is 11 ticks.
               int lastX = progressionLastElement(x, widthDp - 13, 3);
               if (x <= lastX) {
                  while (true) {
                     float left = (float)x;
                     canvas.drawRect(left, height - 26, left + 1.0F, height - 14, paint);
                     if (x == lastX) {
                        break;
                     }
                     x += 3;
                  }
               }
               break;
            }
            case "film": {
               paint.setColor(Color.parseColor("#D6D2C7"));
               int x = 12;
               // Marks run every 14 dp from 12 to the last step not past widthDp-8. For example,
               // widthDp 200 ends at 180, giving 13 pairs along the top and bottom edges.
               int lastX = progressionLastElement(12, widthDp - 8, 14);
               if (12 <= lastX) {
                  while (true) {
                     float left = (float)x;
                     float right = left + 6.0F;
                     canvas.drawRect(left, 3.0F, right, 7.0F, paint);
                     canvas.drawRect(left, height - 7, right, height - 3, paint);
                     if (x == lastX) {
                        break;
                     }
                     x += 14;
                  }
               }
               break;
            }
            case "night":
               canvas.drawCircle(width - 25, 25.0F, 8.0F, paint);
               paint.setColor(background);
               // The second circle is painted in the background color, offset 4 dp toward the
               // top-right corner, and covers part of the first.
               canvas.drawCircle(width - 21, 21.0F, 8.0F, paint);
               paint.setColor(blendColors(0.06F, textColor, background));

               for(int column = 0; column < 8; ++column) {
                  float x = (float)column * width / 8;
                  float step = 10;
                  // The eight columns are each one tenth of the width wide, and their heights
                  // cycle through 10, 16 and 22 dp with column % 3.
                  canvas.drawRect(x, height - step - column % 3 * 6, width / step + x, height, paint);
               }
               break;
            case "paper":
               paint.setColor(blendColors(0.3F, progress, background));
               // save and restore keep the 7-degree rotation confined to this one rectangle.
               canvas.save();
               canvas.rotate(7.0F, width - 27, 4.0F);
               canvas.drawRect(width - 37, -2.0F, width - 13, 11.0F, paint);
               canvas.restore();
               break;
            case "seasons": {
               int index = 0;
               for (Object color : seasonColors) {
                  int next = index + 1;
                  if (index < 0) {
                     CollectionsKt.throwIndexOverflow();
                     throw null;
                  }

                  paint.setColor(Color.parseColor((String)color));
                  float quarters = 4;
                  // The four season colors fill equal quarters of a 5 dp band along the bottom, in
                  // list order.
                  canvas.drawRect((float)index * width / quarters, height - 5, (float)next * width / quarters, height, paint);
                  index = next;
               }

               paint.setColor(blendColors(0.13F, progress, background));
               paint.setTextSize(62.0F);
               paint.setTextAlign(Paint.Align.RIGHT);
               paint.setTypeface(Typeface.create("serif", 1));
               // The seasons decoration ends with the current season's character, painted large
               // and faint in the top-right corner.
               canvas.drawText(CollectionsKt.listOf(new String[]{"\u6625", "\u590f", "\u79cb", "\u51ac"}).get(seasonIndex), width - 12, 65.0F, paint);
               break;
            }
            default:
               break;
         }

         content.setImageViewBitmap(2131296357, backgroundBitmap);

         // These secondary text views all get 65% text color blended with the background, so they
         // read as muted against the skin.
         for(Integer viewId : CollectionsKt.listOf(new Integer[]{2131296365, 2131296361, 2131296362})) {
            content.setTextColor(viewId.intValue(), blendColors(0.65F, textColor, background));
         }

         content.setTextColor(2131296366, title.equals("focus") ? progress : textColor);
      }

      // The progress label is written for every card; the focus card may later replace it with a
      // streak.
      setTextOrHide(content, 2131296362, state.progressLabel);
      switch (title.hashCode()) {
         case -178324674:
            if (title.equals("calendar")) {
               setTextOrHide(content, 2131296365, "\u9605\u8bfb\u65e5\u5386");
               // Only a full yyyy-MM-dd value is used. Its first seven characters become "yyyy /
               // MM", and any other length hides the header.
               if (localDay.length() != 10) {
                  localDay = null;
               }

               setTextOrHide(content, 2131296366, localDay != null ? StringsKt.replace(StringsKt.take(localDay, 7), "-", " / ", false) : null);
               List cells = state.summary.recentDays(size);
               boolean hasData = false;
               // The chart counts as having data when any recent cell has non-null seconds.
               // Otherwise the chart and the span label are hidden.
               if (!cells.isEmpty()) {
                  Iterator cellIterator = cells.iterator();

                  while(cellIterator.hasNext()) {
                     if (((Cell)cellIterator.next()).seconds != null) {
                        hasData = true;
                        break;
                     }
                  }
               }

               // The span label is 7 for size 0, 13 for size 1 and 26 for larger sizes.
               setTextOrHide(content, 2131296361, hasData ? StringHelpers.wrapInt(size != 0 ? (size != 1 ? 26 : 13) : 7, "\u8fd1 ", " \u5468") : null);
               content.setViewVisibility(2131296358, hasData ? 0 : 8);
               if (hasData) {
                  ReadingHeatmap heatmap = state.summary;
                  float density = context.getResources().getDisplayMetrics().density;
                  // The chart takes the card height minus 132 dp for the surrounding text, but
                  // never less than 20 dp.
                  int chartHeight = heightDp - 132;
                  content.setImageViewBitmap(2131296358, ReadingCardSupport.renderCalendarBitmap(heatmap, size, "shelf", density, widthDp - 32, chartHeight >= 20 ? chartHeight : 20,
                          skin.equals("original") ? null
                          : new Palette(background, blendColors(0.65F, textColor, background), progress, blendColors(0.12F, textColor, background))));
                  content.setContentDescription(2131296358, state.summary.buildSummaryText(size));
               }

               return content;
            }
            break;
         case 3645428:
            if (title.equals("week")) {
               // Text size unit 2 is scaled pixels: 40 sp on the large card, 26 sp otherwise.
               content.setTextViewTextSize(2131296366, 2, size == 2 ? 40.0F : 26.0F);
               setTextOrHide(content, 2131296365, "\u4e03\u65e5\u8282\u5f8b / 7 DAYS");
               String minuteText;
               if (totalSeconds != null) {
                  int seconds = totalSeconds.intValue();
                  // 1 to 59 seconds shows "<1" instead of rounding down to 0, while exactly 0
                  // shows 0. For example, 45 s shows "<1" and 150 s shows 2.
                  minuteText = (1 > seconds || seconds >= 60 ? String.valueOf(seconds / 60) : "<1") + " \u5206\u949f";
               } else {
                  minuteText = null;
               }

               setTextOrHide(content, 2131296366, minuteText);
               setTextOrHide(content, 2131296361, null);
               content.setViewVisibility(2131296358, totalSeconds == null ? 8 : 0);
               if (totalSeconds != null) {
                  float density = context.getResources().getDisplayMetrics().density;
                  int chartHeightDp = heightDp - (size == 2 ? 147 : 126);
                  float chartWidth = (float)(widthDp - 32);
                  int measuredWidth = (int)(chartWidth * density);
                  float chartHeight = (float)(chartHeightDp < 20 ? 20 : chartHeightDp);
                  int measuredHeight = (int)(chartHeight * density);
                  Bitmap chart = Bitmap.createBitmap(measuredWidth < 1 ? 1 : measuredWidth, measuredHeight < 1 ? 1 : measuredHeight, Bitmap.Config.ARGB_8888);
                  Intrinsics.checkNotNullExpressionValue(chart, "createBitmap(...)");
                  Canvas canvas = new Canvas(chart);
                  canvas.scale(density, density);
                  Paint paint = new Paint(1);
                  // The longest day is found with null seconds counted as 0. A week list with no
                  // entries leaves it null.
                  Iterator dayIterator = week.iterator();
                  Integer longest;
                  if (!dayIterator.hasNext()) {
                     longest = null;
                  } else {
                     Integer firstSeconds = ((Day)dayIterator.next()).seconds;
                     longest = firstSeconds != null ? firstSeconds.intValue() : 0;
                     while (dayIterator.hasNext()) {
                        Integer daySeconds = ((Day)dayIterator.next()).seconds;
                        Integer candidate = daySeconds != null ? daySeconds.intValue() : 0;
                        if (longest.compareTo(candidate) < 0) {
                           longest = candidate;
                        }
                     }
                  }

                  // The 300-second floor keeps a short week from filling the chart. For example,
                  // with a longest day of 120 s the scale stays 300, so a 150 s day is drawn at
                  // half height.
                  int max = Math.max(300, longest != null ? longest.intValue() : 0);
                  float slot = chartWidth / 7.0F;
                  float baseline = chartHeight - 17.0F;
                  int count = week.size();
                  int position = 0;
                  int index = 0;

                  while (position < count) {
                     Object item = week.get(position);
                     position++;
                     int next = index + 1;
                     if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                     }

                     Day day = (Day)item;
                     float center = ((float)index + 0.5F) * slot;
                     // The last slot, index 6, gets the highlight color; non-original skins then
                     // replace both colors with the accent or a 55% blend of it.
                     paint.setColor(Color.parseColor(index == 6 ? "#E2DAFF" : "#837AA7"));
                     if (!skin.equals("original")) {
                        int barColor;
                        if (index == 6) {
                           barColor = progress;
                        } else {
                           barColor = blendColors(0.55F, progress, background);
                        }

                        paint.setColor(barColor);
                     }

                     paint.setStyle(day.seconds == null ? Paint.Style.STROKE : Paint.Style.FILL);
                     paint.setStrokeWidth(1.0F);
                     Integer seconds = day.seconds;
                     // Days with no data become a 3 dp outlined stub. Other days are at least 2 dp
                     // high so small values stay visible.
                     float barHeight = seconds == null ? 3.0F : Math.max(2.0F, (baseline - 2) * seconds.intValue() / max);
                     float half = 0.23F * slot;
                     canvas.drawRoundRect(center - half, baseline - barHeight, center + half, baseline, 2.0F, 2.0F, paint);
                     paint.setStyle(Paint.Style.FILL);
                     paint.setColor(Color.parseColor("#A5B0CD"));
                     if (!skin.equals("original")) {
                        paint.setColor(blendColors(0.65F, textColor, background));
                     }

                     paint.setTextAlign(Paint.Align.CENTER);
                     paint.setTextSize(9.0F);
                     // The label under each bar is the last two characters of the day's date.
                     canvas.drawText(StringsKt.takeLast(day.date, 2), center, chartHeight - 2.0F, paint);
                     index = next;
                  }

                  content.setImageViewBitmap(2131296358, chart);
                  // The accessibility text lists every day's date with whole minutes, or a dash
                  // for days without data.
                  content.setContentDescription(2131296358, CollectionsKt.joinToString(week, "\uff0c", "", "", -1, "...", (Function1<Day, String>) day -> day.date + " " + (day.seconds == null ? "\u2014" : day.seconds / 60 + " \u5206\u949f")));
                  return content;
               }

               return content;
            }
            break;
         case 97604824:
            if (title.equals("focus")) {
               if (localDay.length() != 10) {
                  localDay = null;
               }

               String section;
               if (localDay != null) {
                  // The last five characters "MM-dd" become "MM.dd" before the suffix is added.
                  String monthDay = StringsKt.takeLast(localDay, 5).replace('-', '.');
                  Intrinsics.checkNotNullExpressionValue(monthDay, "replace(...)");
                  section = monthDay.concat(" / \u9605\u8bfb");
                  if (section == null) {
                     section = "\u4eca\u65e5\u9605\u8bfb";
                  }
               } else {
                  section = "\u4eca\u65e5\u9605\u8bfb";
               }

               setTextOrHide(content, 2131296365, section);
               String minuteText;
               if (todaySeconds != null) {
                  int seconds = todaySeconds.intValue();
                  minuteText = 1 <= seconds && seconds < 60 ? "<1" : String.valueOf(seconds / 60);
               } else {
                  minuteText = null;
               }

               setTextOrHide(content, 2131296366, minuteText);
               setTextOrHide(content, 2131296361, todaySeconds != null ? "\u5206\u949f" : null);
               String goalText;
               // A goal of 0 gives empty text, which setTextOrHide hides.
               if (dailyGoalMinutes == 0) {
                  goalText = "";
               } else if (todaySeconds == null) {
                  goalText = StringHelpers.wrapInt(dailyGoalMinutes, "\u6bcf\u65e5\u76ee\u6807 ", " \u5206\u949f");
               } else {
                  int seconds = todaySeconds;
                  int goalSeconds = dailyGoalMinutes * 60;
                  goalText = seconds >= goalSeconds ? "\u4eca\u65e5\u76ee\u6807\u5df2\u8fbe\u6210"
                          : "\u76ee\u6807 " + dailyGoalMinutes + " \u5206 \u00b7 \u8fd8\u5dee " + (goalSeconds - todaySeconds.intValue() + 59) / 60
                          + " \u5206";
               }

               setTextOrHide(content, 2131296364, goalText);
               content.setViewVisibility(2131296363, dailyGoalMinutes > 0 && todaySeconds != null ? 0 : 8);
               if (dailyGoalMinutes > 0 && todaySeconds != null) {
                  // The fill fraction is today's seconds over the goal in seconds and is clamped
                  // by AppUtils.clampFraction before drawing, so past the goal the bar is not
                  // drawn longer than the track.
                  float value = (float)todaySeconds.intValue() / (float)(dailyGoalMinutes * 60);
                  float density = context.getResources().getDisplayMetrics().density;
                  int barWidthPx = (int)((float)(widthDp - 32) * density);
                  // This bar bitmap is not scaled, so its sizes are computed directly in pixels: 4
                  // dp high and as wide as the card minus 32 dp.
                  int barHeightPx = (int)(4 * density);
                  Bitmap bar = Bitmap.createBitmap(barWidthPx < 1 ? 1 : barWidthPx, barHeightPx < 1 ? 1 : barHeightPx, Bitmap.Config.ARGB_8888);
                  Intrinsics.checkNotNullExpressionValue(bar, "createBitmap(...)");
                  Canvas canvas = new Canvas(bar);
                  Paint paint = new Paint(1);
                  float barHeight = (float)bar.getHeight();
                  float barWidth = (float)bar.getWidth();
                  paint.setColor(blendColors(0.12F, textColor, background));
                  float radius = barHeight / 2;
                  canvas.drawRoundRect(0.0F, 0.0F, barWidth, barHeight, radius, radius, paint);
                  paint.setColor(progress);
                  canvas.drawRoundRect(0.0F, 0.0F, barWidth * AppUtils.clampFraction(value), barHeight, radius, radius, paint);
                  content.setImageViewBitmap(2131296363, bar);
               }

               if (!skin.equals("original")) {
                  content.setTextColor(2131296364, blendColors(0.65F, textColor, background));
               }

               Integer streakDays = state.streakDays;
               if (streakDays != null && streakDays.intValue() > 0) {
                  // A positive streak replaces the progress label that was written earlier into
                  // the same view.
                  setTextOrHide(content, 2131296362, "\u8fde\u7eed " + state.streakDays + " \u5929");
               }

               // Sizes in sp: 64 for large seasons, 76 for large, 44 for small seasons and 48 for
               // small.
               content.setTextViewTextSize(2131296366, 2, size == 2 ? (seasons ? 64.0F : 76.0F) : (seasons ? 44.0F : 48.0F));
               return content;
            }
            break;
         default:
            break;
      }

      // From here on the code builds the default quote card, reached by any title that is not one
      // of the three known kinds.
      content.setTextViewTextSize(2131296366, 2, size == 0 ? 18.0F : 23.0F);
      setTextOrHide(content, 2131296365, state.hasCompletion ? "\u4e66\u9875\u7559\u5ff5" : "\u4e0b\u4e00\u6bb5\u6545\u4e8b");
      String quote;
      if (state.hasCompletion) {
         quote = state.title;
         // A completion card falls back to the headline when the title is blank.
         if (StringsKt.isBlank(quote)) {
            quote = state.headline;
         }
      } else {
         quote = "\u4ece\u8fd9\u4e00\u9875\n\u5f00\u59cb\u3002";
      }

      setTextOrHide(content, 2131296366, quote);
      String author = state.author;
      setTextOrHide(content, 2131296361, StringsKt.isBlank(author) ? null : author);
      String footer = state.footer;
      Intrinsics.checkNotNullParameter(footer, "<this>");
      Intrinsics.checkNotNullParameter(footer, "missingDelimiterValue");
      // Only the footer text before the first " · " separator is shown, and a footer without one
      // is kept whole.
      int separator = StringsKt.indexOf(footer, " \u00b7 ", 0, false);
      if (separator != -1) {
         footer = footer.substring(0, separator);
         Intrinsics.checkNotNullExpressionValue(footer, "substring(...)");
      }

      setTextOrHide(content, 2131296362, footer);
      String coverPath = state.coverPath;
      if (StringsKt.isBlank(coverPath)) {
         coverPath = null;
      }

      Bitmap cover;
      if (coverPath != null) {
         int coverSize = ReadingCardWidgetBase.COVER_SIZE;
         cover = AppUtils.loadBitmap(coverPath);
      } else {
         cover = null;
      }

      // The cover view is hidden when the path is blank or AppUtils.loadBitmap returns null.
      content.setViewVisibility(2131296360, cover == null ? 8 : 0);
      if (cover != null) {
         content.setImageViewBitmap(2131296360, cover);
         return content;
      }

      return content;
   }

   /**
    * A null or blank text both empties the view and removes it from the layout, so the card's text
    * slots can be filled or hidden with one call.
    */
   public static final void setTextOrHide(RemoteViews views, int viewId, String text) {
      views.setTextViewText(viewId, text == null ? "" : text);
      // The view is VISIBLE (0) only for non-null text that StringsKt.isBlank rejects; otherwise it is
      // GONE (8).
      views.setViewVisibility(viewId, text != null && !StringsKt.isBlank(text) ? 0 : 8);
   }

   /**
    * Bytes are read one at a time through size() and a(index), and the result has one entry per
    * byte.
    */
   public static String escapeByteString(g_2 bytes) {
      StringBuilder builder = new StringBuilder(bytes.size());

      for(int index = 0; index < bytes.size(); ++index) {
         byte value = bytes.a(index);
         // Bytes 34, 39 and 92 are written with a leading backslash, as the branches below show.
         if (value != 34) {
            if (value != 39) {
               if (value != 92) {
                  switch (value) {
                     case 7:
                        builder.append("\\a");
                        break;
                     case 8:
                        builder.append("\\b");
                        break;
                     case 9:
                        builder.append("\\t");
                        break;
                     case 10:
                        builder.append("\\n");
                        break;
                     case 11:
                        builder.append("\\v");
                        break;
                     case 12:
                        builder.append("\\f");
                        break;
                     case 13:
                        builder.append("\\r");
                        break;
                     default:
                        // Printable ASCII, 32 to 126, is copied as the character itself.
                        if (value >= 32 && value <= 126) {
                           builder.append((char)value);
                           break;
                        }

                        // Octal escape for non-printable bytes
                        builder.append('\\');
                        // The masks take the low 8 bits even for negative bytes, giving three
                        // octal digits. For example, byte 1 becomes \001 and byte -1 becomes \377.
                        builder.append((char)((value >>> 6 & 3) + 48));
                        builder.append((char)((value >>> 3 & 7) + 48));
                        builder.append((char)((value & 7) + 48));
                        break;
                  }
               } else {
                  builder.append("\\\\");
               }
            } else {
               builder.append("\\'");
            }
         } else {
            builder.append("\\\"");
         }
      }

      return builder.toString();
   }

   /**
    * On API 31 and above the value comes from K.c_2.b; older releases always report 0.
    */
   public static float getPullDistance(EdgeEffect effect) {
      if (Build.VERSION.SDK_INT >= 31) {
         return K.c_2.b(effect);
      }

      return 0.0F;
   }

   public static final Class getJavaObjectType(KClass kClass) {
      Intrinsics.checkNotNullParameter(kClass, "<this>");
      // Assumes the KClass is a ClassBasedDeclarationContainer; other implementations fail the cast.
      Class clazz = ((ClassBasedDeclarationContainer)kClass).getJClass();
      // Primitive classes map to their wrapper classes, so int gives Integer.class. Non-primitive
      // classes are returned unchanged.
      if (clazz.isPrimitive()) {
         switch (clazz.getName()) {
            case "double":
               return Double.class;
            case "int":
               return Integer.class;
            case "byte":
               return Byte.class;
            case "char":
               return Character.class;
            case "long":
               return Long.class;
            case "void":
               return Void.class;
            case "boolean":
               return Boolean.class;
            case "float":
               return Float.class;
            case "short":
               return Short.class;
            default:
               break;
         }
      }

      return clazz;
   }

   /**
    * Returns the last value of start, start+step, … that does not pass end, using non-negative
    * remainders. For example, (12, 192, 14) gives 192 - 12 = 180, and (10, 1, -3) gives 1. An
    * empty progression returns end itself, so a caller's x <= lastX check skips the loop.
    */
   public static final int progressionLastElement(int start, int end, int step) {
      if (step > 0) {
         if (start < end) {
            int endMod = end % step;
            int endRemainder = endMod < 0 ? endMod + step : endMod;
            int startMod = start % step;
            int difference = (endRemainder - (startMod < 0 ? startMod + step : startMod)) % step;
            // A negative % result is shifted up by step, so the final offset lies between 0 and
            // step-1.
            return end - (difference < 0 ? difference + step : difference);
         }
      } else {
         if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
         }

         if (start > end) {
            int negatedStep = -step;
            int startMod = start % negatedStep;
            int startRemainder = startMod < 0 ? startMod + negatedStep : startMod;
            int endMod = end % negatedStep;
            int difference = (startRemainder - (endMod < 0 ? endMod + negatedStep : endMod)) % negatedStep;
            // For negative steps the same method works with -step, measuring up from end.
            return (difference < 0 ? difference + negatedStep : difference) + end;
         }
      }

      return end;
   }

   public static int hashLong(long value) {
      // XORs the high 32 bits into the low 32 bits. For example, 1L << 32 hashes to 1.
      return (int)(value ^ value >>> 32);
   }

   public void handleEvent(AudioAttributesHelper event) {}

   public void setSingleLine(boolean enabled) {}

   public void setFocusableState(boolean enabled) {}

   public void setClickableState(boolean enabled) {}

   public void setLongClickableState(boolean enabled) {}

   public void onAttachedToWindow() {}

   public void onDetachedFromWindow() {}

   /**
    * Returns the method unchanged unless a subclass overrides it.
    */
   public TransformationMethod applyTransformation(TransformationMethod method) { return method; }

   /**
    * The same array is returned unless a subclass overrides this.
    */
   public InputFilter[] applyInputFilters(InputFilter[] filters) { return filters; }

   public void onPrepare() {}

   /**
    * Reports false unless a subclass overrides it.
    */
   public boolean isReady() { return false; }

   public void onFailure(Throwable error) {}

   // Rethrows any throwable, checked or not, without wrapping it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original throwable is thrown without wrapping.
      // The RuntimeException return type only lets callers write throw sneakyThrow(x); the method
      // never returns normally.
      throw (T)thrown;
   }
}
