// Stand-in for a CameraX listener (kind 29): completes the control's in-flight completer and clears it.
package androidx.lifecycle;

import y.b_2;

public final class g0_2 implements Runnable {
    public final int a;
    public final Object b;

    public g0_2(int kind, Object target) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public void run() {
        b_2 control = (b_2) b;
        if (control.g != null) {
            control.g.set(null);
            control.g = null;
        }
    }
}
