// Stand-in for CameraX's resolvable future that tells a completer's caller of a cancellation; nothing here cancels.
package w0;

public final class m_2 {
}
