// Stand-in for CameraX's capture config builder; the config it builds is its own state.
package app.tasks;

import java.util.ArrayList;
import java.util.List;

import requestoptions.CameraOptions;

public final class CaptureConfigBuilder {
    public int templateType;
    public boolean useRepeatingSurface;
    public final List<CameraOptions> options = new ArrayList<>();
    public final List<Object> callbacks = new ArrayList<>();

    public void addOptions(CameraOptions options) {
        this.options.add(options);
    }

    public void addCallback(Object callback) {
        callbacks.add(callback);
    }

    public CaptureConfigBuilder build() {
        // Returns the builder itself, while CameraX's build makes a separate CaptureConfig.
        return this;
    }
}
