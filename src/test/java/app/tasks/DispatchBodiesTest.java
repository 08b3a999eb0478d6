/*
 * Checks the remaining DispatchTask bodies: result delivery, renderer listener removal, frame
 * writing, emoji font loading and the end of a view transition. Each test builds a DispatchTask
 * from its targets and the trailing number that selects the body under test, calls run() on the
 * test thread and inspects what changed. Recorder logs every callback with the thread it ran on,
 * and executor() names its single thread "emoji-loader", so the tests can tell which callbacks
 * came from the pool.
 */
package app.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

import fontconfig.FontConfigFactory;
import fontconfig.LoaderCallback;
import startup.EmojiInitializer;
import transitions.AnimationInfo;
import transitions.TransitionController;

@RunWith(RobolectricTestRunner.class)
public class DispatchBodiesTest {
    /** Every call a callback gets, as its name, its argument and the thread it ran on. */
    private static final class Recorder implements ResultRequest.Callback, LoaderCallback {
        /**
         * Synchronized, because the emoji loader calls back from the executor's thread while the
         * test thread reads the list.
         */
        final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

        private void record(String name, Object value) {
            calls.add(Arrays.asList(name, value, Thread.currentThread().getName()));
        }

        @Override public void onSuccess(List<?> result) { record("onSuccess", result); }
        @Override public void onError(Throwable error) { record("onError", error); }
        @Override public void onLoaded(Object font) { record("onLoaded", font); }
        @Override public void onFailed(Throwable throwable) { record("onFailed", throwable); }
    }

    private static ThreadPoolExecutor executor() {
        // A single thread named "emoji-loader". Threads made this way are not daemon threads, so
        // each test shuts the executor down through the body it runs.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                runnable -> new Thread(runnable, "emoji-loader"));
    }

    @Test
    public void resultRequestGetsTheErrorOrElseTheResultEvenWhenNull() {
        String main = Thread.currentThread().getName();
        IllegalStateException error = new IllegalStateException("boom");
        List<String> result = List.of("a", "b");
        Recorder recorder = new Recorder();
        ResultRequest request = new ResultRequest(recorder);
        // An error wins over a result. With no error the result is delivered even when it is null.
        // All three calls happen on the test thread, which the recorded thread name shows.
        new DispatchTask(error, request, result, 0).run();
        new DispatchTask(null, request, result, 0).run();
        new DispatchTask(null, request, null, 0).run();
        assertEquals(List.of(Arrays.asList("onError", error, main), Arrays.asList("onSuccess", result, main),
                Arrays.asList("onSuccess", null, main)), recorder.calls);
    }

    @Test
    public void listenersAreRemovedFromTheRendererAndTheLatchCountedDown() {
        EglRenderer renderer = new EglRenderer();
        EglRenderer.FrameListener frameGone = new EglRenderer.FrameListener() { };
        EglRenderer.FrameListener frameKept = new EglRenderer.FrameListener() { };
        EglRenderer.RenderListener renderGone = new EglRenderer.RenderListener() { };
        EglRenderer.RenderListener renderKept = new EglRenderer.RenderListener() { };
        // Each list also holds a listener that must stay, so the test shows only the named one is
        // removed.
        renderer.frameListeners.addAll(List.of(frameGone, frameKept));
        renderer.renderListeners.addAll(List.of(renderKept, renderGone));
        // A count of 2 is lowered once per run: 2 to 1 after the frame listener, then 1 to 0 after
        // the render listener.
        CountDownLatch latch = new CountDownLatch(2);
        // Selector 8 removes a frame listener and leaves the render listeners alone; selector 9
        // does the reverse.
        new DispatchTask(renderer, latch, frameGone, 8).run();
        assertEquals(List.of(frameKept), renderer.frameListeners);
        assertEquals(List.of(renderKept, renderGone), renderer.renderListeners);
        assertEquals(1, latch.getCount());
        new DispatchTask(renderer, latch, renderGone, 9).run();
        assertEquals(List.of(renderKept), renderer.renderListeners);
        assertEquals(List.of(frameKept), renderer.frameListeners);
        assertEquals(0, latch.getCount());
    }

