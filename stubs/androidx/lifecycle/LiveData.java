// Stand-in for Lifecycle's LiveData: the observers that it keeps.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LiveData {
    public final List<Observer> observers = new ArrayList<>();

    /** Registers an observer for good. */
    public void observeForever(Observer observer) {
        // Adds duplicates, while LiveData ignores an observer that is already registered.
        observers.add(observer);
    }
}
