/*
 * Its single method, load, computes one untyped result that whoever runs it casts.
 */
package loaders;

/**
 * A job that computes a value off the UI thread; DispatchTask kind 2 runs it and hands the value on.
 */
public interface ValueLoader {
    Object load();
}
