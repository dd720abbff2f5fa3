/*
 * A widget provider that redraws each widget with its layout when it updates or its options
 * change. When widgets are deleted it clears each one's binding_<id> and quote_<id> entries in the
 * reading_cards_v1 preferences. A package-specific WIDGET_QUOTE_NEXT broadcast moves that widget's
 * stored quote to the next quote of its bound card, then refreshes all widgets. Every other
 * broadcast goes to the standard provider dispatch.
 */
package app.platform;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.widget.ReadingCardSupport;
import cards.AppUtils;

/** Shared behaviour for reading-card widgets; each subclass passes the layout it draws. */
public abstract class ReadingCardWidgetBase extends AppWidgetProvider {
    public final int layoutId;
    public ReadingCardWidgetBase(int layoutId) { this.layoutId = layoutId; }

    @Override public final void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id is redrawn on its own with this subclass's layout.
        for (int id : ids) AppUtils.updateWidget(context, manager, id, layoutId);
    }

    @Override public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        AppUtils.updateWidget(context, manager, id, layoutId);
    }

    @Override public final void onDeleted(Context context, int[] ids) {
        // Both keys are removed in one apply(), so a reused id starts with no binding and no
        // quote.
        for (int id : ids) context.getSharedPreferences("reading_cards_v1", Context.MODE_PRIVATE)
                .edit().remove("binding_" + id).remove("quote_" + id).apply();
    }

    public static final int defaultFlags = 0;
    /** Longest side, in pixels, of a cover drawn into a widget (AppUtils.loadBitmap). */
    public static final int COVER_SIZE = 256;

    @Override public final void onReceive(Context context, Intent intent) {
        try {
            String next = context.getPackageName() + ".WIDGET_QUOTE_NEXT";
            // Only the quote-next action is handled here. Passing the rest to super keeps update,
            // options and delete callbacks working.
            if (!next.equals(intent.getAction())) { super.onReceive(context, intent); return; }
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            JSONObject card = ReadingCardSupport.boundCard(context, id);
            if (card == null) return;
            JSONArray quotes = card.optJSONArray("quotes");
            // With fewer than two quotes there is nothing to step to, so the stored choice stays.
            if (quotes == null || quotes.length() < 2) return;
            SharedPreferences prefs = context.getSharedPreferences("reading_cards_v1", Context.MODE_PRIVATE);
            String current = prefs.getString("quote_" + id, null);
            ArrayList<JSONObject> list = ReadingCardSupport.jsonObjects(quotes);
            int index = -1;
            for (int position = 0; position < list.size(); position++)
                if (list.get(position).optString("id").equals(current)) { index = position; break; }
            // A missing or unknown stored id counts as position 0, so the next quote shown is the
            // second.
            if (index < 0) index = 0;
            // Wraps around the list, e.g. with 3 quotes and the current at index 2, (2 + 1) % 3 =
            // 0 picks the first.
            prefs.edit().putString("quote_" + id, quotes.getJSONObject((index + 1) % quotes.length()).getString("id")).commit();
            AppUtils.refreshWidgets(context);
        } catch (Throwable thrown) {
            // JSON and other checked failures reach the caller as thrown.
            throw rethrow(thrown);
        }
    }

    // Passes checked exceptions through unchanged, since onReceive() declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
