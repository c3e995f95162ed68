/*
 * Draws a tilt level over a grid: one line between two grid crossings is drawn rotated by the
 * device tilt, its extensions to the view edges stay fixed, and its colour shows whether the tilt
 * is under 5 degrees. The orientation sensor feeds rotation and colour, while the
 * OrientationCallback sets mode, which picks the grid line and the sensor axis and sign that drive
 * the rotation. onDraw rebuilds the four grid crossings on every draw, and setRatio marks the
 * endpoints dirty so the next draw re-seeds them from the new grid.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import app.os.OrientationListener;

import java.util.ArrayList;

import milero.activity.R;

public class LevelView extends View implements SensorEventListener, OrientationListener.OrientationCallback {

    /**
     * Endpoints of the movable line, set from grid crossings by updatePoints or, when dirty, by
     * computePoints.
     */
    private float startX, startY, endX, endY;
    private float rotation = 0;
    private Paint circlePaint, paint;
    private SensorManager sensorManager;
    /**
     * Codes 101 to 108, set by updateMode: 103, 104, 107 and 108 use a horizontal line, 101 and
     * 105 a vertical line drawn top to bottom, and 102 and 106 a vertical line drawn bottom to
     * top.
     */
    private int mode = 107;
    /**
     * When true, the next computePoints resets the endpoints from the grid and then clears the
     * flag.
     */
    private boolean dirty;
    private boolean detached;
    private OrientationListener orientationListener;
    private int ratio;
    private float[] positionX = new float[2];
    private float[] positionY = new float[2];

    /**
     * Four grid crossings in clockwise order from top-left: (x0,y0), (x1,y0), (x1,y1), (x0,y1),
     * refilled by computePoints.
     */
    ArrayList<float[]> intersections = new ArrayList<float[]>();

    public LevelView(Context context) {
        this(context, null);
    }

    public LevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSensors(context);
    }

    private void initSensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registered here, unregistered in onDetachedFromWindow and registered again in
        // onAttachedToWindow when the view is reattached.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.transparent));
        dirty = true;
        ratio = CameraGridView.KRatioGolden;
        if (orientationListener != null)
            orientationListener.register(this);
    }

    /**
     * Sets mode, then moves the line to the crossings for that mode, using the list built by the
     * last draw; before the first draw the list is empty and only mode changes. Local names differ
     * from computePoints: here pt2 is (x1,y0), pt3 is (x1,y1) and pt4 is (x0,y1). So 101/105 give
     * the x0 vertical top to bottom, 102/106 the x1 vertical bottom to top, and the rest the y1
     * horizontal left to right, matching computePoints.
     */
    private void updatePoints(int newOrientation, int oldOrientation) {
        updateMode(newOrientation, oldOrientation);
        if (intersections != null && intersections.size() == 4) {
            float[] pt1 = intersections.get(0);
            float[] pt2 = intersections.get(1);
            float[] pt3 = intersections.get(2);
            float[] pt4 = intersections.get(3);
            if (mode == 105 || mode == 101) {
                startX = pt1[0];
                startY = pt1[1];
                endX = pt4[0];
                endY = pt4[1];
            } else if (mode == 106 || mode == 102) {
                startX = pt3[0];
                startY = pt3[1];
                endX = pt2[0];
                endY = pt2[1];
            } else if (mode == 107 || mode == 103
                    || mode == 108 || mode == 104) {
                startX = pt4[0];
                startY = pt4[1];
                endX = pt3[0];
                endY = pt3[1];
            }
            // postInvalidate can be called from a thread other than the UI thread.
            this.postInvalidate();
        }
    }

    /**
     * Maps an orientation change to a mode. For example 0 from 270 (difference -270) gives 101, 90
     * from 0 gives 108, 270 from 0 gives 107 and 180 from 270 gives 105; any other change to these
     * angles gives 102, 104, 103 or 106. Any other new orientation leaves mode as it was.
     */
    private void updateMode(int newOrientation, int oldOrientation) {
        if (newOrientation == 0) {
            if (newOrientation - oldOrientation == -270)
                mode = 101;
            else
                mode = 102;
        } else if (newOrientation == 90) {
            if (newOrientation - oldOrientation == 90)
                mode = 108;
            else
                mode = 104;
        } else if (newOrientation == 270) {
            if (newOrientation - oldOrientation == 270)
                mode = 107;
            else
                mode = 103;
        } else if (newOrientation == 180) {
            if (newOrientation - oldOrientation == -90)
                mode = 105;
            else
                mode = 106;
        }

    }

    private void setPaintColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already registered the sensor, so registration is repeated only
        // after a detach, keeping one registration per attach.
        if (detached) {
            detached = false;
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            if (orientationListener != null) {
                orientationListener.register(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        sensorManager.unregisterListener(this);
        if (orientationListener != null) {
            orientationListener.unregister(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();


        int direction = 0;
        float centerX = 0;
        float centerY = 0;

        // The rotation pivot is the line's midpoint; a mode outside the listed codes leaves
        // direction 0 and the pivot at the origin.
        switch (mode) {
            case 103:
            case 104:
            case 107:
            case 108:
                centerX = (endX - startX) / 2 + startX;
                centerY = startY;
                direction = 0;
                break;
            case 102:
            case 106:
                centerX = startX;
                centerY = (startY - endY) / 2 + endY;
                direction = 2;
                break;
            case 101:
            case 105:
                centerX = startX;
                centerY = (endY - startY) / 2 + startY;
                direction = 1;
                break;
        }
        //以可动线中心为圆心，按倾斜角旋转画布
        canvas.rotate(rotation, centerX, centerY);
        int w = getWidth();
        int h = getHeight();
        // Runs on every draw, so the crossings follow the current size and ratio.
        computePoints(ratio, w, h);
        // Stroke width is 0.5% of width clamped to 4..6, so w=1080 gives 5.4.
        float f = w * 0.005f;
        f = Math.min(f, 6);
        f = Math.max(f, 4);
        paint.setStrokeWidth(f);
        float center = (endX - startX) / 2 + startX;
        float center2 = (endY - startY) / 2 + startY;

        //中心圆点
        canvas.drawCircle(center, center2, f * 4, circlePaint);
        canvas.drawCircle(center, center2, f * 4, paint);

        //中间两条可动线,纬线和经线
        if (direction == 0) {//纬线
            canvas.drawLine(startX, startY, center - 4 * f, endY, paint);
            canvas.drawLine(center + 4 * f, startY, endX, endY, paint);
        } else if (1 == direction) {//经线,由上至下
            canvas.drawLine(startX, startY, endX, center2 - 4 * f, paint);
            canvas.drawLine(startX, center2 + 4 * f, endX, endY, paint);
        } else if (2 == direction) {//经线,由下至上
            canvas.drawLine(startX, startY, endX, center2 + 4 * f, paint);
            canvas.drawLine(startX, center2 - 4 * f, endX, endY, paint);
        }
        // Restoring here removes the rotation, so the outer segments below stay fixed and the
        // rotated middle part shows the tilt against them.
        canvas.restore();
        //绘制长短格

        if (direction == 0) {//纬线
            canvas.drawLine(0, center2, startX, center2, paint);
            canvas.drawLine(endX, center2, w, center2, paint);
        } else if (1 == direction) {//经线,由上至下
            canvas.drawLine(center, 0, center, startY, paint);
            canvas.drawLine(center, endY, center, h, paint);

        } else if (2 == direction) {//经线,由下至上
            canvas.drawLine(center, h, center, startY, paint);
            canvas.drawLine(center, endY, center, 0, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * x,y,z是相对于手机屏幕而言的，不会随着手机的旋转而改变。
     * 注：只是通过坐标系采集回来的手机姿势数据，不是阻止你倾斜手机。
     * x轴：水平，方向向右为正
     * y轴：竖直，方向向上为正
     * z轴：指向屏幕外面，正面为正
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // TYPE_ORIENTATION reports azimuth, pitch and roll in degrees in values[0..2], so xValue
        // is pitch and yValue is roll.
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            float xValue = values[1];
            float yValue = values[2];
            // Mode picks the axis and sign: horizontal modes use roll and vertical modes use
            // pitch. In mode 107 a roll of 3.2 gives rotation 3.2, which is under 5 and selects
            // the level colour; a roll of -7 in mode 103 gives 7 and the tilted colour. A mode
            // outside the listed codes keeps the last rotation.
            switch (mode) {
                case 107:
                case 108:
                    rotation = yValue;
                    break;
                case 103:
                case 104:
                    rotation = -yValue;
                    break;
                case 102:
                case 106:
                    rotation = -xValue;
                    break;
                case 101:
                case 105:
                    rotation = xValue;
                    break;
            }
            if (Math.abs(rotation) < 5) {
                setPaintColor(getContext().getResources().getColor(R.color.level_line_level));
            } else {
                setPaintColor(getContext().getResources().getColor(R.color.level_line_tilted));
            }
            this.postInvalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Replaces the list; computePoints clears and refills whichever list is set, on every draw.
     */
    public void setListInterSection(ArrayList<float[]> listInterSection) {
        this.intersections = listInterSection;
    }

    /**
     * Registers at once; a null argument throws NullPointerException.
     */
    public void setOrientationEx(OrientationListener orientationListener) {
        this.orientationListener = orientationListener;
        this.orientationListener.register(this);

    }

    /**
     * Marks the endpoints for reset but does not redraw; the next onDraw applies it.
     */
    public void setRatio(int ratio) {
        this.ratio = ratio;
        dirty = true;
    }

    @Override
    public void onOrientationChanged(int newOrientation, int oldOrientation) {
        updatePoints(newOrientation, oldOrientation);
    }

    /**
     * Computes the same cut points as CameraGridView.calcFromRatio and rebuilds intersections in
     * clockwise order. Only when dirty does it move the line: horizontal modes go to
     * (x0,y1)-(x1,y1), 101/105 to (x0,y0)-(x0,y1) and 102/106 to (x1,y1)-(x1,y0). Otherwise the
     * endpoints set by updatePoints stay.
     */
    private void computePoints(int ratio, int w, int h) {
        intersections.clear();
        switch (ratio) {
            case CameraGridView.KRatioGolden:
                positionX[0] = w * 0.618f / 1.618f;
                positionX[1] = w * 1f / 1.618f;
                positionY[0] = h * 0.618f / 1.618f;
                positionY[1] = h * 1f / 1.618f;
                break;
            case CameraGridView.KRatioModern:
                positionX[0] = w * 0.382f / 1.382f;
                positionX[1] = w * 1f / 1.382f;
                positionY[0] = h * 0.382f / 1.382f;
                positionY[1] = h * 1f / 1.382f;
                break;
            case CameraGridView.KRatioAverage:
            default:
                positionX[0] = w / 3;
                positionX[1] = w * 2 / 3;
                positionY[0] = h / 3;
                positionY[1] = h * 2 / 3;
                break;
        }

        float[] pt1 = new float[]{positionX[0], positionY[0]};
        float[] pt2 = new float[]{positionX[0], positionY[1]};
        float[] pt3 = new float[]{positionX[1], positionY[0]};
        float[] pt4 = new float[]{positionX[1], positionY[1]};
        intersections.add(pt1);
        intersections.add(pt3);
        intersections.add(pt4);
        intersections.add(pt2);
        if (dirty) {
            if (mode == 107 || mode == 103 || mode == 108 || mode == 104) {
                startX = pt2[0];
                startY = pt2[1];
                endX = pt4[0];
                endY = pt4[1];
            } else if (mode == 105 || mode == 101) {
                startX = pt1[0];
                startY = pt1[1];
                endX = pt2[0];
                endY = pt2[1];
            } else if (mode == 106 || mode == 102) {
                startX = pt4[0];
                startY = pt4[1];
                endX = pt3[0];
                endY = pt3[1];
            }
            dirty = false;
        }
    }
}
