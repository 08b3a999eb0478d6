/*
 * Runs one of three boolean toggles chosen by index, with target holding the object to act on and
 * flag the new setting. Index 0 adds or clears FLAG_SECURE on a MainActivity window, 1 sets active
 * resuming mode on a Camera2CameraImpl, and any other index sets whether a Camera2CameraControl is
 * active. The caller must pair index with a target of the matching class, or the cast in run
 * throws ClassCastException. Each case does its work and returns, so no case falls through into
 * the next.
 */
package app.bridge;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.camera.camera2.internal.Camera2CameraImpl.InternalState;
import androidx.camera.camera2.internal.UpdateSessionConfigResolver;
import androidx.camera.camera2.internal.UpdateSessionConfigTask;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.InFlightUpdateListener;
import androidx.camera.core.impl.utils.futures.FutureChain;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.concurrent.futures.ResolvableFuture;

import com.pctether.app.MainActivity;

import app.tasks.OperationCanceledException;

public final class ControlRunnable implements Runnable {
    public final int index;
    public final boolean flag;
    public final Object target;

    public ControlRunnable(Object target, boolean flag, int index) {
        this.index = index;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                boolean enabled = this.flag;
                // FLAG_SECURE blocks screenshots and screen recording of the window
                if (enabled) {
                    activity.getWindow().addFlags(FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(FLAG_SECURE);
                }
                return;
            case 1:
                Camera2CameraImpl camera = (Camera2CameraImpl) this.target;
                camera.isActiveResumingMode = this.flag;
                // Only switching on has an effect, and only while the state is PENDING_OPEN or
                // OPENING_WITH_ERROR.
                if (camera.isActiveResumingMode) {
                    if (camera.state == InternalState.PENDING_OPEN || camera.state == InternalState.OPENING_WITH_ERROR) {
                        camera.tryForceOpenCameraDevice(false);
                        return;
                    }
                    return;
                }
                return;
            default:
                Camera2CameraControl control = (Camera2CameraControl) this.target;
                boolean active = this.flag;
                // Nothing happens when the active state already equals flag, so repeating the same
                // setting has no effect.
                if (control.isActive != active) {
                    control.isActive = active;
                    if (control.isActive) {
                        // Apply the session config update that was postponed while inactive
                        if (control.pendingUpdate) {
                            Camera2CameraControlImpl cameraControl = control.cameraControl;
                            // Completer and SafeFuture are linked both ways, so the task can
                            // settle the future through the completer it is given.
                            CallbackToFutureAdapter.Completer completer = new CallbackToFutureAdapter.Completer();
                            completer.cancellationFuture = new ResolvableFuture();
                            CallbackToFutureAdapter.SafeFuture future = new CallbackToFutureAdapter.SafeFuture(completer);
                            completer.future = future;
                            completer.tag = UpdateSessionConfigResolver.class;
                            try {
                                cameraControl.executor.execute(new UpdateSessionConfigTask(cameraControl, completer, 1));
                                completer.tag = "updateSessionConfigAsync";
                            } catch (Exception e) {
                                // If the executor rejects the task, the future fails with that
                                // exception, and the listener added below still sees that failure.
                                future.setException(e);
                            }
                            FutureChain.from(future).addListener(new InFlightUpdateListener(29, control), control.executor);
                            // The pending mark is cleared once the update has been handed to the
                            // executor, whether or not that hand-off succeeded.
                            control.pendingUpdate = false;
                            return;
                        }
                        return;
                    }
                    // Becoming inactive fails any outstanding completer with this exception, so
                    // whoever waits on it is not left hanging.
                    OperationCanceledException exception = new OperationCanceledException("The camera control has became inactive.");
                    CallbackToFutureAdapter.Completer pendingCompleter = control.completer;
                    if (pendingCompleter != null) {
                        pendingCompleter.setException(exception);
                        // Clearing the field keeps the same completer from being failed a second
                        // time on a later deactivation.
                        control.completer = null;
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
