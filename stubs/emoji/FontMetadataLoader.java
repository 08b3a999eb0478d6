// Stand-in for EmojiCompat's font loader: loads the provider's font on its executor and reports it.
package emoji;

import android.net.Uri;

import java.util.concurrent.ThreadPoolExecutor;

import fontconfig.LoaderCallback;

public final class FontMetadataLoader {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public final Uri font;

    public FontMetadataLoader(Uri font) {
        this.font = font;
    }

    public void load(LoaderCallback callback) {
        ThreadPoolExecutor executor;
        synchronized (lock) {
            executor = this.executor;
        }
        // Needs the executor set, while EmojiCompat makes its own when none is.
        executor.execute(() -> callback.onLoaded(font));
    }
}
