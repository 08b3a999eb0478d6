// Stand-in for CameraX's FutureChain: runs a listener on an executor once the future is done.
package i0;

import java.util.concurrent.Executor;

import w0.l_2;

public final class j_2 {
    private final l_2 future;

    private j_2(l_2 future) {
        this.future = future;
    }

    public static j_2 d(l_2 future) {
        return new j_2(future);
    }

    public void a(Runnable listener, Executor executor) {
        future.a.addListener(() -> executor.execute(listener));
    }
}
