// Stand-in for WebRTC's VideoFileRenderer: writes frames to its output as Y4M frames.
package org.webrtc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class VideoFileRenderer {
    public final OutputStream output;

    public VideoFileRenderer(OutputStream output) {
        // No Y4M stream header is written, whereas WebRTC's VideoFileRenderer writes one when
        // constructed.
        this.output = output;
    }

    /** Writes the buffer's Y, U and V planes as one frame, then releases the buffer and the frame. */
    public static void writeFrameToFile(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
        try {
            renderer.output.write("FRAME\n".getBytes(StandardCharsets.US_ASCII));
            renderer.output.write(buffer.y);
            renderer.output.write(buffer.u);
            renderer.output.write(buffer.v);
        } catch (IOException e) {
            throw new RuntimeException("Error writing video to disk", e);
        } finally {
            buffer.release();
            frame.release();
        }
    }
}
