// Stand-in for CameraX's Camera2 interop control: active (a), update postponed (b), camera control (c), executor (d), in-flight completer (g).
package y;

import java.util.concurrent.Executor;

import s.k_2;
import w0.i_2;

public final class b_2 {
    public boolean a;
    public boolean b;
    public k_2 c;
    public Executor d;
    public i_2 g;
}
