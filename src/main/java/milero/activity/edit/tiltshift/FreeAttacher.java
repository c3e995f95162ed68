/*
 * Keeps a straight tilt-shift band as two lines on either side of a center line y = y0 + x *
 * cos(angle) / sin(angle), where y0 is the left-edge crossing and width is the perpendicular width
 * of the band. Touch points are rotated by angle, so their x measures distance across the band.
 * One finger shifts the band across itself by changing y0. Two fingers either widen it or turn it
 * about centerPoint, which is recomputed from y0 and the view edges.
 */
package milero.activity.edit.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.FloatMath;

import milero.activity.edit.EditUtils;

class FreeAttacher extends TiltshiftAttacher {

    /**
     * At three quarters of pi, tan is -1, so the default line rises one pixel for each pixel to
     * the right.
     */
    private static final float DEFAULT_ANGLE = (float) (Math.PI * 3 / 4);
    private static final int DEFAULT_WIDTH = 80;

    private float width; // 中间清晰区域宽度
    private float y0; // 永远是(0,y0)的原始点,后续通过移动中心点以及伸缩来变斜率等,现在中心点跟这个点并不一致
    private float angle; // 与x轴的角度
    private float tanAngle;
    private float sinAngle;
    private float cosAngle;
    private float maxWidth; // 屏幕的对角线距离，即的横纵均最大时的距离
    private PointF centerPoint; // 中心点,会根据y0和angle的变化而变化
    private boolean isCapture = false;
    private Paint maskPaint;

    public FreeAttacher(boolean isCapture) {
        super(isCapture);
        this.isCapture = isCapture;
    }

