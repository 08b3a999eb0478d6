// Stand-in for CameraX's mutable option bundle; a value set again replaces the earlier one.
package app.tasks;

import java.util.HashMap;
import java.util.Map;

public final class MutableOptions {
    public final Map<Object, Object> values = new HashMap<>();

    public static MutableOptions create() {
        return new MutableOptions();
    }

    public void insert(Object option, Object value) {
        values.put(option, value);
    }

    public void insertWithPriority(Object option, OptionPriority priority, Object value) {
        // Ignores priority, while CameraX keeps it and can reject a conflicting value.
        values.put(option, value);
    }
}
