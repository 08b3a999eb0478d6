// Stand-in for CameraX's CallbackToFutureAdapter future: the result side of its completer.
package w0;

public final class l_2 {
    public final i_2 a;

    public l_2(i_2 completer) {
        this.a = completer;
    }

    /** Fails the future. */
    public boolean b(Throwable error) {
        return a.setException(error);
    }
}
