// Stand-in for CameraX's read-only option bundle.
package app.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImmutableOptions {
    public final Map<Object, Object> values;

    private ImmutableOptions(Map<Object, Object> values) {
        this.values = values;
    }

    public static ImmutableOptions from(MutableOptions options) {
        return new ImmutableOptions(Collections.unmodifiableMap(new HashMap<>(options.values)));
    }
}
