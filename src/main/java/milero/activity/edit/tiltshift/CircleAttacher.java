/*
 * Keeps a circular sharp area as a center and radius in view pixels and draws it over the image. A
 * one-finger move drags the center, and a two-finger move changes the radius by the change in
 * finger spacing. Both moves clamp the circle to the view before calling refreshUI.
 * getTiltshiftParam turns this state into percentages by the inverse of the scaling in
 * init(TsParam).
 */
package milero.activity.edit.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.FloatMath;

class CircleAttacher extends TiltshiftAttacher {

    private float x0; // 圆心位置
    private float y0; // 圆心位置
    private float radius; // 圆的半径长度
    private boolean isCapture = false;
    private Paint maskPaint;

    public CircleAttacher(boolean isCapture) {
        super(isCapture);
        this.isCapture = isCapture;
    }

    @Override
    void init() {
        // 初始情况下,圆心在中心,半径占长度的0.8
        x0 = viewWidth / 2;
        // viewWidth and viewHeight are ints, so the halves truncate. A 1080x1920 view gives a
        // center of (540, 960) and a radius of 0.4 * 1080 = 432.
        y0 = viewHeight / 2;
        radius = Math.min(viewWidth, viewHeight) * 0.4f;
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    @Override
    void init(TsParam initParam) {
        x0 = initParam.x * viewWidth / 100;
        y0 = initParam.y * viewHeight / 100;
        // The radius is read as hundredths of half the larger side: 45 on a 1920-tall view gives
        // 45 * 1920 / 200 = 432 pixels.
        radius = initParam.radius * Math.max(viewWidth, viewHeight) / 200.0f;
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Capture mode builds a new full-size bitmap on every draw and covers it with the mask
        // colour. It then paints the circle with DST_OUT, so that disc becomes transparent and
        // only the area outside it stays tinted.
        if (isCapture) {
            Bitmap xBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas x1canvas = new Canvas(xBitmap);
            maskPaint = new Paint();
            maskPaint.setColor(0x64FFFFFF);
            x1canvas.drawRect(new RectF(0, 0, viewWidth, viewHeight), maskPaint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);
            x1canvas.drawCircle(x0, y0, radius, paint);
            canvas.drawBitmap(xBitmap, new Matrix(), new Paint());
        } else {
            canvas.drawCircle(x0, y0, radius, paint);
        }
    }

    @Override
    protected boolean move(float oldX, float oldY, float newX, float newY) {
        boolean ret = false;
        final float decrease = 1F;

        float distX = newX - oldX;
        float distY = newY - oldY;
        // A drag of 1 pixel or less on both axes is ignored and returns false.
        if (Math.abs(distX) > decrease || Math.abs(distY) > decrease) {
            float oldY0 = y0;
            float oldX0 = x0;

            // The clamps below keep the circle inside the view. With height 1920, radius 432 and
            // y0 at 1500, a 100-pixel drag gives 1600; since 1600 + 432 > 1920, y0 is pulled back
            // to 1488.
            y0 = y0 + distY;
            x0 = x0 + distX;

            // 覆盖范围过大的处理,不能大过屏幕
            if (y0 < radius) {
                y0 = radius;
            }
            if (y0 + radius > viewHeight) {
                y0 = viewHeight - radius;
            }
            if (x0 < radius) {
                x0 = radius;
            }
            if (x0 + radius > viewWidth) {
                x0 = viewWidth - radius;
            }

            if (oldY0 != y0 || oldX0 != x0) {
                refreshUI();
            }
            // Returns true once the threshold is passed, even when the clamps left the center
            // unchanged and no refresh was made.
            ret = true;
        }

        return ret;
    }

    @Override
    boolean move(float oldX1, float oldY1, float newX1, float newY1, float oldX2, float oldY2, float newX2, float newY2) {
        boolean ret = false;

        // 按移动距离改变半径长度
        float newDistance = getDistance(newX1, newY1, newX2, newY2);
        float oldDistance = getDistance(oldX1, oldY1, oldX2, oldY2);
        float dist = newDistance - oldDistance;
        if (Math.abs(dist) > 1) {
            float old = radius;
            // The radius first gets a floor of a tenth of the shorter side, then each edge caps it
            // to the center's distance from that edge. x0 at 600 with radius 500 in a 1080-wide
            // view becomes 1080 - 600 = 480.
            radius += dist;

            // 增加一些限制条件，如最小半径不能小于宽高较小者的0.1，最大半径不能越过屏幕边界等
            if (radius < Math.min(viewWidth, viewHeight) * 0.1f) {
                radius = Math.min(viewWidth, viewHeight) * 0.1f;
            }
            if (y0 < radius) {
                radius = y0;
            }
            if (x0 + radius > viewWidth) {
                radius = viewWidth - x0;
            }
            if (x0 < radius) {
                radius = x0;
            }
            if (y0 + radius > viewHeight) {
                radius = viewHeight - y0;
            }

            if (old != radius) {
                refreshUI();
            }
            ret = true;
        }

        return ret;
    }

    private static float getDistance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return FloatMath.sqrt(x * x + y * y);
    }

    @Override
    public void updateRotate() {

    }

    @Override
    public TsParam getTiltshiftParam() {
        // x and y are percentages of width and height. The radius is truncated to an int, so 433
        // pixels on a 1920-tall view gives 45, which init(TsParam) reads back as 432.
        TsParam tsParam = new TsParam(TiltshiftAttacherFactory.TS_MODE_CIRCLE);
        //圆心横纵坐标的横纵向分辨率百分比,半径横纵精度相较之下没那么高,因此取最高分辨率归一化
        tsParam.x = x0 * 100 / viewWidth;
        tsParam.y = y0 * 100 / viewHeight;
        tsParam.radius = (int) (radius * 200 / Math.max(viewWidth, viewHeight));
        tsParam.tsType = TsParam.TS_TYPE_CIRCLE;
        return tsParam;
    }
}
