// Stand-in for a CameraX task (kind 1): updates the control's session and completes the completer with the update's id.
package androidx.camera.camera2.internal;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class UpdateSessionConfigTask implements Runnable {
    public final Camera2CameraControlImpl control;
    public final CallbackToFutureAdapter.Completer completer;
    public final int kind;

    public UpdateSessionConfigTask(Camera2CameraControlImpl control, CallbackToFutureAdapter.Completer completer, int kind) {
        this.control = control;
        this.completer = completer;
        this.kind = kind;
    }

    @Override
    public void run() {
        completer.set(control.updateSessionConfig());
    }
}
