// Stand-in for Flutter's view class io.flutter.embedding.android.FlutterImageView: the view that shows Flutter's frames
// as images (overlays over platform views). No renderer runs here.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

public class FlutterImageView extends View {
    public FlutterImageView(Context context) {
        super(context);
    }
}
