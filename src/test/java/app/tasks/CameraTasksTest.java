/*
 * Drives the bodies of ControlRunnable and DispatchTask against camera objects and checks the
 * state each body leaves behind. Each task is built from its targets and a trailing number that
 * selects the body under test. Its run() is called on the test thread, and the helpers give every
 * executor Runnable::run, so all effects are visible as soon as run() returns. Only the focus
 * tests use the real scheduler, whose timers are measured through the futures stored on the
 * controller.
 */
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

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.camera.camera2.internal.Camera2CameraImpl.InternalState;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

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

@RunWith(RobolectricTestRunner.class)
public class CameraTasksTest {
    /**
     * The sensor's active array, 4000 by 3000. The focus test maps normalized points onto it and
     * expects every region to stay inside it.
     */
    private static final Rect CROP = new Rect(0, 0, 4000, 3000);
    /**
     * A single thread is enough because the focus body only schedules timers on it and nothing has
     * to fire during a test.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

    @After
    public void shutDown() {
        // shutdownNow drops the timeouts that the focus test scheduled, so they never fire after
        // the test has ended.
        scheduler.shutdownNow();
    }

    @Test
    public void switchingOnStartsAnOpenOnlyWhilePendingOrOpeningWithError() {
        // Both states must move to OPENING when switched on; any other state keeps its value, as
        // CLOSED shows below.
        for (InternalState state : new InternalState[] {InternalState.PENDING_OPEN, InternalState.OPENING_WITH_ERROR}) {
            Camera2CameraImpl camera = camera(state, false);
            new ControlRunnable(camera, true, 1).run();
            assertTrue(camera.isActiveResumingMode);
            assertEquals(InternalState.OPENING, camera.state);
        }
        // From CLOSED the flag is still set, but no open starts.
        Camera2CameraImpl closed = camera(InternalState.CLOSED, false);
        new ControlRunnable(closed, true, 1).run();
        assertTrue(closed.isActiveResumingMode);
        assertEquals(InternalState.CLOSED, closed.state);
        // Switching off clears the flag and leaves PENDING_OPEN as it is, so only switching on
        // changes the state.
        Camera2CameraImpl off = camera(InternalState.PENDING_OPEN, true);
        new ControlRunnable(off, false, 1).run();
        assertFalse(off.isActiveResumingMode);
        assertEquals(InternalState.PENDING_OPEN, off.state);
    }

    @Test
    public void activatingRunsThePostponedUpdateOnceAndCompletesTheInFlightCompleter() {
        Camera2CameraControl control = interop(false);
        // An update was postponed while inactive and a completer is in flight, so activation must
        // run the update exactly once and complete the completer.
        control.pendingUpdate = true;
        CallbackToFutureAdapter.Completer inFlight = new CallbackToFutureAdapter.Completer();
        control.completer = inFlight;
        new ControlRunnable(control, true, 2).run();
        assertTrue(control.isActive);
        assertFalse(control.pendingUpdate);
        // sessionUpdateId counts session updates. It goes from 0 to 1, so the postponed update ran
        // once.
        assertEquals(1, control.cameraControl.sessionUpdateId);
        assertTrue(inFlight.done && inFlight.error == null);
        assertNull(control.completer);
        // The same value again does nothing, even with an update postponed and a completer waiting.
        control.pendingUpdate = true;
        CallbackToFutureAdapter.Completer waiting = new CallbackToFutureAdapter.Completer();
        control.completer = waiting;
        new ControlRunnable(control, true, 2).run();
        assertEquals(1, control.cameraControl.sessionUpdateId);
        assertTrue(control.pendingUpdate);
        assertSame(waiting, control.completer);
        assertFalse(waiting.done);
    }

    @Test
    public void deactivatingFailsThePendingCompleterOnceAndDropsIt() {
        Camera2CameraControl control = interop(true);
        CallbackToFutureAdapter.Completer pending = new CallbackToFutureAdapter.Completer();
        // Counts listener calls, so the check below proves the completer was completed exactly
        // once and not failed twice.
        int[] completions = {0};
        pending.addListener(() -> completions[0]++);
        control.completer = pending;
        new ControlRunnable(control, false, 2).run();
        assertFalse(control.isActive);
        assertNull(control.completer);
        // The failure is an OperationCanceledException, and the field is cleared, so a later
        // deactivation cannot fail the same completer again.
        assertTrue(pending.error instanceof OperationCanceledException);
        assertEquals(1, completions[0]);
    }

    @Test
    public void observerIsAttachedOnlyToTheSourceWithTheKey() {
        LiveData front = new LiveData();
        LiveData back = new LiveData();
        // Two sources keyed "0" and "1". Only the one whose key equals the task's key may get the
        // observer.
        ArrayList<NamedSource> sources = new ArrayList<>(Arrays.asList(new NamedSource("0", front), new NamedSource("1", back)));
        Observer observer = new Observer() { };
        new DispatchTask(sources, observer, "1", 1).run();
        assertEquals(Collections.singletonList(observer), back.observers);
        assertTrue(front.observers.isEmpty());
    }

    @Test
    public void optionsReachTheHandlerAndAFailureGoesToTheCompleter() {
        List<captureconfig.CaptureOptions> applied = new ArrayList<>();
        // One options object built from empty mutable options is enough, because the checks
        // compare identity and never read its content.
        captureconfig.CaptureOptions options = new captureconfig.CaptureOptions(ImmutableOptions.from(MutableOptions.create()));
        Completer ok = new Completer();
        // With CaptureOptionsControl the handler gets the very options object, and the completer
        // ends with a null value and no error.
        new DispatchTask(new CaptureOptionsControl(applied::add), options, ok, 3).run();
        assertEquals(Collections.singletonList(options), applied);
        assertTrue(ok.done && ok.value == null && ok.error == null);
        RuntimeException failure = new IllegalStateException("session closed");
        Completer failed = new Completer();
        // With ExtensionOptionsControl, a handler that throws must end up in the completer as the
        // same exception instance, and it must not escape run().
        new DispatchTask(new extensions.ExtensionOptionsControl(o -> { throw failure; }), options, failed, 6).run();
        assertSame(failure, failed.error);
    }

    @Test
    public void exactlyOneRunnableRunsDependingOnWhetherTheControlIsActive() {
        List<String> ran = new ArrayList<>();
        // Of the two runnables, the active control runs only the first and the inactive one runs
        // only the second, each exactly once.
        CaptureOptionsControl active = new CaptureOptionsControl(o -> { });
        active.isActive = true;
        new DispatchTask(active, (Runnable) () -> ran.add("active"), (Runnable) () -> ran.add("other"), 4).run();
        assertEquals(Collections.singletonList("active"), ran);
        ran.clear();
        extensions.ExtensionOptionsControl inactive = new extensions.ExtensionOptionsControl(o -> { });
        // The inactive case uses a different control class and selector, so each body is checked
        // on its own.
        new DispatchTask(inactive, (Runnable) () -> ran.add("active"), (Runnable) () -> ran.add("other"), 7).run();
        assertEquals(Collections.singletonList("other"), ran);
    }

    @Test
    public void registryAppliesTheEntryToTheRequest() {
        OptionsRequest request = new OptionsRequest();
        // The entry ("zoom", 2) must land in the request's options as a single mapping.
        new DispatchTask(new registry.OptionsRegistry(), request, new AbstractMap.SimpleEntry<>("zoom", 2), 5).run();
        assertEquals(Collections.singletonMap("zoom", 2), request.options);
    }

    @Test
    public void focusOnAnInactiveCameraFailsAtOnce() {
        FocusMeteringController controller = controller(1, false);
        Completer earlier = new Completer();
        controller.completer = earlier;
        Completer completer = new Completer();
        // On an inactive controller the body fails only the new completer, with the message
        // "Camera is not active.". The earlier completer stays in place and no request is
        // submitted.
        new DispatchTask(controller, completer, action(0, new PointF(0.5f, 0.5f)), 11).run();
        assertTrue(completer.error instanceof OperationCanceledException);
        assertEquals("Camera is not active.", completer.error.getMessage());
        assertSame(earlier, controller.completer);
        assertTrue(controller.cameraControl.submitted.isEmpty());
    }

    @Test
    public void focusWithNoSupportedPointFailsAndLeavesTheRunningRequest() {
        // A maximum of 0 regions means none of the points can be used.
        FocusMeteringController controller = controller(0, true);
        Completer earlier = new Completer();
        controller.completer = earlier;
        Completer completer = new Completer();
        // With no usable region the new completer fails with IllegalArgumentException before
        // anything changes. The earlier completer keeps running, nothing is submitted and no
        // timeout is scheduled.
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
        Camera2CameraControlImpl control = controller.cameraControl;
        Completer earlier = new Completer();
        controller.completer = earlier;
        // A listener already registered on the camera control and recorded on the controller, so
        // the test can check that the body replaces it and does not add a second one.
        Object staleListener = new Object();
        controller.resultListener = staleListener;
        control.addCaptureResultListener(staleListener);
        Completer completer = new Completer();
        // Uses an auto-cancel of 3000 ms and the point (0.25, 0.75), the same for AF, AE and AWB.
        new DispatchTask(controller, completer, action(3000, new PointF(0.25f, 0.75f)), 11).run();

        // One region per kind, because each maximum is 1 and the action holds one point for each:
        // 1 + 1 + 1 = 3.
        assertEquals(3, controller.afRectangles.length + controller.aeRectangles.length + controller.awbRectangles.length);
        Rect af = controller.afRectangles[0].getRect();
        // The point maps onto CROP as 0.25 × 4000 = 1000 and 0.75 × 3000 = 2250. The delta of 2
        // allows for integer rounding of the region's edges.
        assertTrue(af.toString(), CROP.contains(af));
        assertEquals(1000, af.centerX(), 2);
        assertEquals(2250, af.centerY(), 2);
        // A new focus request cancels the one still in flight with OperationCanceledException and
        // takes its place; the new one stays open until a capture result or a timer ends it.
        assertTrue(earlier.error instanceof OperationCanceledException);
        assertSame(completer, controller.completer);
        assertFalse(completer.done);
        assertEquals(1, control.submitted.size());
        CaptureConfigBuilder trigger = (CaptureConfigBuilder) control.submitted.get(0);
        // The AF trigger is looked up through the option key made from the CaptureRequest key, and
        // the submitted trigger request must carry the value 1.
        Object key = requestoptions.CameraOptions.optionFor(CaptureRequest.CONTROL_AF_TRIGGER);
        assertEquals(1, trigger.options.get(0).options.values.get(key));
        // After the run exactly one listener remains, so the stale one was removed. The new one is
        // a FocusResultListener bound to this controller and stored as its result listener.
        assertEquals(1, control.captureCallbacks.listeners.size());
        FocusResultListener listener = (FocusResultListener) control.captureCallbacks.listeners.iterator().next();
        assertSame(controller, listener.controller);
        assertSame(listener, controller.resultListener);
        // A delay in (4000, 5000] ms means a 5 s timeout was scheduled; the lower bound leaves up
        // to a second for the time spent since scheduling.
        long timeout = controller.timeoutFuture.getDelay(TimeUnit.MILLISECONDS);
        assertTrue(String.valueOf(timeout), timeout > 4000 && timeout <= 5000);
        // The auto-cancel timer follows the action's 3000 ms in the same way, so its remaining
        // delay is in (2000, 3000].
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
        // Robolectric builds the session without calling a constructor. The forwarder only passes
        // it on, so its state does not matter.
        CameraCaptureSession session = (CameraCaptureSession) Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl");
        SurfaceTexture texture = new SurfaceTexture(0);
        Surface surface = new Surface(texture);
        // The forwarder must call onSurfacePrepared with the same session and surface, in that
        // order.
        new DispatchTask(new sessionstate.StateCallbackForwarder(callback), session, surface, 12).run();
        assertEquals(Arrays.asList(session, surface), prepared);
        // The surface and its texture are released at the end; the surface is released first
        // because it was made from the texture.
        surface.release();
        texture.release();
    }

    @Test
    public void finishedRequestLeavesTheMonitorAndTheOtherStays() {
        requests.RequestMonitor monitor = new requests.RequestMonitor();
        pending.PendingRequest finished = new pending.PendingRequest();
        pending.PendingRequest other = new pending.PendingRequest();
        monitor.listeners.addAll(Arrays.asList(finished, other));
        // Finishing one request removes only that request from the monitor's listeners; the other
        // stays, and the order of the rest is kept.
        new DispatchTask(monitor, new capture.RequestListener(), finished, 14).run();
        assertEquals(Collections.singletonList(other), monitor.listeners);
    }

    /**
     * Builds a camera in the given state with isActiveResumingMode preset, so each case starts
     * from known values.
     */
    private static Camera2CameraImpl camera(InternalState state, boolean open) {
        Camera2CameraImpl camera = new Camera2CameraImpl();
        camera.state = state;
        camera.isActiveResumingMode = open;
        return camera;
    }

    private static Camera2CameraControl interop(boolean active) {
        Camera2CameraControl control = new Camera2CameraControl();
        control.isActive = active;
        // Runnable::run as executor makes the control's work run inline during run(). The null
        // second argument is the missing characteristics, which these tests never read.
        control.cameraControl = new Camera2CameraControlImpl(Runnable::run, null);
        control.executor = Runnable::run;
        return control;
    }

    /**
     * Backs the controller with shadow characteristics: the active array is CROP, and the region
     * maximum for AF, AE and AWB is the same maxRegions, so 0 rules out every point and 1 allows
     * one each.
     */
    private FocusMeteringController controller(int maxRegions, boolean active) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(cc);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, CROP);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, maxRegions);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1});
        FocusMeteringController controller = new FocusMeteringController(new Camera2CameraControlImpl(Runnable::run, cc), scheduler);
        controller.isActive = active;
        return controller;
    }

    /**
     * Gives AF, AE and AWB the same single point, so the expected region count is one per kind.
     */
    private static FocusMeteringAction action(long autoCancelMs, PointF point) {
        List<PointF> points = Collections.singletonList(point);
        return new FocusMeteringAction(autoCancelMs, points, points, points);
    }
}
