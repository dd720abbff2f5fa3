/*
 * Creates a frame-rate controller once per activity and runs it only between onResume and onPause.
 * Each change it reports is forwarded to the FrameRatePlugin found on the current engine. The
 * app's plugins join that engine when it is configured.
 */
package org.mewx.wenku8_flutter;

import android.os.Bundle;
import app.platform.FrameRateController;
import app.platform.FrameRatePlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import widget.WidgetHelper;

/**
 * The Flutter activity that shows the reader: registers the app's plugins with its engine and runs the frame-rate
 * controller while it is in front.
 */
public class ReaderActivity extends FlutterActivity {
    /**
     * Set in onCreate, so onResume and onPause count on onCreate having run first.
     */
    public FrameRateController readerRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerRenderer = new FrameRateController(this, () -> {
            // The plugin is looked up on each change rather than kept; if the engine has none
            // registered, the change is dropped.
            FrameRatePlugin plugin = (FrameRatePlugin) getFlutterEngine().getPlugins().get(FrameRatePlugin.class);
            if (plugin != null) {
                plugin.notifyChanged();
            }
        });
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        WidgetHelper.registerPlugins(flutterEngine);
    }

    @Override
    protected void onResume() {
        super.onResume();
        readerRenderer.start();
    }

    @Override
    protected void onPause() {
        readerRenderer.stop();
        super.onPause();
    }
}
