// Stand-in for androidx.concurrent's ResolvableFuture, which tells a completer's caller of a cancellation; nothing here cancels.
package androidx.concurrent.futures;

public final class ResolvableFuture {
}
