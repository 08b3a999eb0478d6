// Stand-in for CameraX's Camera2 mode picker: the preferred mode when the camera lists it, else off (0).
package capture;

import android.hardware.camera2.CameraCharacteristics;

public final class CameraController {
    public static int supportedAeMode(CameraCharacteristics characteristics, int preferred) {
        // Gives off when the preferred mode is missing, while CameraX first falls back to on.
        return supportedMode(characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), preferred);
    }

    public static int supportedMode(int[] modes, int preferred) {
        if (modes != null) {
            for (int mode : modes) {
                if (mode == preferred) {
                    return preferred;
                }
            }
        }
        return 0;
    }
}
