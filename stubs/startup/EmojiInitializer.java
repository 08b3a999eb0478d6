// Stand-in for EmojiCompat's startup initializer: the context it loads the emoji font for.
package startup;

import android.content.Context;

public final class EmojiInitializer {
    public final Context context;

    public EmojiInitializer(Context context) {
        this.context = context;
    }
}
