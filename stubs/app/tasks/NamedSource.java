// Stand-in for a CameraX camera state source: an id and the observable that reports its state.
package app.tasks;

import androidx.lifecycle.LiveData;

public final class NamedSource {
    private final String id;
    private final LiveData observable;

    public NamedSource(String id, LiveData observable) {
        this.id = id;
        this.observable = observable;
    }

    public String id() {
        return id;
    }

    public LiveData observable() {
        return observable;
    }
}
