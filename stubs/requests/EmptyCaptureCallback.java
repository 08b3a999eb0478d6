// Stand-in for CameraX's capture callback that does nothing.
package requests;

public final class EmptyCaptureCallback {
}
