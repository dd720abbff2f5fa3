/*
 * Robolectric tests exercise the reading_widgets channel, four home-screen widget providers and
 * the configure activity through the Dart harness. Snapshots and quote cards are published over
 * the channel, and their images are copied into folders under the files dir. They are then drawn
 * into widgets that add() places by binding an id in the shadow AppWidgetManager and calling the
 * provider's onUpdate; text() and shown() read the drawn views back for each id. Open requests
 * arrive as intent extras under one key and are either pushed to Dart or kept until
 * consumeOpenRequest, and the configure activity passes its widget id on through that same key.
 */
package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import app.platform.ReadingCalendarWidget;
import app.platform.ReadingFocusWidget;
import app.platform.ReadingQuoteWidget;
import app.platform.ReadingWeekWidget;
import dart.Dart;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mewx.wenku8_flutter.MainActivity;
import org.mewx.wenku8_flutter.R;
import org.mewx.wenku8_flutter.ReadingWidgetConfigureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Reading widgets and cards: the reading_widgets channel, the providers and the configure activity. */
@RunWith(RobolectricTestRunner.class)
public class ReadingWidgetsTest {
    private static final String CH = "org.example.wenku8/reading_widgets";
    private static final String SURFACE = "wenku_reading_surface";
    /**
     * These are the bytes file() writes for a negative size, so that image file counts as a valid
     * image; files of zero bytes of a chosen length test the size and format checks.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Ids start at 101 and grow by one per add, so each placed widget is unique within a test; 999
     * in the bind test is never placed.
     */
    private int lastId = 100;
    private Dart d;

    @Before
    public void launch() {
        d = Dart.launch();
    }

    private Dart.Answer call(String method, Object args) {
        return d.call(CH, method, args);
    }