    @Test
    public void videoFileRendererWritesTheFramePlanesAndReleasesBufferAndFrame() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Y plane of 4 bytes and U and V planes of one byte each.
        VideoFrame.I420Buffer buffer = new VideoFrame.I420Buffer(new byte[]{1, 2, 3, 4}, new byte[]{5}, new byte[]{6});
        VideoFrame frame = new VideoFrame();
        new DispatchTask(new VideoFileRenderer(output), buffer, frame, 10).run();
        // The expected output is the "FRAME\n" header followed by the Y, U and V planes in that
        // order: 6 + 4 + 1 + 1 = 12 bytes.
        assertArrayEquals(new byte[]{'F', 'R', 'A', 'M', 'E', '\n', 1, 2, 3, 4, 5, 6}, output.toByteArray());
        assertTrue(buffer.released);
        assertTrue(frame.released);
    }

    @Test
    public void emojiLoadFailsAndShutsTheExecutorDownWithoutAFontProvider() {
        Recorder recorder = new Recorder();
        ThreadPoolExecutor executor = executor();
        // No font provider is registered, so the failure is already recorded when run() returns
        // and the executor is shut down without ever loading.
        new DispatchTask(new EmojiInitializer(RuntimeEnvironment.getApplication()), recorder, executor, 13).run();
        assertEquals(1, recorder.calls.size());
        assertEquals("onFailed", recorder.calls.get(0).get(0));
        Throwable failure = (Throwable) recorder.calls.get(0).get(1);
        // Comparing exact classes rules out subclasses such as IllegalStateException.
        assertEquals(RuntimeException.class, failure.getClass());
        assertEquals("EmojiCompat font provider not available on this device.", failure.getMessage());
        assertTrue(executor.isShutdown());
    }

    @Test
    public void emojiFontLoadsOnTheExecutorWhichIsThenShutDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context.getPackageName(), "fonts.EmojiFontProvider");
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = component.getPackageName();
        provider.name = component.getClassName();
        provider.authority = "fonts.emoji";
        // Registers a provider with authority "fonts.emoji" that answers FontConfigFactory.ACTION,
        // which the loader looks up to find the font.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(component, new IntentFilter(FontConfigFactory.ACTION));
        Recorder recorder = new Recorder();
        ThreadPoolExecutor executor = executor();
        new DispatchTask(new EmojiInitializer(context), recorder, executor, 13).run();
        // The loader runs on the executor and shuts it down afterwards, so waiting for termination
        // also waits for the callback. The 5 s limit makes a hang fail instead of blocking.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The font arrives as a content URI under the registered authority, and the call runs on
        // the "emoji-loader" thread, not the test thread.
        assertEquals(List.of(Arrays.asList("onLoaded", Uri.parse("content://fonts.emoji/emojicompat-emoji-font"),
                "emoji-loader")), recorder.calls);
    }

    @Test
    public void viewTransitionEndsAndTheControllerIsToldTheAnimationIsComplete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout group = new FrameLayout(context);
        View child = new View(context);
        group.addView(child);
        group.startViewTransition(child);
        // Reads ViewGroup's private list of transitioning views by reflection, to prove that
        // startViewTransition registered the child before the body runs.
        Field field = ViewGroup.class.getDeclaredField("mTransitioningViews");
        field.setAccessible(true);
        assertTrue(((List<?>) field.get(group)).contains(child));
        TransitionController controller = new TransitionController();
        AnimationInfo info = new AnimationInfo(new AnimationInfo.Operation(controller));
        new DispatchTask(group, child, info, 15).run();
        // After the run the child has left the list, so the transition was ended, and the
        // controller lists exactly this AnimationInfo as complete.
        assertFalse(((List<?>) field.get(group)).contains(child));
        assertEquals(List.of(info), controller.completed);
    }
}
