/*
 * Turns touch gestures on an image cell into CellTouchListener calls: one pointer drags the cell,
 * two pointers rotate and zoom it, and lifting a pointer reports a drop. The pointer-down handlers
 * record the start points, and the second pointer's arrival also records the cell's centre from
 * its layout params; onMove measures rotation against these. Zoom limits are asked of the listener
 * through checkScale before the superclass's own zoom target is used.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melrolin.MotionEventHelper;

public class RotatableImageCell extends CropImageView implements View.OnTouchListener {

    private PointF secondTouchPoint = new PointF();
    private PointF startCenter;
    private int angle;

    public RotatableImageCell(Context context) {
        super(context);
        offsetRect = new Rect();
    }

    @Override
    public void loadImage(String imagePath, Bitmap image) {
        // A null path keeps the earlier path; the bitmap is stored either way but shown only once
        // the view has a nonzero size.
        if(imagePath != null)
            this.imagePath = imagePath;

        bitmap = image;

        if (viewHeight * viewWidth == 0) {
            return;
        }
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(image);
    }

    @Override
    protected void onScaleChanged(float s) {
        if(cellListener != null){
            cellListener.onCellScaled(this, s);
        }
    }

    @Override
    public void onPointerUp(MotionEvent event) {
        super.onPointerUp(event);
        if (cellListener != null) {
            cellListener.onCellDrop(this);
        }
    }

    @Override
    public void onActionDown(MotionEvent event) {
        super.onActionDown(event);
        // The first pointer's position, from which onMove measures drag offsets and rotation.
        downPoint.set(event.getX(), event.getY());
    }

    public int getAngle() {
        return angle;
    }

    @Override
    public Rect getDstRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public void setAngle(int angle) {
        // Java's remainder keeps the sign, so -30 stays -30 and 370 becomes 10.
        this.angle = angle % 360;
    }

    @Override
    public void onPointerDown(MotionEvent event) {
        secondTouchPoint.x = MotionEventHelper.getX(event, 1);
        secondTouchPoint.y = MotionEventHelper.getY(event, 1);
        downPoint.set(event.getX(), event.getY());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // The centre is the midpoint of the box placed by the margins: a left margin of 100 and a
        // width of 200 give 200.
        int centerX = params.leftMargin + params.width / 2;
        int centerY = params.topMargin + params.height / 2;
        startCenter = new PointF(centerX, centerY);
        super.onPointerDown(event);
    }

    @Override
    protected void cancelDrag() {
        super.cancelDrag();
        // After the superclass cancels its drag, the cell is reported as picked, which in
        // PuzzleTemplateView starts a swap drag.
        if (cellListener != null) {
            cellListener.onCellPicked(this);
        }
    }

    @Override
    public void onMove(MotionEvent event) {
        if(doubleTapping)
            return;
        super.onMove(event);
        float xOffset = event.getX() - downPoint.x;
        float yOffset = event.getY() - downPoint.y;
        // mode 2: two-finger zoom and rotate; modes 1 and 5: single-finger drag
        switch (touchMode) {
            case 2:
                if (MotionEventHelper.getPointerCount(event) == 2) {
                    PointF start = new PointF();
                    PointF end = new PointF();
                    start.x = MotionEventHelper.getX(event, 0);
                    start.y = MotionEventHelper.getY(event, 0);
                    end.x = MotionEventHelper.getX(event, 1);
                    end.y = MotionEventHelper.getY(event, 1);
                    // Each pointer's sweep around the start centre since it went down is cut to
                    // whole degrees; their sum modulo 360 is reported negated.
                    double angle1 = (int) angleBetween(startCenter, downPoint, start);
                    double angle2 = (int) angleBetween(startCenter, secondTouchPoint, end);
                    double angle3 = (angle1 + angle2) % 360;
                    if(cellListener != null)
                        cellListener.onRotate(this, -angle3);
                    float newDist = spacing(event);
                    // Spacings of 10px or less leave the scale alone; otherwise the spacing
                    // divided by scale is reported.
                    if (newDist > 10f) {
                        float tScale = newDist / scale;
                        onScaleChanged(tScale);
                        if(!zoomIn){
                            zoomIn = !zoomIn;
                        }
                    }
                }
                break;
            case 1:
            case 5:
                // Mode 5 becomes mode 1, and drags report the current pointer position and its
                // offset from the down point.
                touchMode = 1;
                if(cellListener != null)
                    cellListener.onDragMove(event.getX(), event.getY(), xOffset, yOffset);
                break;
        }
        if(cellListener != null){
            cellListener.onCellMoved(this);
        }
    }

    private double angleBetween(PointF centerPoint, PointF targetPointStart, PointF targetPointEnd) {
        float x1, y1, x2, y2;
        x1 = targetPointStart.x - centerPoint.x;
        y1 = targetPointStart.y - centerPoint.y;
        x2 = targetPointEnd.x - centerPoint.x;
        y2 = targetPointEnd.y - centerPoint.y;
        // The cosine of the angle comes from the dot product over the lengths, giving 0 to 180
        // degrees; -1 is returned when either point coincides with the centre.
        float fenzi = x1 * x2 + y1 * y2;
        float fenmu = (float) Math.sqrt(x1 * x1 + y1 * y1) * (float) Math.sqrt(x2 * x2 + y2 * y2);
        if(fenmu == 0f)
            return -1;
        double value = fenzi / fenmu;
        double angle = Math.acos(value) * 180f / Math.PI;
        // the sign of the determinant tells on which side of the start ray the end point lies
        if ((centerPoint.y - targetPointStart.y) * targetPointEnd.x + (targetPointStart.x - centerPoint.x) * targetPointEnd.y +
                (centerPoint.x * targetPointStart.y - targetPointStart.x * centerPoint.y) > 0) {
            // Example: centre (0, 0), start (1, 0) and end (0, 1) give a cosine of 0, so 90
            // degrees, and a determinant of 1, so the result is 270.
            angle = 360 - angle;
        }
        return angle;
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    protected float getZoomTarget(float scale) {
        if(cellListener != null) {
            // A TOO_LARGE result with a value above 1.2 is used as the target directly. Otherwise
            // TOO_LARGE clears zoomIn, TOO_SMALL sets it, and the superclass picks the target.
            CellTouchListener.ScaleResult value = cellListener.checkScale(this, scale);
            switch (value){
                case TOO_LARGE:
                    if(!Float.isNaN(value.value)){
                        if(value.value > 1.2){
                            return value.value;
                        }
                    }
                    zoomIn = false;
                    break;
                case TOO_SMALL:
                    zoomIn = true;
                    break;
            }
        }

        return super.getZoomTarget(scale);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so this listener never consumes the event.
        return false;
    }
}
