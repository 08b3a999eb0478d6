// Stand-in for the CameraX class whose name tags a completer while its session update is queued.
package androidx.camera.camera2.internal;

public final class UpdateSessionConfigResolver {
}
