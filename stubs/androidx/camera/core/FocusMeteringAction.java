// Stand-in for CameraX's FocusMeteringAction: auto-cancel after so many ms (0 for none), and the AF, AE and AWB points.
package androidx.camera.core;

import java.util.List;

public final class FocusMeteringAction {
    public final long autoCancelDurationInMillis;
    public final List<?> meteringPointsAf;
    public final List<?> meteringPointsAe;
    public final List<?> meteringPointsAwb;

    public FocusMeteringAction(long autoCancelMs, List<?> af, List<?> ae, List<?> awb) {
        this.autoCancelDurationInMillis = autoCancelMs;
        this.meteringPointsAf = af;
        this.meteringPointsAe = ae;
        this.meteringPointsAwb = awb;
    }
}
