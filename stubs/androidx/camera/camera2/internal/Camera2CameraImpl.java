// Stand-in for CameraX's Camera2 camera: its state, whether it is in active resuming mode, and the open attempt.
package androidx.camera.camera2.internal;

public class Camera2CameraImpl {
    public boolean isActiveResumingMode;
    public InternalState state = InternalState.INITIALIZED;

    /** Starts an attempt to open the camera. */
    public void tryForceOpenCameraDevice(boolean fromScheduledCameraReopen) {
        // Never opens a device, while CameraX may set pending open instead.
        state = InternalState.OPENING;
    }

    public enum InternalState {
        INITIALIZED, PENDING_OPEN, OPENING, OPENING_WITH_ERROR, OPENED, CLOSING, CLOSED, RELEASED
    }
}
