// Stand-in for CameraX's Camera2 camera states.
package s;

public enum w_2 {
    INITIALIZED, PENDING_OPEN, OPENING, OPENING_WITH_ERROR, OPENED, CLOSING, CLOSED, RELEASED
}
