package app.bridge;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

import androidx.lifecycle.g0_2;

import com.pctether.app.MainActivity;

import app.tasks.OperationCanceledException;

import i0.j_2;

import s.a0_2;
import s.g_2;
import s.k_2;
import s.w_2;

import w0.i_2;
import w0.l_2;
import w0.m_2;

/**
 * Applies one of three state changes chosen by index, using flag as the new value.
 */
public final class ControlRunnable implements Runnable {
    public final int index;
    public final boolean flag;
    public final Object target;

    public ControlRunnable(Object target, boolean v, int index) {
        this.index = index;
        this.target = target;
        this.flag = v;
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
                a0_2 this$0 = (a0_2) this.target;
                this$0.y0 = this.flag;
                // Only switching on has an effect, and only while V is PENDING_OPEN or
                // OPENING_WITH_ERROR.
                if (this$0.y0) {
                    if (this$0.V == w_2.PENDING_OPEN || this$0.V == w_2.OPENING_WITH_ERROR) {
                        this$0.J(false);
                        return;
                    }
                    return;
                }
                return;
            default:
                y.b_2 control = (y.b_2) this.target;
                boolean v = this.flag;
                // Repeated calls with the same value do nothing.
                if (control.a != v) {
                    control.a = v;
                    if (control.a) {
                        // Apply the session config update that was postponed while inactive
                        if (control.b) {
                            k_2 cameraControl = control.c;
                            i_2 completer = new i_2();
                            completer.c = new m_2();
                            l_2 future = new l_2(completer);
                            completer.b = future;
                            completer.a = s.e_2.class;
                            try {
                                // If the executor rejects the task, the future is failed with that
                                // exception, so the listener below still runs.
                                cameraControl.c.execute(new g_2(cameraControl, completer, 1));
                                completer.a = "updateSessionConfigAsync";
                            } catch (Exception e) {
                                future.b(e);
                            }
                            j_2.d(future).a(new g0_2(29, control), control.d);
                            // This is cleared whether or not the update succeeds, so the update is
                            // issued at most once per activation.
                            control.b = false;
                            return;
                        }
                        return;
                    }
                    // Going inactive fails any pending completer once and then drops it, so it is
                    // never completed twice.
                    OperationCanceledException exception = new OperationCanceledException("The camera control has became inactive.");
                    i_2 pendingCompleter = control.g;
                    if (pendingCompleter != null) {
                        pendingCompleter.b(exception);
                        control.g = null;
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
