// Stand-in for EmojiCompat's metadata loader callback: told the loaded font or the failure.
package fontconfig;

public interface LoaderCallback {
    void onLoaded(Object font);

    void onFailed(Throwable throwable);
}
