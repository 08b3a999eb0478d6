// Stand-in for CameraX's forwarder of capture session state to the session's callback.
package sessionstate;

import android.hardware.camera2.CameraCaptureSession;

public final class StateCallbackForwarder {
    public final CameraCaptureSession.StateCallback callback;

    public StateCallbackForwarder(CameraCaptureSession.StateCallback callback) {
        this.callback = callback;
    }
}