    @Override
    void init() {
        setAngle(DEFAULT_ANGLE);
        width = Math.min(Math.min(viewWidth, viewHeight), DEFAULT_WIDTH);
        // Places the line through the view center. On 1080x1920 this gives y0 = (1920 + 1080) / 2
        // = 1500 and a right-edge crossing at 1500 - 1080 = 420; the midpoint of those two
        // crossings is (540, 960).
        y0 = (viewHeight - viewWidth / tanAngle) / 2f;
        maxWidth = FloatMath.sqrt(viewWidth * viewWidth + viewHeight * viewHeight);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    @Override
    void init(TsParam initParam) {
        // Undoes the degree mapping in getTiltshiftParam: above 90 degrees it uses 3pi/2 minus the
        // angle, otherwise pi/2 minus it, so 135 degrees comes back as 3pi/4.
        double fangle = initParam.angle * Math.PI / 180;
        if (fangle > Math.PI / 2) {
            fangle = 3 * Math.PI / 2 - fangle;
        } else {
            fangle = Math.PI / 2 - fangle;
        }
        setAngle((float) fangle);

        // radius is a percentage of the larger side, so 4 on a 1920-tall view gives 76.8 pixels.
        // y0 is then solved so that the line passes through the stored center.
        width = initParam.radius * Math.max(viewHeight, viewWidth) / 100.0f;
        y0 = initParam.y * viewHeight / 100 - initParam.x * viewWidth / 100 / tanAngle;
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    @Override
    public void updateRotate() {
    }

    @Override
    public void draw(Canvas canvas) {
        // Dividing by sinAngle turns half the perpendicular width into a vertical offset, so a
        // width of 80 at 3pi/4 gives about 56.6 pixels above and below the line.
        float padding = width / sinAngle / 2;
        float y1 = y0 + viewWidth / tanAngle;
        // The band is cut out of a tinted full-size bitmap with DST_OUT, using the quadrilateral
        // between the two lines across the whole width.
        if (isCapture) {
            Bitmap xBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas x1canvas = new Canvas(xBitmap);
            maskPaint = new Paint();
            maskPaint.setColor(0x64FFFFFF);
            x1canvas.drawRect(new RectF(0, 0, viewWidth, viewHeight), maskPaint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStyle(Paint.Style.FILL);
            Path mpath = new Path();
            mpath.moveTo(0, y0 - padding);
            mpath.lineTo(viewWidth, y1 - padding);
            mpath.lineTo(viewWidth, y1 + padding);
            mpath.lineTo(0, y0 + padding);
            mpath.close();
            x1canvas.drawPath(mpath, paint);
            canvas.drawBitmap(xBitmap, new Matrix(), new Paint());
        } else {
            canvas.drawLine(0, y0 - padding, viewWidth, y1 - padding, paint);
            canvas.drawLine(0, y0 + padding, viewWidth, y1 + padding, paint);
        }
    }

    @Override
    protected boolean move(float oldX, float oldY, float newX, float newY) {
        boolean ret = false;
        // 单指滑动时，平移清晰区域
        final float decrease = 1f;

        // In the rotated frame x is the component across the band, so motion along the band is
        // ignored.
        PointF oldPoint = getPointFAfterRotate(oldX, oldY);
        PointF newPoint = getPointFAfterRotate(newX, newY);
        float distX = newPoint.x - oldPoint.x;
        if (Math.abs(distX) > decrease) {
            if (sinAngle != 0) {
                // 竖向上滑一个distY,等于横向左移一个distY*sin,也即相当于移动y0
                float move = distX / sinAngle;
                // Moving a line by d across itself moves its left-edge crossing by d / sinAngle.
                float y0new = y0 - move;
                // A shift that puts the new center outside the view is undone, and the center is
                // computed again so that it matches y0.
                refreshCenterPoint(y0new);
                // 始终保证中心点不移出屏幕
                if (centerPoint.x < 0 || centerPoint.y < 0
                        || centerPoint.x > viewWidth || centerPoint.y > viewHeight) {
                    y0new = y0;
                    refreshCenterPoint(y0new);
                }
                if (y0new != y0) {
                    y0 = y0new;
                    refreshUI();
                }
            }
            ret = true;
        }
        return ret;
    }

    @Override
    boolean move(float oldX1, float oldY1, float newX1, float newY1,
                 float oldX2, float oldY2, float newX2, float newY2) {

        // 这情形主要处理angle和width的调节，即缩放和旋转
        refreshCenterPoint(y0);

        // The center is refreshed from the current y0 first, because the side tests and the
        // rotation below depend on it.
        PointF oldPoint1 = getPointFAfterRotate(oldX1, oldY1);
        PointF newPoint1 = getPointFAfterRotate(newX1, newY1);
        PointF oldPoint2 = getPointFAfterRotate(oldX2, oldY2);
        PointF newPoint2 = getPointFAfterRotate(newX2, newY2);
        PointF rotateCenterPoint = getPointFAfterRotate(centerPoint.x, centerPoint.y);

        float dX1 = newPoint1.x - oldPoint1.x;
        float dY1 = newPoint1.y - oldPoint1.y;
        float dX2 = newPoint2.x - oldPoint2.x;
        float dY2 = newPoint2.y - oldPoint2.y;
        boolean ret = (Math.abs(dX1) + Math.abs(dX2)) > 1;
        ret = ret || (Math.abs(dY1) + Math.abs(dY2)) > 1;

        // A finger right of the center adds its across-band motion and one on the left subtracts
        // it. Fingers spreading apart therefore give a positive distY, which widens the band
        // because width + distY is used below.
        if (ret) {
            // distY是向下滑动加正，向上为负，dist结果下滑为正就表示缩宽，上滑就表示加大宽度
            float distY = 0.0f;
            // 判断两个手指的新位置和旋转中心的距离，都向左右两个方向发展，则为distY增大，反则减小
            if (oldPoint1.x > rotateCenterPoint.x) {
                distY += dX1;
            } else {
                distY -= dX1;
            }
            if (oldPoint2.x > rotateCenterPoint.x) {
                distY += dX2;
            } else {
                distY -= dX2;
            }

            // 根据两个指点的旋转中心角带来的左右移动
            float angle1 = EditUtils.calculateIncludedAngle(rotateCenterPoint.x, rotateCenterPoint.y,
                    oldPoint1.x, oldPoint1.y, newPoint1.x, newPoint1.y);
            float angle2 = EditUtils.calculateIncludedAngle(rotateCenterPoint.x, rotateCenterPoint.y,
                    oldPoint2.x, oldPoint2.y, newPoint2.x, newPoint2.y);
            // 根据手指相对旋转中心的位置和纵向移动方向决定角度的正负
            if (oldPoint1.x > rotateCenterPoint.x) {
                if (dY1 > 0) {
                    angle1 = -angle1;
                }
            } else if (oldPoint1.x < rotateCenterPoint.x) {
                if (dY1 < 0) {
                    angle1 = -angle1;
                }
            }
            if (oldPoint2.x > rotateCenterPoint.x) {
                if (dY2 > 0) {
                    angle2 = -angle2;
                }
            } else if (oldPoint2.x < rotateCenterPoint.x) {
                if (dY2 < 0) {
                    angle2 = -angle2;
                }
            }
            float rotateAngle = angle1 + angle2;

            float r = FloatMath.sqrt((oldPoint1.x - oldPoint2.x) * (oldPoint1.x - oldPoint2.x) +
                    (oldPoint1.y - oldPoint2.y) * (oldPoint1.y - oldPoint2.y));
            // This arc length is in pixels, so it can be compared with distY; the larger of the
            // two decides between resizing and rotating.
            float rotateDis = 0.5f * r * (rotateAngle); // 两个点的弧长均值的距离

            boolean needRefresh = false;

            // 对于滑动方向来说，怎么界定旋转和缩宽呢？以当前中心点的旋转运动轨迹的弧长和纵向位移比较，小于则为旋转轨迹，大欲则为缩放轨迹
            if (Math.abs(distY) > Math.abs(rotateDis)) {
                // 只会按distY变化，distY>0,表示连起来的左下到右下方向，width宽度在变大，反则
                float axisChange = width + distY;

                // Width stays between min(shorter side, 80) and viewWidth - 160. On a 1080-wide
                // view, width 80 plus distY 30 gives 110, and anything above 920 is cut to 920.
                if (axisChange < Math.min(Math.min(viewWidth, viewHeight), DEFAULT_WIDTH)) {
                    axisChange = Math.min(Math.min(viewWidth, viewHeight), DEFAULT_WIDTH);
                }

                if (axisChange > viewWidth - 160) {
                    axisChange = viewWidth - 160;
                }
                if (axisChange != width) {
                    width = axisChange;
                    needRefresh = true;
                }
            } else {
                // 按旋转角调整角度,保持在0到pi之间
                float axisChange = angle + rotateAngle;

                // Adding or subtracting pi keeps the same line direction and brings the value into
                // the range that setAngle accepts.
                if (axisChange < 0) {
                    axisChange = (float) (axisChange + 1 * Math.PI);
                } else if (axisChange > Math.PI) {
                    axisChange = (float) (axisChange - 1 * Math.PI);
                }
                if (axisChange != angle) {
                    setAngle(axisChange);
                    // Solving y0 from the old center makes the line turn about that point;
                    // centerPoint itself is not recomputed here.
                    y0 = centerPoint.y - centerPoint.x / tanAngle;
                    needRefresh = true;
                }
            }
            if (needRefresh) {
                refreshUI();
            }
            ret = true;
        }

        return ret;
    }

    @Override
    protected void startMultiTouch() {
        // Runs after the base handling, so the first two-finger move starts from the current band.
        super.startMultiTouch();
        refreshCenterPoint(y0);
    }

    private void setAngle(float angle) {
        // Angles outside 0 to pi are ignored and leave all four values unchanged. When cos is
        // exactly zero, tanAngle becomes Float.MAX_VALUE instead of the result of a division by
        // zero.
        if (angle >= 0 && angle <= Math.PI) {
            this.angle = angle;
            sinAngle = FloatMath.sin(angle);
            cosAngle = FloatMath.cos(angle);
            tanAngle = cosAngle != 0 ? sinAngle / cosAngle : Float.MAX_VALUE;
        }
    }

    private PointF getPointFByX(float x, float y0) {
        float y = x / tanAngle + y0;
        return new PointF(x, y);
    }

    private PointF getPointFByY(float y, float y0) {
        float x = (y - y0) * tanAngle;
        return new PointF(x, y);
    }

    // 取切线与屏幕边界两个交点的中点作为中心点
    private void refreshCenterPoint(float y0) {
        PointF topPoint, bottomPoint;
        // The left end is the left-edge crossing when y0 lies within the height; otherwise it is
        // where the line crosses the bottom or top edge.
        if (y0 > viewHeight) {
            topPoint = getPointFByY(viewHeight, y0);
        } else if (y0 >= 0) {
            topPoint = new PointF(0, y0);
        } else {
            topPoint = getPointFByY(0, y0);
        }
        // The right end moves to the bottom or top crossing when the right-edge crossing falls
        // outside; the negated test also catches NaN.
        bottomPoint = getPointFByX(viewWidth, y0);
        if (bottomPoint.y > viewHeight) {
            bottomPoint = getPointFByY(viewHeight, y0);
        } else if (!(bottomPoint.y >= 0)) {
            bottomPoint = getPointFByY(0, y0);
        }
        centerPoint = EditUtils.getCenterPointF(topPoint, bottomPoint);
    }

    private PointF getPointFAfterRotate(float x, float y) {
        // x2 is the dot product with the band normal (cos, -sin) and y2 the dot product with its
        // direction (sin, cos), so every point on the center line gets x2 = -y0 * sinAngle.
        float x2 = cosAngle * x - sinAngle * y;
        float y2 = cosAngle * y + sinAngle * x;
        return new PointF(x2, y2);
    }

    @Override
    public TsParam getTiltshiftParam() {
        if (centerPoint == null)
            refreshCenterPoint(y0);
        TsParam tsParam = new TsParam(TiltshiftAttacherFactory.TS_MODE_FREE);

        float x = centerPoint.x;
        float y = centerPoint.y;

        tsParam.x = x * 100 / viewWidth;
        tsParam.y = y * 100 / viewHeight;

        tsParam.radius = (int) (width * 100 / Math.max(viewHeight, viewWidth));

        tsParam.tsType = TsParam.TS_TYPE_LINE;

        //将最终旋转角度值归到按0度算起的情况
        double rotAngle = angle;
        // pi/3 maps to 30 degrees and 3pi/4 to about 135; the int cast drops any fraction.
        if (rotAngle > Math.PI / 2) {
            rotAngle = 3 * Math.PI / 2 - rotAngle;
        } else {
            rotAngle = Math.PI / 2 - rotAngle;
        }

        tsParam.angle = (int) (rotAngle / Math.PI * 180);
        return tsParam;
    }
}
