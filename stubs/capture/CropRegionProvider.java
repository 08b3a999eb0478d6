// Stand-in for CameraX's zoom implementation: the sensor region that the current zoom shows.
package capture;

import android.graphics.Rect;

public interface CropRegionProvider {
    Rect cropRegion();
}
