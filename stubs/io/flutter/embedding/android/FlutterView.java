// Stand-in for the Flutter embedding's FlutterView: the view that the engine draws the Dart UI into.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
