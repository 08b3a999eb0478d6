// Stand-in for WebRTC's VideoFrame, with an I420 buffer of three planes whose strides are their widths.
package org.webrtc;

public class VideoFrame {
    public boolean released;

    public void release() {
        // Only sets a flag; WebRTC's frames count references and free their buffer at zero.
        released = true;
    }

    public static class I420Buffer {
        public final byte[] y;
        public final byte[] u;
        public final byte[] v;
        public boolean released;

        public I420Buffer(byte[] y, byte[] u, byte[] v) {
            this.y = y;
            this.u = u;
            this.v = v;
        }

        public void release() {
            released = true;
        }
    }
}
