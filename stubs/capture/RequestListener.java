// Stand-in for a CameraX request listener, named in the monitor's log.
package capture;

public final class RequestListener {
}
