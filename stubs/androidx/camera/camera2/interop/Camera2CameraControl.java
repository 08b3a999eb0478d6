// Stand-in for CameraX's Camera2 interop control: whether it is active, a postponed update, its camera control, executor and in-flight completer.
package androidx.camera.camera2.interop;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class Camera2CameraControl {
    public boolean isActive;
    public boolean pendingUpdate;
    public Camera2CameraControlImpl cameraControl;
    public Executor executor;
    public CallbackToFutureAdapter.Completer completer;
}
