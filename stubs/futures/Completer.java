// Stand-in for CameraX's future completer: completes once, with a value or a failure, then runs its listeners.
package futures;

import java.util.ArrayList;
import java.util.List;

public class Completer {
    public boolean done;
    public Object value;
    public Throwable error;
    private final List<Runnable> listeners = new ArrayList<>();

    public boolean set(Object value) {
        return complete(value, null);
    }

    public boolean setException(Throwable error) {
        return complete(null, error);
    }

    private boolean complete(Object value, Throwable error) {
        if (done) {
            return false;
        }
        done = true;
        this.value = value;
        this.error = error;
        // Listeners run inline on the completing thread, unlike real futures, which use each
        // listener's executor.
        for (Runnable listener : listeners) {
            listener.run();
        }
        return true;
    }

    public void addListener(Runnable listener) {
        if (done) {
            listener.run();
        } else {
            listeners.add(listener);
        }
    }
}
