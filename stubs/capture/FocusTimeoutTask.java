// Stand-in for CameraX's focus timers: kind 2 ends a focus that timed out unsuccessful, kind 3 cancels it; a later request's id voids both.
package capture;

import app.tasks.OperationCanceledException;
import futures.Completer;

public final class FocusTimeoutTask implements Runnable {
    public final FocusMeteringController controller;
    public final long requestId;
    public final int kind;

    public FocusTimeoutTask(FocusMeteringController controller, long requestId, int kind) {
        this.controller = controller;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void run() {
        Completer completer = controller.completer;
        if (controller.requestCounter != requestId || completer == null) {
            return;
        }
        controller.completer = null;
        if (kind == 2) {
            completer.set(Boolean.FALSE);
        } else {
            completer.setException(new OperationCanceledException("Cancelled by cancelFocusAndMetering()"));
        }
    }
}
