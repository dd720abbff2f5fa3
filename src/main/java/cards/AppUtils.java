package cards;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.platform.ReadingCalendarWidget;
import app.platform.ReadingCardWidgetBase;
import app.platform.ReadingFocusWidget;
import app.platform.ReadingQuoteWidget;
import app.platform.ReadingStats;
import app.platform.ReadingWeekWidget;
import app.widget.ReadingCardSupport;
import widget.WidgetHelper;

/**
 * Draws the reading widgets: the snapshot that publishSnapshot stores in reading_widgets_v1, or
 * the card bound to the widget in reading_cards_v1.
 */
public final class AppUtils {
    private AppUtils() {}

    /** The providers, and for each its layout, its kind for createWidgetViews and its default size in dp. */
    static final Class[] PROVIDERS = {ReadingCalendarWidget.class, ReadingFocusWidget.class, ReadingQuoteWidget.class, ReadingWeekWidget.class};
    static final int[] LAYOUTS = {2131492940, 2131492941, 2131492944, 2131492945};
    static final String[] KINDS = {"calendar", "focus", "quote", "week"};
    static final int[][] DEFAULT_SIZES = {{300, 180}, {150, 150}, {300, 150}, {300, 180}};
    static final String[] SIZE_KEYS = {"small", "medium", "large"};

    /** Redraws every placed widget of every provider. */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (int index = 0; index < PROVIDERS.length; index++) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, PROVIDERS[index]))) {
                updateWidget(context, manager, id, LAYOUTS[index]);
            }
        }
    }

    /**
     * Draws one widget. The size class (0 small, 1 medium, 2 large) follows the widget's current
     * size in dp. A widget with a bound card shows the card's image and current quote; a tap on the
     * quote shows the next one, a tap elsewhere opens the excerpts. Otherwise the widget draws the
     * snapshot for its kind, and a tap opens the statistics (the quote widget: the latest
     * completion's moments, or continue reading when there is none).
     */
    public static void updateWidget(Context context, AppWidgetManager manager, int id, int layoutId) {
        int provider = 2;
        for (int index = 0; index < LAYOUTS.length; index++) {
            if (LAYOUTS[index] == layoutId) {
                provider = index;
            }
        }
        String kind = KINDS[provider];
        Bundle options = manager.getAppWidgetOptions(id);
        int widthDp = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int heightDp = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        if (widthDp <= 0 || heightDp <= 0) {
            AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);
            float density = context.getResources().getDisplayMetrics().density;
            if (widthDp <= 0) {
                widthDp = info != null && info.minWidth > 0 ? (int) (info.minWidth / density) : DEFAULT_SIZES[provider][0];
            }
            if (heightDp <= 0) {
                heightDp = info != null && info.minHeight > 0 ? (int) (info.minHeight / density) : DEFAULT_SIZES[provider][1];
            }
        }
        int size = widthDp < 200 ? 0 : heightDp < 250 ? 1 : 2;
        JSONObject snapshot = readSnapshot(context);
        ReadingStats stats = new ReadingStats(snapshot);
        JSONObject card = ReadingCardSupport.boundCard(context, id);
        RemoteViews views = WidgetHelper.createWidgetViews(context, stats, card != null ? "quote" : kind, size, widthDp, heightDp);
        String surface;
        if (card != null) {
            drawCard(context, views, id, size, card, PROVIDERS[provider]);
            surface = "excerpts";
        } else if (kind.equals("quote")) {
            // A picture the app rendered for this size, behind the text, unless a skin draws its own.
            JSONObject images = stats.skinId.equals("original") && snapshot != null ? snapshot.optJSONObject("desktopImages") : null;
            Bitmap picture = images == null ? null : app.util.AppUtils.loadBitmap(images.optString(SIZE_KEYS[size], null));
            if (picture != null) {
                views.setImageViewBitmap(2131296357, picture);
            }
            surface = stats.hasCompletion ? "moments" : "continue";
        } else {
            surface = "statistics";
        }
        views.setOnClickPendingIntent(2131296359, ReadingCardSupport.readingPendingIntent(id, context, surface));
        manager.updateAppWidget(id, views);
    }

    /** The stored snapshot, or null when none is stored or it cannot be read. */
    static JSONObject readSnapshot(Context context) {
        String text = context.getSharedPreferences("reading_widgets_v1", Context.MODE_PRIVATE).getString("snapshot", null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The card's image for this size (dark variant in night mode) fills the background; the
     * current quote (quote_<id>, else the first) replaces the text, its source goes below it and
     * the footer counts the quotes.
     */
    static void drawCard(Context context, RemoteViews views, int id, int size, JSONObject card, Class provider) {
        boolean dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        try {
            views.setImageViewIcon(2131296357, ReadingCardSupport.loadCardIcon(card, SIZE_KEYS[size], context, dark ? "dark" : "light"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // The stored copy is gone or unreadable: the card shows its text alone.
        }
        int text = dark ? 0xFFF6F1E6 : 0xFF272C29;
        int muted = dark ? 0xFFB9B4AA : 0xFF6A6F6B;
        views.setTextColor(2131296366, text);
        views.setTextColor(2131296365, muted);
        views.setTextColor(2131296361, muted);
        views.setTextColor(2131296362, muted);
        String title = card.optString("title");
        if (!title.trim().isEmpty()) {
            WidgetHelper.setTextOrHide(views, 2131296365, title);
        }
        JSONArray quotes = card.optJSONArray("quotes");
        int count = quotes == null ? 0 : quotes.length();
        String current = context.getSharedPreferences("reading_cards_v1", Context.MODE_PRIVATE).getString("quote_" + id, null);
        int index = 0;
        for (int position = 0; position < count; position++) {
            JSONObject quote = quotes.optJSONObject(position);
            if (quote != null && quote.optString("id").equals(current)) {
                index = position;
                break;
            }
        }
        JSONObject quote = count == 0 ? null : quotes.optJSONObject(index);
        WidgetHelper.setTextOrHide(views, 2131296366, quote == null ? null : quote.optString("text"));
        WidgetHelper.setTextOrHide(views, 2131296361, quote == null ? null : quote.optString("source"));
        WidgetHelper.setTextOrHide(views, 2131296362, count < 2 ? null : (index + 1) + " / " + count);
        views.setViewVisibility(2131296360, View.GONE);
        if (count >= 2) {
            Intent next = new Intent(context, provider)
                    .setAction(context.getPackageName() + ".WIDGET_QUOTE_NEXT")
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            views.setOnClickPendingIntent(2131296366, PendingIntent.getBroadcast(context, id, next,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
