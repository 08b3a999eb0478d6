// Stand-in for CameraX's OperationCanceledException: an operation given up before it completed.
package app.tasks;

public final class OperationCanceledException extends Exception {
    public OperationCanceledException(String message) {
        super(message);
    }
}
