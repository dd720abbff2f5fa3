// Stand-in for Flutter's view class io.flutter.embedding.android.FlutterSurfaceView: the SurfaceView that a FlutterView
// renders into. No renderer runs here; the view only holds its surface.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
