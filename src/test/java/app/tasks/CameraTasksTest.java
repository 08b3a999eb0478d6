package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.e0_2;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import app.bridge.ControlRunnable;
import camera.CaptureOptionsControl;
import camera.OptionsRequest;
import capture.FocusMeteringController;
import capture.FocusResultListener;
import futures.Completer;
import io.flutter.view.z_2;
import s.a0_2;
import s.k_2;
import s.w_2;
import w0.i_2;

@RunWith(RobolectricTestRunner.class)
public class CameraTasksTest {
    private static final Rect CROP = new Rect(0, 0, 4000, 3000);
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    @After
    public void shutDown() {
        scheduler.shutdownNow();
    }

    @Test
    public void switchingOnStartsAnOpenOnlyWhilePendingOrOpeningWithError() {
        for (w_2 state : new w_2[] {w_2.PENDING_OPEN, w_2.OPENING_WITH_ERROR}) {
            a0_2 camera = camera(state, false);
            new ControlRunnable(camera, true, 1).run();
            assertTrue(camera.y0);
            assertEquals(w_2.OPENING, camera.V);
        }
        a0_2 closed = camera(w_2.CLOSED, false);
        new ControlRunnable(closed, true, 1).run();
        assertTrue(closed.y0);
        assertEquals(w_2.CLOSED, closed.V);
        a0_2 off = camera(w_2.PENDING_OPEN, true);
        new ControlRunnable(off, false, 1).run();
        assertFalse(off.y0);
        assertEquals(w_2.PENDING_OPEN, off.V);
    }

    @Test
    public void activatingRunsThePostponedUpdateOnceAndCompletesTheInFlightCompleter() {
        y.b_2 control = interop(false);
        control.b = true;
        i_2 inFlight = new i_2();
        control.g = inFlight;
        new ControlRunnable(control, true, 2).run();
        assertTrue(control.a);
        assertFalse(control.b);
        assertEquals(1, control.c.sessionUpdateId);
        assertTrue(inFlight.done && inFlight.error == null);
        assertNull(control.g);
        // The same value again does nothing, even with an update postponed and a completer waiting.
        control.b = true;
        i_2 waiting = new i_2();
        control.g = waiting;
        new ControlRunnable(control, true, 2).run();
        assertEquals(1, control.c.sessionUpdateId);
        assertTrue(control.b);
        assertSame(waiting, control.g);
        assertFalse(waiting.done);
    }

    @Test
    public void deactivatingFailsThePendingCompleterOnceAndDropsIt() {
        y.b_2 control = interop(true);
        i_2 pending = new i_2();
        int[] completions = {0};
        pending.addListener(() -> completions[0]++);
        control.g = pending;
        new ControlRunnable(control, false, 2).run();
        assertFalse(control.a);
        assertNull(control.g);
        assertTrue(pending.error instanceof OperationCanceledException);
        assertEquals(1, completions[0]);
    }

    @Test
    public void observerIsAttachedOnlyToTheSourceWithTheKey() {
        LiveData front = new LiveData();
        LiveData back = new LiveData();
        ArrayList<NamedSource> sources = new ArrayList<>(Arrays.asList(new NamedSource("0", front), new NamedSource("1", back)));
        e0_2 observer = new e0_2() { };
        new DispatchTask(sources, observer, "1", 1).run();
        assertEquals(Collections.singletonList(observer), back.observers);
        assertTrue(front.observers.isEmpty());
    }

    @Test
    public void optionsReachTheHandlerAndAFailureGoesToTheCompleter() {
        List<captureconfig.CaptureOptions> applied = new ArrayList<>();
        captureconfig.CaptureOptions options = new captureconfig.CaptureOptions(ImmutableOptions.from(MutableOptions.create()));
        Completer ok = new Completer();
        new DispatchTask(new CaptureOptionsControl(applied::add), options, ok, 3).run();
        assertEquals(Collections.singletonList(options), applied);
        assertTrue(ok.done && ok.value == null && ok.error == null);
        RuntimeException failure = new IllegalStateException("session closed");
        Completer failed = new Completer();
        new DispatchTask(new extensions.ExtensionOptionsControl(o -> { throw failure; }), options, failed, 6).run();
        assertSame(failure, failed.error);
    }

    @Test
    public void exactlyOneRunnableRunsDependingOnWhetherTheControlIsActive() {
        List<String> ran = new ArrayList<>();
        CaptureOptionsControl active = new CaptureOptionsControl(o -> { });
        active.isActive = true;
        new DispatchTask(active, (Runnable) () -> ran.add("active"), (Runnable) () -> ran.add("other"), 4).run();
        assertEquals(Collections.singletonList("active"), ran);
        ran.clear();
        extensions.ExtensionOptionsControl inactive = new extensions.ExtensionOptionsControl(o -> { });
        new DispatchTask(inactive, (Runnable) () -> ran.add("active"), (Runnable) () -> ran.add("other"), 7).run();
        assertEquals(Collections.singletonList("other"), ran);
    }

    @Test
    public void registryAppliesTheEntryToTheRequest() {
        OptionsRequest request = new OptionsRequest();
        new DispatchTask(new registry.OptionsRegistry(), request, new AbstractMap.SimpleEntry<>("zoom", 2), 5).run();
        assertEquals(Collections.singletonMap("zoom", 2), request.options);
    }

