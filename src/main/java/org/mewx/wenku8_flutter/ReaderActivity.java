package org.mewx.wenku8_flutter;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import widget.WidgetHelper;

/** The Flutter activity that shows the reader: registers the app's plugins with its engine. */
public class ReaderActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        WidgetHelper.registerPlugins(flutterEngine);
    }
}
