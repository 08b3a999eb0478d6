// Stand-in for CameraX's extensions options control: whether it is active, and the handler that applies options.
package extensions;

import camera.CaptureOptionsControl;

public final class ExtensionOptionsControl {
    public boolean isActive;
    public final CaptureOptionsControl.Handler handler;

    public ExtensionOptionsControl(CaptureOptionsControl.Handler handler) {
        this.handler = handler;
    }
}
