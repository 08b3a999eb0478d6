// Stand-in for Lifecycle's LiveData: the observers that it keeps.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LiveData {
    public final List<e0_2> observers = new ArrayList<>();

    /** Registers an observer for good. */
    public void j(e0_2 observer) {
        observers.add(observer);
    }
}
