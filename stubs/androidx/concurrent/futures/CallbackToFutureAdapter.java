// Stand-in for androidx.concurrent's CallbackToFutureAdapter, as CameraX uses it: a completer with its tag, its future and cancellation future.
package androidx.concurrent.futures;

public final class CallbackToFutureAdapter {
    public static final class Completer extends futures.Completer {
        public Object tag;
        public SafeFuture future;
        public ResolvableFuture cancellationFuture;
    }

    /** The result side of a completer. */
    public static final class SafeFuture {
        public final Completer completer;

        public SafeFuture(Completer completer) {
            this.completer = completer;
        }

        /** Fails the future. */
        public boolean setException(Throwable error) {
            return completer.setException(error);
        }
    }
}
