// Stand-in for a CameraX listener (kind 29): completes the control's in-flight completer and clears it.
package androidx.camera.camera2.interop;

public final class InFlightUpdateListener implements Runnable {
    public final int kind;
    public final Object target;

    public InFlightUpdateListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        Camera2CameraControl control = (Camera2CameraControl) target;
        if (control.completer != null) {
            control.completer.set(null);
            control.completer = null;
        }
    }
}
