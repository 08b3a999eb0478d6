// Stand-in for CameraX's option registry, which copies option entries onto a request.
package registry;

import java.util.Map;

import camera.OptionsRequest;

public final class OptionsRegistry {
    public void applyEntry(OptionsRequest request, Map.Entry<?, ?> entry) {
        request.options.put(entry.getKey(), entry.getValue());
    }
}