    @Test
    public void focusOnAnInactiveCameraFailsAtOnce() {
        FocusMeteringController controller = controller(1, false);
        Completer earlier = new Completer();
        controller.completer = earlier;
        Completer completer = new Completer();
        new DispatchTask(controller, completer, action(0, new PointF(0.5f, 0.5f)), 11).run();
        assertTrue(completer.error instanceof OperationCanceledException);
        assertEquals("Camera is not active.", completer.error.getMessage());
        assertSame(earlier, controller.completer);
        assertTrue(controller.cameraControl.submitted.isEmpty());
    }

    @Test
    public void focusWithNoSupportedPointFailsAndLeavesTheRunningRequest() {
        FocusMeteringController controller = controller(0, true);
        Completer earlier = new Completer();
        controller.completer = earlier;
        Completer completer = new Completer();
        new DispatchTask(controller, completer, action(0, new PointF(0.5f, 0.5f)), 11).run();
        assertTrue(completer.error instanceof IllegalArgumentException);
        assertSame(earlier, controller.completer);
        assertFalse(earlier.done);
        assertTrue(controller.cameraControl.submitted.isEmpty());
        assertNull(controller.timeoutFuture);
    }

    @Test
    public void focusComputesRegionsTriggersAutoFocusAndSchedulesTimers() {
        FocusMeteringController controller = controller(1, true);
        k_2 control = controller.cameraControl;
        Completer earlier = new Completer();
        controller.completer = earlier;
        Object staleListener = new Object();
        controller.resultListener = staleListener;
        control.addCaptureResultListener(staleListener);
        Completer completer = new Completer();
        new DispatchTask(controller, completer, action(3000, new PointF(0.25f, 0.75f)), 11).run();

        assertEquals(3, controller.afRectangles.length + controller.aeRectangles.length + controller.awbRectangles.length);
        Rect af = controller.afRectangles[0].getRect();
        assertTrue(af.toString(), CROP.contains(af));
        assertEquals(1000, af.centerX(), 2);
        assertEquals(2250, af.centerY(), 2);
        assertTrue(earlier.error instanceof OperationCanceledException);
        assertSame(completer, controller.completer);
        assertFalse(completer.done);
        assertEquals(1, control.submitted.size());
        CaptureConfigBuilder trigger = (CaptureConfigBuilder) control.submitted.get(0);
        Object key = requestoptions.CameraOptions.optionFor(CaptureRequest.CONTROL_AF_TRIGGER);
        assertEquals(1, trigger.options.get(0).options.values.get(key));
        assertEquals(1, control.captureCallbacks.listeners.size());
        FocusResultListener listener = (FocusResultListener) control.captureCallbacks.listeners.iterator().next();
        assertSame(controller, listener.controller);
        assertSame(listener, controller.resultListener);
        long timeout = controller.timeoutFuture.getDelay(TimeUnit.MILLISECONDS);
        assertTrue(String.valueOf(timeout), timeout > 4000 && timeout <= 5000);
        long autoCancel = controller.autoCancelFuture.getDelay(TimeUnit.MILLISECONDS);
        assertTrue(String.valueOf(autoCancel), autoCancel > 2000 && autoCancel <= 3000);
    }

    @Test
    public void preparedSurfaceReachesTheSessionCallback() {
        List<Object> prepared = new ArrayList<>();
        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) { }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) { }

            @Override
            public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
                prepared.add(session);
                prepared.add(surface);
            }
        };
        CameraCaptureSession session = (CameraCaptureSession) Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl");
        SurfaceTexture texture = new SurfaceTexture(0);
        Surface surface = new Surface(texture);
        new DispatchTask(new sessionstate.StateCallbackForwarder(callback), session, surface, 12).run();
        assertEquals(Arrays.asList(session, surface), prepared);
        surface.release();
        texture.release();
    }

    @Test
    public void finishedRequestLeavesTheMonitorAndTheOtherStays() {
        requests.RequestMonitor monitor = new requests.RequestMonitor();
        pending.PendingRequest finished = new pending.PendingRequest();
        pending.PendingRequest other = new pending.PendingRequest();
        monitor.listeners.addAll(Arrays.asList(finished, other));
        new DispatchTask(monitor, new capture.RequestListener(), finished, 14).run();
        assertEquals(Collections.singletonList(other), monitor.listeners);
    }

    private static a0_2 camera(w_2 state, boolean open) {
        a0_2 camera = new a0_2();
        camera.V = state;
        camera.y0 = open;
        return camera;
    }

    private static y.b_2 interop(boolean active) {
        y.b_2 control = new y.b_2();
        control.a = active;
        control.c = new k_2(Runnable::run, null);
        control.d = Runnable::run;
        return control;
    }

    private FocusMeteringController controller(int maxRegions, boolean active) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(cc);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, CROP);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1});
        FocusMeteringController controller = new FocusMeteringController(new k_2(Runnable::run, cc), scheduler);
        controller.isActive = active;
        return controller;
    }

    private static z_2 action(long autoCancelMs, PointF point) {
        List<PointF> points = Collections.singletonList(point);
        return new z_2(autoCancelMs, points, points, points);
    }
}
