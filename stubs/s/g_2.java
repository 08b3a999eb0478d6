// Stand-in for a CameraX task (kind 1): updates the control's session and completes the completer with the update's id.
package s;

import w0.i_2;

public final class g_2 implements Runnable {
    public final k_2 a;
    public final i_2 b;
    public final int c;

    public g_2(k_2 control, i_2 completer, int kind) {
        this.a = control;
        this.b = completer;
        this.c = kind;
    }

    @Override
    public void run() {
        b.set(a.updateSessionConfig());
    }
}
