// Stand-in for a CameraX request builder: the options set on it.
package camera;

import java.util.HashMap;
import java.util.Map;

public final class OptionsRequest {
    public final Map<Object, Object> options = new HashMap<>();
}
