// Stand-in for the Flutter engine's codec output stream: the bytes that x_2.k writes.
package d6;

import java.io.ByteArrayOutputStream;

public class w_2 extends ByteArrayOutputStream {
}
