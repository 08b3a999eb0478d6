// Stand-in for EmojiCompat's callback that forwards the load's outcome, then shuts the loader's executor down.
package emoji;

import java.util.concurrent.ThreadPoolExecutor;

import fontconfig.LoaderCallback;

public final class ForwardingLoaderCallback implements LoaderCallback {
    public final LoaderCallback callback;
    public final ThreadPoolExecutor executor;

    public ForwardingLoaderCallback(LoaderCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(Object font) {
        try {
            callback.onLoaded(font);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            callback.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
