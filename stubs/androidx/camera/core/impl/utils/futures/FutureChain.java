// Stand-in for CameraX's FutureChain: runs a listener on an executor once the future is done.
package androidx.camera.core.impl.utils.futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class FutureChain {
    private final CallbackToFutureAdapter.SafeFuture future;

    private FutureChain(CallbackToFutureAdapter.SafeFuture future) {
        this.future = future;
    }

    public static FutureChain from(CallbackToFutureAdapter.SafeFuture future) {
        return new FutureChain(future);
    }

    public void addListener(Runnable listener, Executor executor) {
        future.completer.addListener(() -> executor.execute(listener));
    }
}