    /** The home screen places a widget of that provider, and the provider draws it. */
    private int add(Class<? extends AppWidgetProvider> provider) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        int id = ++lastId;
        shadowOf(manager).addBoundWidget(id, info);
        // onUpdate is called directly on a new provider instance instead of through a broadcast,
        // and d.idle() follows so the views are read only after that pending work.
        provider.getDeclaredConstructor().newInstance().onUpdate(app, manager, new int[] {id});
        d.idle();
        return id;
    }

    /** A view's text, or null when the view is hidden. */
    private String text(int widget, int view) {
        TextView v = shadowOf(manager).getViewFor(widget).findViewById(view);
        // Hidden views read as null, which lets assertNull check a widget that shows no quote.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private boolean shown(int widget, int view) {
        return shadowOf(manager).getViewFor(widget).findViewById(view).getVisibility() == View.VISIBLE;
    }

    private static String snapshot(int days, int today) throws Exception {
        // Index 3 is null to give a day without a verified value, and the seventh entry, which
        // matches localDay, takes today's seconds.
        Integer[] seconds = {600, 0, 1200, null, 300, 900, today};
        JSONArray week = new JSONArray();
        for (int i = 0; i < days; i++) {
            // Day numbers below 10 get a leading zero, so every date has the same two-digit form
            // as localDay.
            week.put(new JSONObject().put("date", "2025-03-" + (6 + i < 10 ? "0" : "") + (6 + i))
                    .put("verifiedSeconds", seconds[i] == null ? JSONObject.NULL : seconds[i]));
        }
        // Fewer than 7 days gives a short week, which publishSnapshot rejects; the 30-minute goal
        // and 3-day streak feed the texts that the first test reads.
        return new JSONObject().put("version", 1).put("localDay", "2025-03-12").put("week", week)
                .put("verifiedTodaySeconds", today).put("dailyGoalMinutes", 30).put("qualifiedStreakDays", 3)
                .put("skinId", "night").toString();
    }

    private File file(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sizes of 7 and 8 bytes and of 2097152 and 2097153 bytes, written as zeros, locate
            // the lower and upper size limits.
            out.write(size < 0 ? PNG : new byte[size]);
        }
        return file;
    }

    private Map<String, Object> card(String id, File image, String... quotes) {
        Map<String, Object> images = new HashMap<>();
        // A card needs all six size and theme keys; here every key points to the same file.
        for (String key : new String[] {"small_light", "small_dark", "medium_light", "medium_dark", "large_light", "large_dark"}) {
            images.put(key, image.getPath());
        }
        Object[] list = new Object[quotes.length];
        // Quote ids are the card id plus the index, for example a0 and a1 for card a.
        for (int i = 0; i < quotes.length; i++) list[i] = Dart.args("id", id + i, "text", quotes[i]);
        return Dart.args("id", id, "images", images, "quotes", Arrays.asList(list));
    }

    private void next(Class<?> provider, int widget) {
        // This is the same action that a quote tap fires, sent to the explicit provider class
        // together with the widget id.
        app.sendBroadcast(new Intent(app, provider).setAction(app.getPackageName() + ".WIDGET_QUOTE_NEXT").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        d.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void snapshotDrawsEachWidget() throws Exception {
        assertEquals(Boolean.TRUE, call("cardsSupported", null).value);
        assertTrue(call("publishSnapshot", Dart.args("json", snapshot(7, 750))).ok());
        int focus = add(ReadingFocusWidget.class);
        // 750 seconds is 12.5 minutes and shows as 12, so the goal line reports 30 − 12 = 18
        // minutes left.
        assertEquals("12", text(focus, R.id.widget_value));
        assertEquals("目标 30 分 · 还差 18 分", text(focus, R.id.widget_goal_text));
        assertTrue(shown(focus, R.id.widget_goal_bar));
        assertEquals("连续 3 天", text(focus, R.id.widget_footer));
        int week = add(ReadingWeekWidget.class);
        // The week sums 600+0+1200+300+900+750 = 3750 seconds, which is 62.5 minutes, so the value
        // begins with 62; the null day adds nothing.
        assertTrue(text(week, R.id.widget_value).startsWith("62"));
        assertTrue(shown(week, R.id.widget_chart));
        int calendar = add(ReadingCalendarWidget.class);
        assertEquals("近 13 周", text(calendar, R.id.widget_detail));
        // Today, a Wednesday (row 2), has its dot in the last of the 13 columns after the 15-unit labels.
        ImageView chartView = shadowOf(manager).getViewFor(calendar).findViewById(R.id.widget_chart);
        Bitmap chart = ((BitmapDrawable) chartView.getDrawable()).getBitmap();
        float density = app.getResources().getDisplayMetrics().density;
        // The chart width in dp, minus the 15-unit label column, is split into 13 columns; 12.5 is
        // the middle of the last column, and 2.5 of 7 rows is the middle of row 2.
        int x = (int) ((12.5f * (chart.getWidth() / density - 15) / 13 + 15) * density);
        // Any non-zero alpha at that pixel means a dot was drawn there.
        assertTrue(Color.alpha(chart.getPixel(x, (int) (2.5f * chart.getHeight() / 7))) > 0);
        int quote = add(ReadingQuoteWidget.class);
        assertEquals("从这一页\n开始。", text(quote, R.id.widget_value));
        // A new snapshot redraws the placed widgets.
        assertTrue(call("publishSnapshot", Dart.args("json", snapshot(7, 1800))).ok());
        // 1800 seconds is exactly the 30-minute goal, so the value shows 30 and the goal line
        // switches to its reached text.
        assertEquals("30", text(focus, R.id.widget_value));
        assertEquals("今日目标已达成", text(focus, R.id.widget_goal_text));
    }

    @Test
    public void snapshotValidation() throws Exception {
        assertEquals("WIDGET_WRITE_FAILED", call("publishSnapshot", Dart.args("json", snapshot(6, 750))).code);
        assertEquals("WIDGET_WRITE_FAILED", call("publishSnapshot", Dart.args("json", "{\"version\":2}")).code);
        // A six-day week, an unknown version and a missing argument all fail with the same code.
        assertEquals("WIDGET_WRITE_FAILED", call("publishSnapshot", null).code);
        File data = new File(app.getFilesDir(), "pictures");
        File outside = File.createTempFile("outside", ".png");
        JSONObject snap = new JSONObject(snapshot(7, 750));
        // Each case has a bad large image: one outside the files dir, one of 7 bytes, and one of
        // 2097153 bytes, one past 2 MiB. Small and medium are valid, so their copies must be
        // undone on each failure.
        Object[][] bad = {{outside, 100}, {new File(data, "tiny.png"), 7}, {new File(data, "huge.png"), 2097153}};
        JSONObject images = new JSONObject().put("small", file(data, "s.png", -1).getPath()).put("medium", file(data, "m.png", 8).getPath());
        for (Object[] b : bad) {
            File image = (File) b[0];
            // The large file is written into the directory of its own path, which for the first
            // case is the temp folder.
            images.put("large", file(image.getParentFile(), image.getName(), (Integer) b[1]).getPath());
            snap.put("desktopImages", images);
            assertEquals("WIDGET_WRITE_FAILED", call("publishSnapshot", Dart.args("json", snap.toString())).code);
        }
        // The copies made before the failing image are removed again.
        File copies = new File(app.getFilesDir(), "reading-desktop");
        // File.list() returns null for a missing folder, so this assert also needs the folder to
        // exist after the failed calls.
        assertEquals(0, copies.list().length);
        // 2097152 bytes, exactly 2 MiB, is accepted, so the upper limit is inclusive; the medium
        // file shows that 8 bytes already passes.
        snap.put("desktopImages", images.put("large", file(data, "l.png", 2097152).getPath()));
        assertTrue(call("publishSnapshot", Dart.args("json", snap.toString())).ok());
        // One copy each for small, medium and large.
        assertEquals(3, copies.list().length);
        JSONObject stored = new JSONObject(app.getSharedPreferences("reading_widgets_v1", 0).getString("snapshot", null));
        // The stored snapshot points at the copies, not at the source pictures.
        assertTrue(stored.getJSONObject("desktopImages").getString("small").startsWith(copies.getPath()));
        // Book details are blanked unless showBookDetails is true.
        assertTrue(stored.isNull("currentBook"));
        snap.remove("desktopImages");
        assertTrue(call("publishSnapshot", Dart.args("json", snap.toString())).ok());
        // Publishing without desktopImages removes the earlier copies.
        assertEquals(0, copies.list().length);
    }

    @Test
    public void boundCardShowsItsQuotesInTurn() throws Exception {
        File image = file(new File(app.getFilesDir(), "cards"), "card.png", -1);
        // Card a has two quotes, b has one and c has none; the cases below use each of them.
        assertTrue(call("publishCards", Dart.args("cards", Arrays.asList(card("a", image, "第一句", "第二句"), card("b", image, "唯一"), card("c", image)))).ok());
        int widget = add(ReadingQuoteWidget.class);
        // widgetId is sent as a string; the last case shows that an int is refused.
        assertTrue(call("bindCard", Dart.args("widgetId", "" + widget, "cardId", "a")).ok());
        assertEquals("第一句", text(widget, R.id.widget_value));
        // The footer shows the 1-based position and the count of quotes.
        assertEquals("1 / 2", text(widget, R.id.widget_footer));
        // A tap on the quote sends the next-quote broadcast to this widget's provider.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_value).performClick();
        d.idle();
        assertEquals("第二句", text(widget, R.id.widget_value));
        next(ReadingQuoteWidget.class, widget);
        // Moving next from the second of two quotes wraps back to the first.
        assertEquals("第一句", text(widget, R.id.widget_value));
        // One quote, or none: nothing to rotate.
        int single = add(ReadingFocusWidget.class);
        assertTrue(call("bindCard", Dart.args("widgetId", "" + single, "cardId", "b")).ok());
        next(ReadingFocusWidget.class, single);
        assertEquals("唯一", text(single, R.id.widget_value));
        // No rotation index is stored for a one-quote card, so next leaves its quote unchanged.
        assertNull(app.getSharedPreferences("reading_cards_v1", 0).getString("quote_" + single, null));
        assertTrue(call("bindCard", Dart.args("widgetId", "" + single, "cardId", "c")).ok());
        next(ReadingFocusWidget.class, single);
        // With no quotes, the value view is hidden.
        assertNull(text(single, R.id.widget_value));
        // Unknown card, widget of no provider here, bad id.
        assertEquals("WIDGET_BIND_FAILED", call("bindCard", Dart.args("widgetId", "" + widget, "cardId", "zz")).code);
        assertEquals("WIDGET_BIND_FAILED", call("bindCard", Dart.args("widgetId", "999", "cardId", "a")).code);
        assertEquals("WIDGET_BIND_FAILED", call("bindCard", Dart.args("widgetId", widget, "cardId", "a")).code);
    }

    @Test
    public void cardImageRules() throws Exception {
        File outside = File.createTempFile("card", ".png");
        // The temp file gets valid image bytes, so only its location outside the files dir can
        // make it fail.
        file(outside.getParentFile(), outside.getName(), -1);
        File dir = new File(app.getFilesDir(), "cards");
        assertEquals("WIDGET_WRITE_FAILED", call("publishCards", Dart.args("cards", Arrays.asList(card("a", outside, "x")))).code);
        assertEquals("WIDGET_WRITE_FAILED", call("publishCards", Dart.args("cards", Arrays.asList(card("a", file(dir, "t.png", 7), "x")))).code);
        // A card id containing a space is refused even though its image is valid.
        assertEquals("WIDGET_WRITE_FAILED", call("publishCards", Dart.args("cards", Arrays.asList(card("a b", file(dir, "c.png", -1), "x")))).code);
        File copies = new File(app.getFilesDir(), "reading-cards");
        // None of the three failed publishes left a copy behind.
        assertEquals(0, copies.list().length);
        assertTrue(call("publishCards", Dart.args("cards", Arrays.asList(card("a", file(dir, "c.png", -1), "x")))).ok());
        // Six copies, one for each size and theme key.
        assertEquals(6, copies.list().length);
        assertTrue(call("publishCards", Dart.args("cards", Arrays.asList())).ok());
        // Publishing an empty list removes every card copy.
        assertEquals(0, copies.list().length);
    }

    @Test
    public void openRequests() {
        d = Dart.launch(new Intent(Intent.ACTION_MAIN).putExtra(SURFACE, "statistics"));
        // The surface from the launch intent is handed out once; the second consume returns null.
        assertEquals("statistics", call("consumeOpenRequest", null).value);
        assertNull(call("consumeOpenRequest", null).value);
        // While Dart listens, a tap is pushed; a false (here: null) answer keeps it for the next consume.
        d.controller.newIntent(new Intent().putExtra(SURFACE, "moments"));
        d.idle();
        // The last recorded call toward Dart holds the method at index 1 and the argument at index
        // 2.
        Object[] pushed = d.invocations.get(d.invocations.size() - 1);
        assertEquals("openReadingSurface", pushed[1]);
        assertEquals("moments", pushed[2]);
        assertEquals("moments", call("consumeOpenRequest", null).value);
        // With Dart answering true, the surface counts as handled and nothing is kept for the next
        // consume.
        d.answers.put(CH + " openReadingSurface", true);
        d.controller.newIntent(new Intent().putExtra(SURFACE, "excerpts"));
        d.idle();
        assertNull(call("consumeOpenRequest", null).value);
        // Unknown surfaces and configure requests of widgets not pending are ignored.
        int count = d.invocations.size();
        d.controller.newIntent(new Intent().putExtra(SURFACE, "elsewhere"));
        d.controller.newIntent(new Intent().putExtra(SURFACE, "configure:77"));
        d.idle();
        // Neither intent produced a new call toward Dart.
        assertEquals(count, d.invocations.size());
    }

    @Test
    public void latestStoredRequestWins() {
        d.controller.newIntent(new Intent().putExtra(SURFACE, "moments"));
        d.controller.newIntent(new Intent().putExtra(SURFACE, "continue"));
        d.idle();
        // Neither request is pushed here, and the later request replaces the earlier one in
        // storage.
        assertTrue(d.invocations.isEmpty());
        assertEquals("continue", call("consumeOpenRequest", null).value);
    }

    @Test
    public void configureFlow() throws Exception {
        int widget = add(ReadingQuoteWidget.class);
        ActivityController<ReadingWidgetConfigureActivity> configure = Robolectric.buildActivity(ReadingWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup();
        // The activity returns RESULT_OK and finishes at once, then starts an activity that
        // carries configure:<id> under the surface key.
        assertEquals(Activity.RESULT_OK, shadowOf(configure.get()).getResultCode());
        assertTrue(configure.get().isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("configure:" + widget, opened.getStringExtra(SURFACE));
        // Starting MainActivity with that intent is what delivers the configure request to the
        // channel.
        d.start(MainActivity.class, opened);
        assertEquals("configure:" + widget, call("consumeOpenRequest", null).value);
        assertTrue(call("completeConfiguration", Dart.args("widgetId", "" + widget, "confirmed", true)).ok());
        // Confirming removes the widget's pending entry; a second confirm still succeeds.
        assertNull(app.getSharedPreferences("reading_widget_configuration", 0).getString("" + widget, null));
        assertTrue(call("completeConfiguration", Dart.args("widgetId", "" + widget, "confirmed", true)).ok());
        // An id that is not a number fails with the configuration error.
        assertEquals("WIDGET_CONFIGURATION_FAILED", call("completeConfiguration", Dart.args("widgetId", "x")).code);
        // Without a widget id the host gets RESULT_CANCELED.
        ActivityController<ReadingWidgetConfigureActivity> none = Robolectric.buildActivity(ReadingWidgetConfigureActivity.class).setup();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none.get()).getResultCode());
        // Without an id, nothing is stored under -1 as pending.
        assertFalse(app.getSharedPreferences("reading_widget_configuration", 0).contains("-1"));
    }
}
