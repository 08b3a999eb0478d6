// Stand-in for a CameraX request in flight.
package pending;

public final class PendingRequest {
}
