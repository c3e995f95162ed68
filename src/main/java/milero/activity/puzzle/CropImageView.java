/*
 * An abstract ImageView that draws one image through a matrix and lets the user rotate, mirror,
 * pan, pinch and double-tap it inside a crop area. Each transform reads the matrix into a
 * MatrixValues snapshot, finds the image centre with getCenterPoint, and applies a post-transform
 * about that centre. It then calls adjustTranslation, which updates the transX/transY bounds and
 * recomputes offsetRect, the visible window in source-image pixels that getDstRect returns.
 * Touches go through onTouch to the per-action handlers and then to a GestureDetector for taps.
 * Call updateMatrixValues before getCenterPoint, and assign offsetRect before any transform,
 * because updateDrawRect writes into it.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.handler.ActivityHandler;
import com.melrolin.MotionEventHelper;
import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;
import app.util.Pair;

import java.util.ArrayList;

public abstract class CropImageView extends ImageView implements View.OnTouchListener
{
    /**
     * Read by getDstRect and setImageSize to get the source image size through BitmapHelper, and
     * passed back to loadImage by reset.
     */
    protected String imagePath;
    protected Bitmap bitmap;
    protected Paint paint;
    protected Paint borderPaint;
    /**
     * Darkened copy built by updateBoardBitmap; reset recycles it and drops the reference.
     */
    protected Bitmap boardBitmap;
    /**
     * reset sets this to its own argument only while loadImage runs, then puts the previous value
     * back.
     */
    protected boolean keepState;
    protected boolean flipVertical;
    protected boolean flipHorizontal;
    /**
     * Degrees, stepped by 90 in rotate90 and wrapped to 0 at 360; every rotation % 180 != 0 test
     * swaps width and height.
     */
    protected int  rotation;

    /**
     * Set to 5 on the first finger down and to 2 when a second finger lands far enough away;
     * onLongPress cancels a drag only when the mode is not 2.
     */
    protected int touchMode = 0;

    /** 当前矩阵 */
    protected Matrix curMatrix = new Matrix();

    /** 上次保存的矩阵 */
    protected Matrix savedMatrix = new Matrix();

    /** 初始矩阵 */
    protected Matrix initMatrix = new Matrix();

    /** 图片中心点 */
    protected PointF center = new PointF();

    /** 裁切框实际像素:图片实际像素 */
    protected float ratio;

    /** 双指间距 */
    protected float scale;

    /** 图片自适应屏幕缩放系数 */
    protected float fitScale = -1;

    /** 图片设定尺寸 */
    protected int imageWidth;
    /**
     * Laid-out image size before the matrix scale; it is not swapped on rotation, so each caller
     * swaps it itself when rotation is 90 or 270.
     */
    protected int imageHeight;

    /** 动态父容器的范围尺寸 */
    protected int viewWidth;
    /**
     * Replaced by setLocation; getDstWidth and getDstHeight return these values.
     */
    protected int viewHeight;

    /** 记录图片当前变换信息X、Y方向缩放值和滚动值 */
    protected MatrixValues matrixValues;

    /** 图片左上角坐标位置 */
    protected float transX;
    /**
     * Despite the comment above, transX and transY are kept in unscaled image units: setLocation
     * divides pixel offsets by the scale, and adjustTranslation multiplies them by the scale
     * before comparing them with the matrix translation.
     */
    protected float transY;

    /** 图片实际范围 */
    protected Rect offsetRect;

    /**
     * Raw screen position of the first finger, so onMove can measure drag distance against the
     * edge slop.
     */
    protected PointF downPoint = new PointF();

    /**
     * Holds the double-tap position, or the two-finger midpoint after onPointerDown.
     */
    protected PointF doubleTapPoint = new PointF();

    /** 下次双击是放大还是缩小 */
    protected boolean zoomIn = true;

    /** 抬起手指是否移动 */
    protected boolean moved;

    /**
     * True from ACTION_DOWN until a second finger, a move past slop, ACTION_UP, a long press or
     * handler message 0 clears it.
     */
    protected boolean touching = false;

    /**
     * Set by onDoubleTap2 and cleared 400 ms later by handler message 1; while it is set, moves
     * are ignored and confirmed single taps are dropped.
     */
    protected boolean doubleTapping = false;

    protected boolean thumbFlag;

    /**
     * Notified on down, up and single tap; may be null, and each call site checks for that.
     */
    protected CellTouchListener cellListener;

    /** 圆角尺寸 */
    protected int cornerX = 0;
    protected int cornerY = 0;
    /**
     * setCornerSize keeps cornerX and cornerY equal to this radius; the draw*Corner methods use
     * them as arc radii.
     */
    protected int cornerRadius = 0;

    /**
     * Holds keepState while reset temporarily replaces it.
     */
    private boolean keepStateTemp;

    /**
     * Snapshot of the matrix scale and translation at the moment it is built; it does not follow
     * later changes to the matrix.
     */
    class MatrixValues
    {

        private float[] values = new float[9];

        public float scaleX;
        public float scaleY;
        public float transX;
        public float transY;

        public MatrixValues(Matrix curMatrix)
        {
            curMatrix.getValues(values);
            transX = values[Matrix.MTRANS_X];
            transY = values[Matrix.MTRANS_Y];
            scaleX = values[Matrix.MSCALE_X];
            scaleY = values[Matrix.MSCALE_Y];
            // After a 90 or 270 degree rotation the scale entries are 0 and the scale sits in the
            // skew entries. For example, scale 2 rotated by 90 gives MSKEW_X -2 and MSKEW_Y 2, so
            // scaleX becomes -2, and later sign checks treat that as a mirrored axis.
            if(scaleX == 0f) scaleX = values[Matrix.MSKEW_X];
            if(scaleY == 0f) scaleY = values[Matrix.MSKEW_Y];
        }

        @Override
        public String toString() {
            return scaleX + "," + scaleY + " / " + transX + "," + transY;
        }
    }

    public CropImageView(Context context)
    {
        super(context);
        this.getClass().getSimpleName();
        // MATRIX scale type makes the view draw through whatever setImageMatrix receives.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
    }

    /**
     * reset calls this with the stored path and bitmap while keepState holds reset's argument.
     */
    public abstract void loadImage(String imagePath, Bitmap bitmap);

    /**
     * 旋转90度
     */
    public void rotate90() {

        // While upright, first scale so the side that will lie along the other axis covers it.
        // Example: image width 100 at scale 1 with viewHeight 200 gives scale 2 about the centre.
        // At 90 or 270 degrees no pre-scale is done.
        if(rotation % 180 == 0) {
            updateMatrixValues();
            float scale = 1f;
            if(Math.abs(imageWidth * matrixValues.scaleX) < viewHeight) {
                scale = (1.0f * viewHeight) / Math.abs(imageWidth * matrixValues.scaleX);
            }else if(Math.abs(imageHeight * matrixValues.scaleY) < viewWidth) {
                scale = (1.0f * viewWidth) / Math.abs(imageHeight * matrixValues.scaleY);
            }
            getCenterPoint();
            curMatrix.postScale(scale, scale, center.x, center.y);
        }
        // Re-read after scaling, because getCenterPoint works from matrixValues.
        updateMatrixValues();
        getCenterPoint();
        curMatrix.postRotate(90, center.x, center.y);
        rotation += 90;
        if(rotation >= 360)
            rotation = 0;

        // Move the image back to the origin, let adjustTranslation(6) recompute the bounds and
        // crop rectangle for the new orientation, then store the result as the base for later
        // gestures.
        centerImage();
        adjustTranslation(6);
        setImageMatrix(curMatrix);

        updateInitMatrix();
        savedMatrix.set(curMatrix);
    }

    public void clearMoved() {
        moved = false;
    }

    /**
     * Read-and-clear, so each drag is reported only once.
     */
    public boolean consumeMoved() {
        boolean result = moved;
        moved = false;
        return result;
    }

    public boolean isZoomIn() {return zoomIn;}

    /**
     * 将图片平移回原点
     */
    protected void centerImage()
    {
        // Moves the image so its near edge sits at the view origin. On a mirrored axis the matrix
        // translation is the image's far edge, so the shift is scaled size minus translation.
        // Example: scaleX -2, width 100, transX 50 gives a shift of 200 - 50 = 150.
        updateMatrixValues();
        Pair<Float, Float> pair = getScaledSize(matrixValues.scaleX, matrixValues.scaleY);
        float scaleWidth = pair.first;
        float scaleHeight = pair.second;

        float horizontal = 0;
        float vertical = 0;

        getCenterPoint();
        if(matrixValues.scaleX < 0)
            horizontal = scaleWidth - matrixValues.transX;
        else
            horizontal = -matrixValues.transX;
        if(matrixValues.scaleY < 0)
            vertical = scaleHeight - matrixValues.transY;
        else
            vertical = -matrixValues.transY;

        curMatrix.postTranslate(horizontal, vertical);
    }

    /**
     * 给定border调整图片尺寸
     */
    protected void setLocation(Pair<Integer, Integer> pair)
    {
        // Half of the size change, so the content stays centred. Example: width 400 growing to 500
        // gives 50; integer division drops the half pixel of an odd difference.
        int offsetWidth = (pair.first - viewWidth) / 2;
        int offsetHeight = (pair.second - viewHeight) / 2;
        viewWidth = pair.first;
        viewHeight = pair.second;
        updateMatrixValues();
        // Converts the pixel offset into image units to match how transX is stored.
        transX += (float) offsetWidth / matrixValues.scaleX;
        transY += (float) offsetHeight / matrixValues.scaleY;
        // Snap sub-pixel drift to 0, and reset to 0 any value whose sign matches the scale's sign
        // on that axis.
        if(Math.abs(transX) < 1f) transX = 0f;
        if(Math.abs(transY) < 1f) transY = 0f;
        if (matrixValues.scaleX > 0 && transX > 0) {
            transX = 0;
        }else if (matrixValues.scaleX < 0 && transX < 0) {
            transX = 0;
        }
        if (matrixValues.scaleY > 0 && transY > 0) {
            transY = 0;
        }else if (matrixValues.scaleY < 0 && transY < 0) {
            transY = 0;
        }
        // The same pixel offset moves the matrix. adjustTranslation(1) then pulls it back inside
        // the bounds, and zoomToFit enlarges it if needed and overwrites initMatrix.
        curMatrix.postTranslate(offsetWidth, offsetHeight);
        adjustTranslation(1);
        zoomToFit();
        setImageMatrix(curMatrix);
    }


    /**
     * 缩放使图片铺满容器
     */
    protected void zoomToFit() {
        int displayW;
        int displayH;
        // Displayed width and height swap at 90 and 270 degrees.
        if(rotation % 180 == 0) {
            displayW = imageWidth;
            displayH = imageHeight;
        }else {
            displayW = imageHeight;
            displayH = imageWidth;
        }

        updateMatrixValues();
        float scale = 1;
        // Width is checked first and height only if width already covers. Example: displayed width
        // 300 at scale 1 in a 600 view gives scale 2, applied uniformly about the centre; if both
        // sides cover, the scale stays 1.
        if(Math.abs(displayW * matrixValues.scaleX) < viewWidth) {
            scale = (1.0f * viewWidth) / Math.abs(displayW * matrixValues.scaleX);
        }else if(Math.abs(displayH * matrixValues.scaleY) < viewHeight) {
            scale = (1.0f * viewHeight) / Math.abs(displayH * matrixValues.scaleY);
        }

        getCenterPoint();
        curMatrix.postScale(scale, scale, center.x, center.y);
        initMatrix.set(curMatrix);
    }

    /**
     * Turns offsetRect into a rectangle inside the source image, in its displayed orientation.
     */
    public Rect getDstRect() {
        Rect rect = new Rect();
        ImageSize dstSize = BitmapHelper.getImageSize(imagePath);
        if(rotation % 180 != 0)
            dstSize = new ImageSize(dstSize.height, dstSize.width);

        ImageSize newImageSize = SizeUtils.limitAspectRatio(dstSize);

        // When either edge is negative the window is measured from the far side, so the image size
        // is added. Example: width 1000 with left -300 and right -100 gives 700 and 900.
        rect.left = offsetRect.left >= 0
                && offsetRect.right >= 0 ?
                offsetRect.left :
                newImageSize.width + offsetRect.left;

        rect.right = offsetRect.left >= 0
                && offsetRect.right >= 0 ?
                offsetRect.right :
                newImageSize.width + offsetRect.right;

        rect.top = offsetRect.top >= 0
                && offsetRect.bottom >= 0 ?
                offsetRect.top :
                newImageSize.height + offsetRect.top;

        rect.bottom = offsetRect.top >= 0
                && offsetRect.bottom >= 0 ?
                offsetRect.bottom :
                newImageSize.height + offsetRect.bottom;

        // Order the edges so that left <= right and top <= bottom whichever side they came from.
        int left = rect.left < rect.right ? rect.left : rect.right;
        int right = left == rect.left ? rect.right : rect.left;
        int top = rect.top < rect.bottom ? rect.top : rect.bottom;
        int bottom = top == rect.top ? rect.bottom : rect.top;
        return new Rect(left, top, right, bottom);
    }

    public int getDstHeight() {return viewHeight;}

    public int getDstWidth() {return viewWidth;}

    /**
     * 矩阵变换引起偏移重置
     */
    protected void adjustTranslation(int what)
    {
        float tx;
        float ty;
        //1 平移 6 旋转 7 翻转
        updateMatrixValues();
        // Case 1 converts transX/transY into a pixel target by multiplying by |scale| and pulls
        // the matrix translation toward it.
        if (what == 1) {
            // For positive transX, a translation beyond |transX*scaleX| is brought down to it;
            // otherwise a translation below viewWidth is raised to viewWidth. Example: transX 10,
            // scale 2, translation 30 gives a shift of -10, landing at 20.
            if (transX > 0) {
                tx = transX;
                if (matrixValues.transX > Math.abs(tx * matrixValues.scaleX))
                {
                    curMatrix.postTranslate(Math.abs(transX * matrixValues.scaleX) - matrixValues.transX, 0);
                }else if (matrixValues.transX < viewWidth) {
                    curMatrix.postTranslate(viewWidth - matrixValues.transX, 0);
                }
            }else if (transX == 0) {
                curMatrix.postTranslate(-matrixValues.transX, 0);
            }else
            {
                tx = transX;
                if (matrixValues.transX < -Math.abs(tx * matrixValues.scaleX))
                {
                    curMatrix.postTranslate(-Math.abs(transX * matrixValues.scaleX) - matrixValues.transX, 0);
                }else if (matrixValues.transX > 0) {
                    curMatrix.postTranslate(-matrixValues.transX, 0);
                }
            }

            if (transY > 0) {
                ty = transY;
                if (matrixValues.transY > Math.abs(ty * matrixValues.scaleY))
                {
                    curMatrix.postTranslate(0, Math.abs(transY * matrixValues.scaleY) - matrixValues.transY);
                }else if (matrixValues.transY < viewHeight) {
                    curMatrix.postTranslate(0, viewHeight - matrixValues.transY);
                }
            }else if (transY == 0) {
                curMatrix.postTranslate(0, -matrixValues.transY);
            }else
            {
                ty = transY;
                if (matrixValues.transY < -Math.abs(ty * matrixValues.scaleY))
                {
                    curMatrix.postTranslate(0, -Math.abs(transY * matrixValues.scaleY) - matrixValues.transY);
                }else if (matrixValues.transY > 0) {
                    curMatrix.postTranslate(0, -matrixValues.transY);
                }
            }

        }else if (what == 2 || what == 4 || what == 7 || what == 6) {

            int w = imageWidth;
            int h = imageHeight;
            if(rotation % 180 != 0) {
                w = imageHeight;
                h = imageWidth;
            }

            if(matrixValues.scaleX < 0) {
                transX = w;
            }else{
                transX = Math.abs((float)viewWidth / matrixValues.scaleX) - w;
            }

            if(matrixValues.scaleY < 0) {
                transY = h;
            }else{
                transY = Math.abs((float)viewHeight / matrixValues.scaleY) - h;
            }

            // Round to two decimals, so 12.3456 becomes 12.35.
            transX = (float) (Math.round(transX * 100) / 100D);
            transY = (float) (Math.round(transY * 100) / 100D);
        }

        // offsetRect is recomputed in every case, including unknown codes.
        updateDrawRect();
    }

    /**
     * 取矩阵变换参数
     */
    protected void updateMatrixValues()
    {
        // A fresh snapshot, so this must be called again after any change to curMatrix before
        // matrixValues is read.
        matrixValues = new MatrixValues(curMatrix);
    }

    public void reset(boolean keepState)
    {
        keepStateTemp = this.keepState;
        this.keepState = keepState;
        // Without keepState the zoom direction, flips and rotation go back to their defaults
        // before the reload.
        if (!keepState) {
            zoomIn = true;
            flipHorizontal = false;
            flipVertical = false;
            rotation = 0;
        }

        // Reload only when a bitmap exists; the board bitmap is released either way.
        if(this.bitmap != null) {
            loadImage(imagePath, bitmap);
        }
        this.keepState = keepStateTemp;

        if(boardBitmap != null) {
            boardBitmap.recycle();
            boardBitmap = null;
        }
    }

    /** 更新裁切线矩形 */
    protected void updateDrawRect()
    {
        // Converts the matrix into the visible window in image units. With positive scale, left =
        // -transX/scale and right = left + viewWidth/scale. Example: transX -100, scaleX 2,
        // viewWidth 600 gives 50 to 350.
        updateMatrixValues();
        if (matrixValues.scaleX > 0)
        {
            offsetRect.left = -(int) (matrixValues.transX / matrixValues.scaleX);
            offsetRect.right = offsetRect.left + (int) (viewWidth / matrixValues.scaleX);
        }else
        {
            offsetRect.left = (int) (viewWidth / matrixValues.scaleX - matrixValues.transX * 1.0f / matrixValues.scaleX);
            offsetRect.right = -(int) (matrixValues.transX / matrixValues.scaleX);
        }

        if (matrixValues.scaleY > 0)
        {
            offsetRect.top = -(int) (matrixValues.transY / matrixValues.scaleY);
            offsetRect.bottom = offsetRect.top + (int) (viewHeight / matrixValues.scaleY);
        }else
        {
            offsetRect.top = -(int) (matrixValues.transY / matrixValues.scaleY - viewHeight / matrixValues.scaleY);
            offsetRect.bottom = -(int) (matrixValues.transY / matrixValues.scaleY);
        }

        // Dividing by ratio, the laid-out-to-real size factor from setImageSize, gives real
        // pixels. Example: ratio 0.5 turns 50 into 100; casts truncate.
        offsetRect.left = (int) (offsetRect.left / ratio);
        offsetRect.top = (int) (offsetRect.top / ratio);
        offsetRect.right = (int) (offsetRect.right / ratio);
        offsetRect.bottom = (int) (offsetRect.bottom / ratio);

        // At 90 or 270 degrees the x and y bounds are swapped.
        if(rotation % 180 != 0) {
            offsetRect = new Rect(offsetRect.top, offsetRect.left, offsetRect.bottom, offsetRect.right);
        }
    }

    /**
     * 移动、缩放凸显待裁切区域
     */
    protected void fitToView()
    {
        // If either displayed side is within 4 pixels of not covering its view side, scale by the
        // larger of the two fill ratios so that both sides cover. Example: a 300x800 image at
        // scale 1 in a 600x600 view gives ratios 2 and 0.75, so scale 2.
        updateMatrixValues();

        float scale = 1f;

        if(rotation % 180 == 0) {
            // 宽或高铺满激活id区域
            if(Math.abs(imageWidth * matrixValues.scaleX) <= viewWidth + 4
                    || Math.abs(imageHeight * matrixValues.scaleY) <= viewHeight + 4)
            {
                float scaleX = (1.0f* viewWidth) / Math.abs(imageWidth * matrixValues.scaleX);
                float scaleY = (1.0f* viewHeight) / Math.abs(imageHeight * matrixValues.scaleY);
                scale = scaleX > scaleY ? scaleX : scaleY;
            }
        }else{
            // When rotated, image width is paired with view height and image height with view
            // width.
            if(Math.abs(imageWidth * matrixValues.scaleY) <= viewHeight + 4
                    || Math.abs(imageHeight * matrixValues.scaleX) <= viewWidth + 4) {
                float scaleX = (1.0f * viewHeight) / Math.abs(imageWidth * matrixValues.scaleY);
                float scaleY = (1.0f * viewWidth) / Math.abs(imageHeight * matrixValues.scaleX);
                scale = scaleX > scaleY ? scaleX : scaleY;
            }
        }

        getCenterPoint();
        curMatrix.postScale(scale, scale, center.x, center.y);
    }

    /**
     * Copies bitmap at full size into an RGB_565 bitmap and covers it with a translucent black
     * fill; returns null when there is no bitmap.
     */
    private Bitmap getBoardBmp()
    {
        Bitmap boardBmp = null;
        if (bitmap != null)
        {
            int dstW = bitmap.getWidth();
            int dstH = bitmap.getHeight();

            boardBmp = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(boardBmp);
            canvas.drawBitmap(bitmap, new Rect(0, 0, dstW, dstH), new Rect(0, 0, dstW, dstH), paint);
            canvas.drawColor(0x91000000);
            canvas.save();
            canvas.restore();
        }
        return boardBmp;
    }

    /**
     * NaN means no preferred target, and onDoubleTap2 then falls back to 2 or 0.5; subclasses may
     * return their own value.
     */
    protected float getZoomTarget(float lastScale)
    {
        return Float.NaN;
    }

    protected float spacing(MotionEvent event) {
        return MotionEventHelper.getDistance(event);
    }

    /**
     * 双指触摸中点
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Average of pointers 0 and 1; the caller must ensure two pointers are down.
        float x = MotionEventHelper.getX(event, 0) + MotionEventHelper.getX(event, 1);
        float y = MotionEventHelper.getY(event, 0) + MotionEventHelper.getY(event, 1);
        point.set(x / 2, y / 2);
    }

    public Bitmap getBitmap() {return bitmap;}

    public String getImagePath()
    {
        return imagePath;
    }

    public Matrix getCurMatrix() {
        return curMatrix;
    }

    /** 0: 取消拖动 1: 双击处理结束 */
    private Handler.Callback callback = new Handler.Callback() {
        // Message 0 cancels a drag only if a finger is still down; message 1 closes the double-tap
        // window.
        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    if(touching)
                        cancelDrag();
                    break;
                case 1:
                    doubleTapping = false;
                    break;
            }
            return true;
        }
    };

    protected Handler handler = new ActivityHandler(callback);

    /**
     * 取图片中心点
     */
    protected void getCenterPoint()
    {
        // Finds each axis's far edge. A translation at or past the view size is taken as the far
        // side, so the image extends back from it; otherwise it extends forward. The centre is the
        // midpoint. Example: transX 0 with scaled width 400 gives x 200.
        Pair<Float, Float> pair = getScaledSize(matrixValues.scaleX, matrixValues.scaleY);
        float edgeX = pair.first;
        float edgeY = pair.second;

        if (matrixValues.transX >= viewWidth) {
            edgeX = matrixValues.transX - edgeX;
        } else {
            edgeX = matrixValues.transX + edgeX;
        }
        if (matrixValues.transY >= viewHeight) {
            edgeY = matrixValues.transY - edgeY;
        } else {
            edgeY = matrixValues.transY + edgeY;
        }
        center = new PointF((matrixValues.transX + edgeX) / 2,
                (matrixValues.transY + edgeY) / 2);
    }

    /**
     * 取当前图片实际尺寸
     */
    private Pair<Float, Float> getScaledSize(float scaleX, float scaleY)
    {
        // Absolute scaled size, swapped when rotated, so mirrored axes still report positive
        // sizes.
        float scaleWidth = 0;
        float scaleHeight = 0;
        scaleWidth = Math.abs(imageWidth * scaleX);
        scaleHeight = Math.abs(imageHeight * scaleY);
        if(rotation % 180 != 0) {
            float temp = scaleWidth;
            scaleWidth = scaleHeight;
            scaleHeight = temp;
        }
        return new Pair<Float, Float>(scaleWidth, scaleHeight);
    }

    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            doubleTapPoint.set(e.getX(), e.getY());
            onDoubleTap2();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if(!doubleTapping) onSingleTap(event);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {return true;}

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press ends a one-finger drag but leaves a pinch alone.
            if(touchMode != 2 && touching)
                cancelDrag();
        }
    });

    /**
     * Receives the double-tap zoom target; the base does nothing.
     */
    protected void onScaleChanged(float target) {};

    public void setTouchMode(int touchMode) {this.touchMode = touchMode;}

    public void setKeepState(boolean keepState) {this.keepState = keepState;}

    /**
     * Copies the matrix into savedMatrix and rebuilds initMatrix from curMatrix.
     */
    public void setCurMatrix(Matrix matrix) {
        savedMatrix.set(matrix);
        updateInitMatrix();
    }

    public void updateBoardBitmap() {
        boardBitmap = getBoardBmp();
        setImageBitmap(boardBitmap);
    }

    /**
     * 镜像变换
     */
    public void flipVertical()
    {
        updateMatrixValues();
        getCenterPoint();
        flipVertical = !flipVertical;
        curMatrix.postScale(1f, -1f, center.x, center.y);
        adjustTranslation(7);
        setImageMatrix(curMatrix);
        updateInitMatrix();
        savedMatrix.set(curMatrix);
    }

    public void flipHorizontal()
    {
        updateMatrixValues();
        getCenterPoint();
        flipHorizontal = !flipHorizontal;
        curMatrix.postScale(-1f, 1f, center.x, center.y);
        adjustTranslation(7);
        setImageMatrix(curMatrix);
        updateInitMatrix();
        savedMatrix.set(curMatrix);
    }

    public void setZoom(boolean zoom)
    {
        zoomIn = zoom;
    }

    /**
     * 更新初始矩阵
     */
    protected void updateInitMatrix()
    {
        // Aspect ratios are compared by cross-multiplying. Example: image 400x800 in a 600x600
        // view gives 240000 < 480000, so fitScale = 600/400 = 1.5, filling the width and
        // overflowing the height.
        initMatrix.set(curMatrix);
        if(rotation % 180 == 0) {
            if (imageWidth * viewHeight < imageHeight * viewWidth)
                fitScale = (float) viewWidth / imageWidth;
            else
                fitScale = (float) viewHeight / imageHeight;
        }else{
            if (imageHeight * viewHeight < imageWidth * viewWidth)
                fitScale = (float) viewWidth / imageHeight;
            else
                fitScale = (float) viewHeight / imageWidth;
        }

        updateMatrixValues();
        getCenterPoint();
        // Factors that bring the current absolute scale to fitScale. Example: current 3 and
        // fitScale 1.5 give 0.5.
        float scaleX = Math.abs(fitScale / matrixValues.scaleX);// 考虑放大缩小
        float scaleY = Math.abs(fitScale / matrixValues.scaleY);// 考虑放大缩小
        initMatrix.postScale(scaleX, scaleY, center.x, center.y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Masking strips the pointer index from multi-touch actions.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if(!doubleTapping) onMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onActionUp(event);
                break;
            default:
                break;
        }
        // The matrix is applied after every event, whichever handler ran.
        setImageMatrix(curMatrix);
        return gestureDetector.onTouchEvent(event);
    }

    public void onPointerDown(MotionEvent event)
    {
        // A second finger ends the drag; pinch mode starts only if the fingers are more than 10
        // apart.
        touching = false;
        scale = spacing(event);
        if (scale > 10f) {
            savedMatrix.set(curMatrix);
            midPoint(doubleTapPoint, event);
            touchMode = 2;
        }
    }


    public void onActionUp(MotionEvent event) {
        // Saving here makes the next gesture start from the matrix as it was left.
        savedMatrix.set(curMatrix);
        touching = false;
        if(cellListener != null) cellListener.onCellTouchUp(this);
    }

    public void onPointerUp(MotionEvent event) {
        touching = false;
    }

    public void onMove(MotionEvent event) {
        // Raw coordinates keep the delta independent of the view's own position.
        float deltaX = event.getRawX() - downPoint.x;
        float deltaY = event.getRawY() - downPoint.y;
        // x*x+y*y<slop*slop
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        int slop = configuration.getScaledEdgeSlop();

        // Squared distances are compared to avoid a square root. Example: slop 12 means moves
        // under 144 squared pixels are ignored.
        if (Math.pow(deltaX, 2.0D) + Math.pow(deltaY, 2.0D) < Math.pow(slop, 2.0D)) {return;}
        moved = true;
        touching = false;
    }

    public void onActionDown(MotionEvent event) {
        touching = true;

        if(cellListener != null) {
            cellListener.onCellTouchDown(this);
        }

        savedMatrix.set(curMatrix);
        downPoint.set(event.getRawX(), event.getRawY());
        touchMode = 5;
    }

    public void onSingleTap(MotionEvent event) {
        savedMatrix.set(curMatrix);
        if(cellListener != null) {
            cellListener.onCellClick(this);
        }
    }

    public void onDoubleTap2() {
        // Opens a 400 ms window, closed by message 1, in which moves and single taps are ignored.
        doubleTapping = true;
        handler.sendEmptyMessageDelayed(1, 400);
        // zoomIn true asks for 2, otherwise 0.5, and the flag then flips for the next double tap.
        float target = getZoomTarget(zoomIn ? 2 : 0.5f);
        if (Float.isNaN(target)) {
            target = zoomIn ? 2 : 0.5f;
        }
        zoomIn = !zoomIn;
        onScaleChanged(target);
    }


    /**
     * Overridable hook; the base only clears touching.
     */
    protected void cancelDrag() {
        touching = false;
    }

    public void setThumbFlag(boolean flag)
    {
        thumbFlag = flag;
    }

    public void setCellListener(CellTouchListener cellListener) {
        this.cellListener = cellListener;
    }

    public boolean setCornerSize(int size) {
        // Clamp to half the smaller side. Example: a 300x200 view limits size 150 to 100.
        int max = getWidth() < getHeight() ? getWidth() / 2 : getHeight() / 2;
        size = size > max ? max : size;
        boolean result;
        // Returns false without change while the current corner exceeds half the view and the new
        // size does not shrink it.
        if((cornerX > getWidth() / 2 || cornerY > getHeight() / 2) && size >= cornerRadius)
            result = false;
        else{
            cornerRadius = size;
            cornerX = cornerY = cornerRadius;
            invalidate();
            result = true;
        }
        return result;
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
        // Needs imagePath set, since the real size is read from that file.
        ImageSize realSize = SizeUtils.limitAspectRatio(BitmapHelper.getImageSize(imagePath));
        if(rotation % 180 != 0)
            realSize = new ImageSize(realSize.height, realSize.width);

        // ratio is laid-out size over real size along the limiting side. Example: 400 laid out
        // over 1600 real gives 0.25.
        if(imageWidth * viewHeight < imageHeight * viewWidth) {
            ratio = (float)imageWidth / realSize.width;
            if(rotation % 180 != 0)
                ratio = (float)imageWidth / realSize.height;
        }else {
            ratio = (float)imageHeight / realSize.height;
            if(rotation % 180 != 0)
                ratio = (float)imageHeight / realSize.width;
        }
    }

    public ArrayList<Rect> getLines() {
        // The cast requires the view to be laid out with FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = left + params.width;
        int bottom = top + params.height;

        ArrayList<Rect> lines = new ArrayList<>();

        // Each edge is a zero-thickness Rect built from the margins and layout size.
        Rect leftLine = new Rect(left, top, left, bottom);
        Rect topLine = new Rect(left, top, right, top);
        Rect rightLine = new Rect(right, top, right, bottom);
        Rect bottomLine = new Rect(left, bottom, right, bottom);
        lines.add(leftLine);
        lines.add(topLine);
        lines.add(rightLine);
        lines.add(bottomLine);
        return lines;
    }

    protected void drawBottomRightCorner(Canvas canvas){
        // Fills the region between the view corner and a quarter arc of radii cornerX and cornerY;
        // arcTo links to the arc start, and close returns to the first point. The other three
        // corners mirror this.
        Path path = new Path();
        path.moveTo(getWidth() - cornerX, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerY);
        RectF rect = new RectF(getWidth() - cornerX * 2, getHeight() - cornerY * 2, getWidth(), getHeight());
        path.arcTo(rect, 0, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    protected void drawBottomLeftCorner(Canvas canvas){
        Path path = new Path();
        path.moveTo(0, getHeight() - cornerY);
        path.lineTo(0, getHeight());
        path.lineTo(0 + cornerX, getHeight());
        RectF rect = new RectF(0, getHeight() - cornerY * 2, 0 + cornerX * 2, getHeight());
        path.arcTo(rect, 90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }

    protected void drawTopLeftCorner(Canvas canvas){
        Path path = new Path();
        path.moveTo(0, cornerY);
        path.lineTo(0, 0);
        path.lineTo(0 + cornerX, 0);
        RectF rect = new RectF(0, 0, 0 + cornerX * 2, 0 + cornerY * 2);
        path.arcTo(rect, -90, -90);
        path.close();
        canvas.drawPath(path, paint);
    }

    protected void drawTopRightCorner(Canvas canvas){
        Path path = new Path();
        path.moveTo(getWidth(), cornerY);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerX, 0);
        RectF rect = new RectF(getWidth() - cornerX * 2, 0, getWidth(), 0 + cornerY * 2);
        path.arcTo(rect, -90, 90);
        path.close();
        canvas.drawPath(path, paint);
    }
}
