// Stand-in for CameraX's focus result listener: the request it waits for, from the session update with the given id on.
package capture;

public final class FocusResultListener {
    public final FocusMeteringController controller;
    public final boolean autoFocusMode;
    public final long sessionUpdateId;

    public FocusResultListener(FocusMeteringController controller, boolean autoFocusMode, long sessionUpdateId) {
        this.controller = controller;
        this.autoFocusMode = autoFocusMode;
        this.sessionUpdateId = sessionUpdateId;
    }
}
