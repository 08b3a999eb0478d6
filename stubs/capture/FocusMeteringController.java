// Stand-in for CameraX's focus and metering control: the state of the running request, and metering rectangles from points.
package capture;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Rational;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;

import futures.Completer;

public final class FocusMeteringController {
    /** A point's square side, as a share of the visible width and height. */
    public static final float POINT_SIZE = 0.15f;

    public final Camera2CameraControlImpl cameraControl;
    public final ScheduledExecutorService scheduler;
    public boolean isActive;
    public Rational previewAspectRatio;
    public int templateType = 1;
    public Object resultListener;
    public Completer completer;
    public ScheduledFuture<?> autoCancelFuture;
    public ScheduledFuture<?> timeoutFuture;
    public MeteringRectangle[] afRectangles = new MeteringRectangle[0];
    public MeteringRectangle[] aeRectangles = new MeteringRectangle[0];
    public MeteringRectangle[] awbRectangles = new MeteringRectangle[0];
    public boolean focusRequested;
    public boolean focusCompleted;
    public int focusResult;
    public long requestCounter;

    public FocusMeteringController(Camera2CameraControlImpl cameraControl, ScheduledExecutorService scheduler) {
        this.cameraControl = cameraControl;
        this.scheduler = scheduler;
    }

    /**
     * One rectangle a point (PointF, 0 to 1 across the preview), at most maxRegions of them, inside
     * the part of the crop region that a preview of the given ratio shows. Points outside the
     * preview are skipped.
     */
    public List<MeteringRectangle> buildMeteringRectangles(List<?> points, int maxRegions, Rational aspectRatio, Rect cropRegion, int mode) {
        List<MeteringRectangle> rectangles = new ArrayList<>();
        if (points == null) {
            return rectangles;
        }
        double width = cropRegion.width();
        double height = cropRegion.height();
        if (aspectRatio.doubleValue() > width / height) {
            height = width / aspectRatio.doubleValue();
        } else {
            width = height * aspectRatio.doubleValue();
        }
        for (Object element : points) {
            PointF point = (PointF) element;
            if (rectangles.size() >= maxRegions) {
                break;
            }
            if (point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1) {
                continue;
            }
            int x = (int) (cropRegion.exactCenterX() + (point.x - 0.5) * width);
            int y = (int) (cropRegion.exactCenterY() + (point.y - 0.5) * height);
            // Every point gets this fixed share of the visible size here, while CameraX sizes each
            // by its MeteringPoint's own size against the whole crop region.
            int halfWidth = (int) (width * POINT_SIZE / 2);
            int halfHeight = (int) (height * POINT_SIZE / 2);
            Rect rect = new Rect(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
            if (rect.intersect(cropRegion)) {
                rectangles.add(new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX));
            }
        }
        return rectangles;
    }
}
