// Stand-in for Flutter's Android embedding (io.flutter.embedding.android.FlutterView): the view that shows Flutter's
// frames. No renderer runs here: it holds the render surface view, and nothing is drawn into it.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context, FlutterSurfaceView flutterSurfaceView) {
        super(context);
        addView(flutterSurfaceView);
    }
}
