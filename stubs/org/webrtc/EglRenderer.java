// Stand-in for WebRTC's EglRenderer: its frame and render listeners, removed on the render thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EglRenderer {
    public final List<FrameListener> frameListeners = new ArrayList<>();
    public final List<RenderListener> renderListeners = new ArrayList<>();

    /** Removes a frame listener and counts the latch down. */
    public static void removeFrameListenerOnRenderThread(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
        // Runs at once on the calling thread, where WebRTC's EglRenderer posts the removal to its
        // render thread.
        renderer.frameListeners.remove(listener);
        latch.countDown();
    }

    /** Removes a render listener and counts the latch down. */
    public static void removeRenderListenerOnRenderThread(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
        renderer.renderListeners.remove(listener);
        latch.countDown();
    }

    public interface FrameListener {
    }

    public interface RenderListener {
    }
}
