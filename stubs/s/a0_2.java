// Stand-in for CameraX's Camera2 camera: its state (V), whether it may open (y0), and the open attempt (J).
package s;

public class a0_2 {
    public boolean y0;
    public w_2 V = w_2.INITIALIZED;

    /** Starts an attempt to open the camera. */
    public void J(boolean fromScheduledRetry) {
        V = w_2.OPENING;
    }
}
