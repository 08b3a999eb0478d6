// Stand-in for CameraX's CallbackToFutureAdapter.Completer: a tag (a), its future (b) and cancellation future (c).
package w0;

import futures.Completer;

public final class i_2 extends Completer {
    public Object a;
    public l_2 b;
    public m_2 c;

    /** Fails the completer. */
    public boolean b(Throwable error) {
        return setException(error);
    }
}
