// Stand-in for CameraX's Camera2 request options: capture request keys as options, and a bundle of them.
package requestoptions;

import android.hardware.camera2.CaptureRequest;

import app.tasks.ImmutableOptions;

public final class CameraOptions {
    public final int kind;
    public final ImmutableOptions options;

    public CameraOptions(int kind, ImmutableOptions options) {
        this.kind = kind;
        this.options = options;
    }

    public static String optionFor(CaptureRequest.Key<?> key) {
        return "camera2.captureRequest.option." + key.getName();
    }
}
