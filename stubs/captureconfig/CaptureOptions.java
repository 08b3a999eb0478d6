// Stand-in for CameraX's capture request options, a bundle of options.
package captureconfig;

import app.tasks.ImmutableOptions;

public final class CaptureOptions {
    public final ImmutableOptions options;

    public CaptureOptions(ImmutableOptions options) {
        this.options = options;
    }
}
