// Stand-in for CameraX's Camera2 camera control: its executor, characteristics, zoom, result listeners and submitted requests.
package androidx.camera.camera2.internal;

import android.hardware.camera2.CameraCharacteristics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import capture.CameraController;
import capture.CropRegionProvider;

public class Camera2CameraControlImpl {
    public final Executor executor;
    public final CameraCharacteristics characteristics;
    public final Zoom zoomControl = new Zoom();
    public final Callbacks captureCallbacks = new Callbacks();
    public final List<Object> submitted = new ArrayList<>();
    public long sessionUpdateId;

    public Camera2CameraControlImpl(Executor executor, CameraCharacteristics characteristics) {
        this.executor = executor;
        this.characteristics = characteristics;
        // Unzoomed, the crop region is the whole active sensor area.
        zoomControl.impl = (CropRegionProvider) () -> characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    /** Applies the session's current options and returns the id of that update. */
    public synchronized long updateSessionConfig() {
        return ++sessionUpdateId;
    }

    public void submitCaptureRequests(List<?> requests) {
        submitted.addAll(requests);
    }

    /** The preferred AF mode when the camera has it, else off. */
    public int supportedAfMode(int preferred) {
        // Goes straight to off when the preferred mode is missing, while CameraX first falls back
        // to continuous picture and then to auto focus.
        return CameraController.supportedMode(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), preferred);
    }

    public void addCaptureResultListener(Object listener) {
        captureCallbacks.listeners.add(listener);
    }

    public static final class Zoom {
        public Object impl;
    }

    public static final class Callbacks {
        public final HashSet<Object> listeners = new HashSet<>();
    }
}
