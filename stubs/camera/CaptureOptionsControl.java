// Stand-in for CameraX's Camera2 capture options control: whether it is active, and the handler that applies options.
package camera;

import captureconfig.CaptureOptions;

public final class CaptureOptionsControl {
    public boolean isActive;
    public final Handler handler;

    public CaptureOptionsControl(Handler handler) {
        this.handler = handler;
    }

    public interface Handler {
        void update(CaptureOptions options);
    }
}
