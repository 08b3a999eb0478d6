/*
 * Defers a small piece of work behind a single Runnable by capturing three untyped values and an
 * integer that selects what run does with them. Each kind casts the three values back to the types
 * it expects and then forwards them to callbacks, camera controls, WebRTC renderers, font loading
 * or view transitions. The caller must pair the values with a matching kind, since a mismatch
 * fails only when run is called. The kind 11 branch does the most work: it rebuilds focus and
 * metering state on a controller and schedules its timeouts.
 */
package app.tasks

import android.app.Activity
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.util.Log
import android.util.Rational
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import com.pctether.app.MainActivity
import fontconfig.FontConfigFactory
import fontconfig.LoaderCallback
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame

/**
 * Runnable that runs one of several small tasks, chosen by [kind], on the three captured values.
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Fixes kind to 3, so run applies the options through the control's handler and reports the
     * outcome to the completer.
     */
    constructor(
        control: camera.CaptureOptionsControl,
        options: captureconfig.CaptureOptions,
        completer: futures.Completer,
    ) : this(control, options, completer, 3)

    /**
     * Fixes kind to 6, which does the same update-and-report work as kind 3 but for the extension
     * control type.
     */
    constructor(
        control: extensions.ExtensionOptionsControl,
        options: captureconfig.CaptureOptions,
        completer: futures.Completer,
    ) : this(control, options, completer, 6)

    /**
     * Every branch casts first, second and third without checking them, so values of the wrong
     * type throw ClassCastException here rather than at construction; the suppression covers the
     * generic casts such as List and HashSet.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // A non-null throwable wins, so the request gets onError even when a result list was
            // also captured; otherwise onSuccess receives the list, which may be null.
            0 -> {
                val exception = first as Throwable?
                val request = second as ResultRequest
                val result = third as List<*>?
                if (exception != null) {
                    request.callback.onError(exception)
                } else {
                    request.callback.onSuccess(result)
                }
            }
            1 -> {
                // Walks the sources in order and attaches the observer only to the first whose id
                // equals the key; the return stops the loop after that single subscription.
                val sources = this.first as ArrayList<*>
                val observer = this.second as androidx.lifecycle.Observer
                val key = this.third as String
                // An IllegalArgumentException thrown while matching or subscribing ends the search
                // silently, and no observer is attached.
                try {
                    for (element in sources) {
                        val source = element as NamedSource
                        if (source.id() == key) {
                            source.observable()?.observeForever(observer)
                            return
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // Intentionally empty
                }
            }
            2 -> {
                val loader = first as loaders.ValueLoader
                val activity: Activity = second as MainActivity
                val handler = third as MethodChannel.Result
                // Starts as null so that a failed load still produces a reply; any Exception from
                // load is swallowed and null is sent instead.
                var value: Any? = null
                try {
                    value = loader.load()
                } catch (exception: Exception) {
                    // Intentionally empty
                }
                // The result is handed to the UI thread because the MethodChannel result is
                // answered from there, through UiTask with the loaded value or null.
                activity.runOnUiThread(ui.UiTask(handler, 18, value))
            }
            3 -> {
                val control = first as camera.CaptureOptionsControl
                val options = second as captureconfig.CaptureOptions
                val completer = third as futures.Completer
                // Only RuntimeException reaches the completer; other throwables escape run and
                // leave the completer unset.
                try {
                    control.handler.update(options)
                    completer.set(null)
                } catch (exception: RuntimeException) {
                    completer.setException(exception)
                }
            }
            4 -> {
                val control = first as camera.CaptureOptionsControl
                val whenActive = second as Runnable
                val otherwise = third as Runnable
                // Runs exactly one of the two captured runnables, chosen by the control's isActive
                // flag at the moment run executes.
                if (control.isActive) whenActive.run() else otherwise.run()
            }
            5 -> {
                val optionsRegistry = first as registry.OptionsRegistry
                // Passes the request and one map entry straight to the registry, which does all
                // the work.
                optionsRegistry.applyEntry(second as camera.OptionsRequest, third as Map.Entry<*, *>)
            }
            6 -> {
                val control = first as extensions.ExtensionOptionsControl
                val options = second as captureconfig.CaptureOptions
                val completer = third as futures.Completer
                try {
                    control.handler.update(options)
                    completer.set(null)
                } catch (exception: RuntimeException) {
                    completer.setException(exception)
                }
            }
            7 -> {
                val control = first as extensions.ExtensionOptionsControl
                val whenActive = second as Runnable
                val otherwise = third as Runnable
                // Runs the same active-or-otherwise choice as kind 4, here for the extension
                // control.
                if (control.isActive) whenActive.run() else otherwise.run()
            }
            8 -> {
                val eglRenderer = first as EglRenderer
                val latch = second as CountDownLatch
                val listener = third as EglRenderer.FrameListener
                // Delegates to the renderer's static helper, which receives the latch alongside
                // the listener to remove on the render thread.
                EglRenderer.removeFrameListenerOnRenderThread(eglRenderer, latch, listener)
            }
            9 -> {
                val eglRenderer = first as EglRenderer
                val latch = second as CountDownLatch
                val listener = third as EglRenderer.RenderListener
                EglRenderer.removeRenderListenerOnRenderThread(eglRenderer, latch, listener)
            }
            10 -> {
                val videoFileRenderer = first as VideoFileRenderer
                val buffer = second as VideoFrame.I420Buffer
                val frame = third as VideoFrame
                // Passes both the I420 buffer and the original frame to the static writer, which
                // performs the actual file write.
                VideoFileRenderer.writeFrameToFile(videoFileRenderer, buffer, frame)
            }
            11 -> {
                val controller = first as capture.FocusMeteringController
                val completer = second as futures.Completer
                val meteringAction = third as androidx.camera.core.FocusMeteringAction
                // An inactive camera fails the new request at once, before any controller state is
                // touched.
                if (!controller.isActive) {
                    completer.setException(OperationCanceledException("Camera is not active."))
                    return
                }
                val cropRegion = (controller.cameraControl.zoomControl.impl as capture.CropRegionProvider).cropRegion()
                // Uses the preview aspect ratio when one is set; otherwise the ratio is taken from
                // the width and height of the current crop region.
                val aspectRatio = if (controller.previewAspectRatio != null) {
                    controller.previewAspectRatio
                } else {
                    val fullRegion = (controller.cameraControl.zoomControl.impl as capture.CropRegionProvider).cropRegion()
                    Rational(fullRegion.width(), fullRegion.height())
                }
                // Each of the three builds passes the device's region limit for AF, AE or AWB,
                // with 0 when the characteristic is absent, plus the flag 1, 2 or 4.
                val afRectangles = controller.buildMeteringRectangles(
                    meteringAction.meteringPointsAf as List<*>,
                    (controller.cameraControl.characteristics.get(
                        CameraCharacteristics.CONTROL_MAX_REGIONS_AF,
                    ) as Int?) ?: 0,
                    aspectRatio, cropRegion, 1,
                )
                val aeRectangles = controller.buildMeteringRectangles(
                    meteringAction.meteringPointsAe as List<*>,
                    (controller.cameraControl.characteristics.get(
                        CameraCharacteristics.CONTROL_MAX_REGIONS_AE,
                    ) as Int?) ?: 0,
                    aspectRatio, cropRegion, 2,
                )
                val awbRectangles = controller.buildMeteringRectangles(
                    meteringAction.meteringPointsAwb as List<*>,
                    (controller.cameraControl.characteristics.get(
                        CameraCharacteristics.CONTROL_MAX_REGIONS_AWB,
                    ) as Int?) ?: 0,
                    aspectRatio, cropRegion, 4,
                )
                // Rejects the action only when all three lists are empty, so a single supported
                // AF, AE or AWB rectangle is enough to go on.
                if (afRectangles.isEmpty() && aeRectangles.isEmpty() && awbRectangles.isEmpty()) {
                    completer.setException(
                        IllegalArgumentException(
                            "None of the specified AF/AE/AWB MeteringPoints is supported on this camera.",
                        ),
                    )
                    return
                }
                // Detaches the listener from any earlier request and fails that request's
                // completer, so at most one focus request is pending when the new completer is
                // stored.
                val previousControl = controller.cameraControl
                val previousListener = controller.resultListener
                (previousControl.captureCallbacks.listeners as HashSet<Any?>).remove(previousListener)
                val previousCompleter = controller.completer
                if (previousCompleter != null) {
                    previousCompleter.setException(OperationCanceledException("Cancelled by another startFocusAndMetering()"))
                    controller.completer = null
                }
                (controller.cameraControl.captureCallbacks.listeners as HashSet<Any?>).remove(null)
                // Cancels a pending auto-cancel from an earlier request so it cannot fire against
                // the new one.
                val previousAutoCancel = controller.autoCancelFuture
                if (previousAutoCancel != null) {
                    previousAutoCancel.cancel(true)
                    controller.autoCancelFuture = null
                }
                controller.completer = completer
                // The built lists are turned into arrays and stored on the controller before the
                // session config is updated, which lets the update pick up the new regions.
                val afArray = (afRectangles as List<MeteringRectangle>).toTypedArray()
                val aeArray = (aeRectangles as List<MeteringRectangle>).toTypedArray()
                val awbArray = (awbRectangles as List<MeteringRectangle>).toTypedArray()
                val scheduler = controller.scheduler
                val control = controller.cameraControl
                val staleListener = controller.resultListener
                (control.captureCallbacks.listeners as HashSet<Any?>).remove(staleListener)
                val autoCancel = controller.autoCancelFuture
                if (autoCancel != null) {
                    autoCancel.cancel(true)
                    controller.autoCancelFuture = null
                }
                // Cancels the earlier 5000 ms timeout, since a fresh one is scheduled below for
                // the new request id.
                val timeout = controller.timeoutFuture
                if (timeout != null) {
                    timeout.cancel(true)
                    controller.timeoutFuture = null
                }
                controller.afRectangles = afArray
                controller.aeRectangles = aeArray
                controller.awbRectangles = awbArray
                val sessionUpdateId: Long
                // With AF regions the request waits for focus (requested true, completed false);
                // without them focus counts as already completed and only AE and AWB regions
                // apply.
                if (afArray.size > 0) {
                    controller.focusRequested = true
                    controller.focusCompleted = false
                    sessionUpdateId = control.updateSessionConfig()
                    // The trigger request is submitted only if the controller is still active
                    // after the session update; otherwise the regions are stored but no focus
                    // trigger is sent.
                    if (controller.isActive) {
                        // One-shot request that triggers auto focus on the new regions
                        val builder = CaptureConfigBuilder()
                        builder.templateType = controller.templateType
                        builder.useRepeatingSurface = true
                        val options = MutableOptions.create()
                        // Sets CONTROL_AF_TRIGGER to 1, the Camera2 start value, in a one-shot
                        // request that reuses the repeating surface and the controller's template.
                        options.insert(requestoptions.CameraOptions.optionFor(CaptureRequest.CONTROL_AF_TRIGGER), 1)
                        val aeMode = capture.CameraController.supportedAeMode(controller.cameraControl.characteristics, 1)
                        // The AE mode is inserted at required priority, so other option sources
                        // cannot override it in this request.
                        options.insertWithPriority(
                            requestoptions.CameraOptions.optionFor(CaptureRequest.CONTROL_AE_MODE),
                            OptionPriority.HIGH_PRIORITY_REQUIRED,
                            aeMode,
                        )
                        builder.addOptions(requestoptions.CameraOptions(3, ImmutableOptions.from(options)))
                        builder.addCallback(requests.EmptyCaptureCallback())
                        controller.cameraControl.submitCaptureRequests(Collections.singletonList(builder.build()))
                    }
                } else {
                    controller.focusRequested = false
                    controller.focusCompleted = true
                    sessionUpdateId = control.updateSessionConfig()
                }
                controller.focusResult = 0
                // Passes whether mode 1 is what supportedAfMode returns for a request of 1,
                // together with the session update id, so the listener can judge focus results
                // from that update onward.
                val autoFocusMode = control.supportedAfMode(1) == 1
                val resultListener = capture.FocusResultListener(controller, autoFocusMode, sessionUpdateId)
                controller.resultListener = resultListener
                control.addCaptureResultListener(resultListener)
                // Each call increments the counter, and both scheduled tasks carry the new id; a
                // task whose id no longer matches the controller's counter belongs to an earlier
                // request.
                val requestId = controller.requestCounter + 1L
                controller.requestCounter = requestId
                // Schedules a fixed 5000 ms timeout task with code 2 for this request id.
                controller.timeoutFuture = scheduler.schedule(
                    capture.FocusTimeoutTask(controller, requestId, 2), 5000L, TimeUnit.MILLISECONDS,
                )
                val autoCancelDuration = meteringAction.autoCancelDurationInMillis
                // An auto-cancel task with code 3 is scheduled only for a positive duration; zero
                // or negative leaves autoCancelFuture null.
                if (autoCancelDuration > 0L) {
                    controller.autoCancelFuture = scheduler.schedule(
                        capture.FocusTimeoutTask(controller, requestId, 3), autoCancelDuration, TimeUnit.MILLISECONDS,
                    )
                }
            }
            12 -> {
                val forwarder = first as sessionstate.StateCallbackForwarder
                val captureSession = second as CameraCaptureSession
                val surface = third as Surface
                // Forwards the prepared-surface event unchanged to the wrapped state callback.
                forwarder.callback.onSurfacePrepared(captureSession, surface)
            }
            13 -> {
                val initializer = first as startup.EmojiInitializer
                val callback = second as LoaderCallback
                val executor = third as ThreadPoolExecutor
                // A null font config is turned into a RuntimeException so that it takes the same
                // failure path as errors from loading.
                try {
                    val fontConfig = FontConfigFactory.create(initializer.context)
                        ?: throw RuntimeException(
                            "EmojiCompat font provider not available on this device.",
                        )
                    val loader = fontConfig.metadataLoader as emoji.FontMetadataLoader
                    // The executor is assigned while holding the loader's lock, before load
                    // starts, so the loader sees it when it runs.
                    synchronized(loader.lock) { loader.executor = executor }
                    fontConfig.metadataLoader.load(emoji.ForwardingLoaderCallback(callback, executor))
                } catch (throwable: Throwable) {
                    // On any failure the caller's callback is told, and the executor is shut down
                    // because no loading will use it.
                    callback.onFailed(throwable)
                    executor.shutdown()
                }
            }
            14 -> {
                val monitor = first as requests.RequestMonitor
                val listener = second as capture.RequestListener
                val request = third as pending.PendingRequest
                // Logs the finished listener and then drops the pending request from the monitor's
                // list; if the request is not in the list, nothing is removed.
                Log.d("RequestMonitor", "RequestListener $listener done $monitor")
                (monitor.listeners as MutableList<Any?>).remove(request)
            }
            else -> {
                // Any kind outside 0 to 14 lands here: it ends the view's transition in its parent
                // and then marks the animation as complete through the operation's controller.
                val viewGroup = first as ViewGroup
                val view = second as View
                val info = third as transitions.AnimationInfo
                viewGroup.endViewTransition(view)
                (info.operation.controller as transitions.TransitionController).complete(info)
            }
        }
    }
}
