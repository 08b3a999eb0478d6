// Stand-in for EmojiCompat's default config: the loader of the emoji font that the system's font provider serves.
package fontconfig;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import emoji.FontMetadataLoader;

public final class FontConfigFactory {
    public static final String ACTION = "androidx.content.action.LOAD_EMOJI_FONT";

    public final FontMetadataLoader metadataLoader;

    private FontConfigFactory(FontMetadataLoader metadataLoader) {
        this.metadataLoader = metadataLoader;
    }

    /** The config for the first provider that the system lists for the action, or null when there is none. */
    public static FontConfigFactory create(Context context) {
        List<ResolveInfo> providers = context.getPackageManager().queryIntentContentProviders(new Intent(ACTION), 0);
        for (ResolveInfo info : providers) {
            // Any provider counts here, while EmojiCompat takes only one installed as a system
            // app.
            if (info.providerInfo != null) {
                Uri font = Uri.parse("content://" + info.providerInfo.authority + "/emojicompat-emoji-font");
                return new FontConfigFactory(new FontMetadataLoader(font));
            }
        }
        return null;
    }
}
