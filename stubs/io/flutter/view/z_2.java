// Stand-in for CameraX's FocusMeteringAction: auto-cancel after a ms (0 for none), and the AF (b), AE (c) and AWB (d) points.
package io.flutter.view;

import java.util.List;

public final class z_2 {
    public final long a;
    public final List<?> b;
    public final List<?> c;
    public final List<?> d;

    public z_2(long autoCancelMs, List<?> af, List<?> ae, List<?> awb) {
        this.a = autoCancelMs;
        this.b = af;
        this.c = ae;
        this.d = awb;
    }
}
