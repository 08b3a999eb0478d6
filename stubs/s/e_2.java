// Stand-in for the CameraX class whose name tags a completer while its session update is queued.
package s;

public final class e_2 {
}
