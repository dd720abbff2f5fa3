package org.mewx.wenku8_flutter;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.widget.ReadingCardSupport;

/**
 * The widgets' configure activity. The host starts it for a new (or reconfigured) widget: it marks
 * the widget pending in reading_widget_configuration, opens the app on the surface
 * "configure:<id>" (accepted only while the widget is pending), and finishes at once with
 * RESULT_OK so the widget is placed. The Dart side then binds a card and calls
 * completeConfiguration.
 */
public class ReadingWidgetConfigureActivity extends Activity {
    public static final int defaultFlags = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent();
        int widgetId = launch == null ? AppWidgetManager.INVALID_APPWIDGET_ID
                : launch.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, result);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                && getSharedPreferences("reading_widget_configuration", MODE_PRIVATE).edit()
                        .putString(String.valueOf(widgetId), "pending").commit()) {
            try {
                ReadingCardSupport.readingPendingIntent(widgetId, this, "configure:" + widgetId).send();
                setResult(RESULT_OK, result);
            } catch (PendingIntent.CanceledException e) {
                getSharedPreferences("reading_widget_configuration", MODE_PRIVATE).edit()
                        .remove(String.valueOf(widgetId)).commit();
            }
        }
        finish();
    }

    /**
     * Ends a configuration that this activity started. Returns false, changing nothing, when the
     * widget is not pending; otherwise clears the mark, redraws the widgets and returns true, so the
     * caller can send the app's task back to the home screen. confirmed changes nothing here: a
     * card is bound through bindCard, and a widget left unbound shows the reading snapshot.
     */
    public static boolean completeConfiguration(Context context, int widgetId, boolean confirmed) {
        SharedPreferences prefs = context.getSharedPreferences("reading_widget_configuration", MODE_PRIVATE);
        if (!"pending".equals(prefs.getString(String.valueOf(widgetId), null))) {
            return false;
        }
        if (!prefs.edit().remove(String.valueOf(widgetId)).commit()) {
            throw new IllegalStateException("Check failed.");
        }
        cards.AppUtils.refreshWidgets(context);
        return true;
    }
}
