// Stand-in for Flutter's view class io.flutter.embedding.android.FlutterTextureView: the TextureView that a FlutterView
// renders into in texture mode. No renderer runs here.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
    public FlutterTextureView(Context context) {
        super(context);
    }
}
