// Stand-in for Lifecycle's Observer, the receiver that a LiveData keeps.
package androidx.lifecycle;

/**
 * Has no onChanged, unlike Lifecycle's Observer.
 */
public interface Observer {
}
