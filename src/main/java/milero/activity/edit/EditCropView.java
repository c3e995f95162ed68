/*
 * Overlays a movable, resizable crop box on an image area: a RelativeLayout holding one box view
 * and four corner-handle views, all sharing one touch listener. Dragging the box or a handle
 * produces candidate edges. For a handle, the edges are first fitted to the fixed ratio of the
 * current CropType. relocateGrid then clamps them into imageViewRect and stores them in gridRect.
 * While a finger moves, views are placed directly with layout(); on release the position is
 * written into layout params and the CropOnRectChangeListener is told. dispatchDraw paints the
 * dimmed surround, border, thirds lines and handle bitmaps from gridRect, and one setImageViewRect
 * overload must run first because imageViewRect starts empty and every clamp reads it.
 */
package milero.activity.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.utils.BitmapHelper;

import milero.activity.R;

/**
 * 改图裁剪控件，主要负责：
 * 1、显示裁剪区域，支持裁剪区域的拖动定位，
 * 2、指定裁剪区域比例，支持四角调整大小分别缩放裁剪区域大小
 *
 */
public class EditCropView extends RelativeLayout {

    /**裁剪模板自由比例*/
    public static final byte CROP_RATIO_FREE = 0;
    /**裁剪模板1:1*/
    public static final byte CROP_RATIO_1_1 = 1;
    /**裁剪模板4:3*/
    public static final byte CROP_RATIO_4_3 = 2;
    /**裁剪模板6:4*/
    public static final byte CROP_RATIO_6_4 = 3;
    /**裁剪模板16:9*/
    public static final byte CROP_RATIO_16_9 = 4;
    /**未设置的裁剪比例*/
    public static final byte CROP_NONE = -1;

    /**拖拉的可调整的点的大小*/
    private static final int GRID_DOT_SIZE = 50;
    /**拖拉的可调整的点的半径*/
    private static final int GRID_DOT_SIZE_HALF = 25;
    //DefaultGridSize must be greater than MinGridSize
    /**默认裁剪图像框大小*/
    private static final int DEFAULT_GRID_SIZE = 200;
    /**最小的裁剪图像框大小*/
    private static final int MIN_GRID_SIZE = 80;

    //--grid  id---------------------
    /**裁剪框视图*/
    private static final int GRID_VIEW_ID = 1043152;
    /**裁剪框左上角视图*/
    private static final int GRID_DOT_VIEW_ID_LT = 1043153;
    /**裁剪框右上角视图*/
    private static final int GRID_DOT_VIEW_ID_RT = 1043154;
    /**裁剪框左下角视图*/
    private static final int GRID_DOT_VIEW_ID_LB = 1043155;
    /**裁剪框右下角视图*/
    private static final int GRID_DOT_VIEW_ID_RB = 1043156;
    /**角的中线可拖动视图id集合*/
    private static final int GRID_DOT_VIEW_ID[] = {
        GRID_DOT_VIEW_ID_LT, GRID_DOT_VIEW_ID_RT,
        GRID_DOT_VIEW_ID_LB, GRID_DOT_VIEW_ID_RB,
        };

    //--grid color-------------------
    /**裁剪框区域背景颜色*/
    private final static int BACKGROUD_COLOR = 0xAA222222;
    /**裁剪框区域线条颜色*/
    private final static int LINE_COLOR_MID = 0xBBBBBBBB;
    /**裁剪框区域边界线条颜色*/
    private final static int LINE_COLOR_BORDER = 0xFFEDEDED;

    //--grid relative----------------
    private int minGridWidth;
    /**
     * Together with minGridWidth, the smallest size a handle drag may leave; both start at
     * MIN_GRID_SIZE and one axis is shrunk to keep a fixed ratio in setImageViewRect.
     */
    private int minGridHeight;
    /**
     * Current box size; relocateGrid uses gridW/gridH to keep the size while shifting and as the
     * layout-param width and height, so they must follow every change to gridRect's size.
     */
    private int gridW;
    private int gridH;
    /**当前选中的可拖动的点的索引*/
    private int checkedDotIndex = -1;
    /**缩放比例*/
    private float scaleRatio = Float.NaN;

    /**裁剪比例类型*/
    private CropType currentCropType;

    //----------------------------------------------------------
    private Rect imageViewRect;
    /**当前裁剪区域*/
    private Rect gridRect;
    /**
     * Set true by every drag move or release of the box or a handle; only setCropRectChangedByUser
     * clears it.
     */
    private boolean cropRectChangedByUser;

    /**
     * May be null; it is only called from the layout-param branch of relocateGrid.
     */
    private CropOnRectChangeListener onChangeListener;

    /**
     * Box view that receives drags for moving; it carries the popup background bitmap when one is
     * set.
     */
    private View gridView;
    /**
     * Handle views in LT, RT, LB, RB order; each is tagged with its index, the same index
     * dispatchDraw compares with checkedDotIndex.
     */
    private View gridDots[];
    /**
     * Normal and touched handle images at index 0 and 1, decoded on the first
     * setVisibility(VISIBLE).
     */
    private Bitmap dotBitmap[];
    /**当前弹出的裁剪框的背景图*/
    private Bitmap mBmpCroppedPopupView;

    /**
     * 裁剪框五个视图（裁剪框、左上角、右上角、左下角、右下角）
     * 滑动触摸监听
     */
    OnTouchListener onTouchListener = new OnTouchListener() {
        // Candidate edges during a handle drag, shared with the resetByRatio helpers, which adjust
        // them in place.
        int r, b, l, t;
        // Offsets recorded on ACTION_DOWN: [0] is the finger's x inside the touched view, [1] the
        // raw y minus the view's top; later raw positions minus these give the view's new
        // position.
        int[] temp = {0, 0};
        public boolean onTouch(View v, MotionEvent event) {
            // Both the box and the handles use this listener, so the touched view decides between
            // moving and resizing.
            if (v == gridView) {
                //裁剪框滑动
                final int eventaction = event.getAction();
                final int X = Math.round(event.getRawX());
                final int Y = Math.round(event.getRawY());
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN://手指按下屏幕
                        temp[0] = Math.round(event.getX());
                        temp[1] = Y - v.getTop();
                        break;
                    case MotionEvent.ACTION_MOVE://手指在屏幕上滑动
                        cropRectChangedByUser = true;
                        // A move keeps gridW/gridH and only shifts the box; this relocateGrid form
                        // clamps the shift and, while visible, places views with layout() and does
                        // not notify the listener.
                        relocateGrid(X - temp[0], Y - temp[1]);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN://另一个手指按在屏幕上
                        break;
                    case MotionEvent.ACTION_POINTER_UP://另一个手指离开屏幕
                        break;
                    case MotionEvent.ACTION_UP://手指离开屏幕
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        cropRectChangedByUser = true;
                        // On release the current gridRect is committed through layout params,
                        // which also fires the change listener.
                        relocateGrid(true);
                        break;
                }
            } else {
                //裁剪框左上角、右上角、左下角、右下角滑动
                final int X = Math.round(event.getRawX());
                final int Y = Math.round(event.getRawY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://手指按下屏幕
                        // The tag holds the handle index 0..3; the redraw switches that handle to
                        // the touched bitmap.
                        checkedDotIndex = (Integer) v.getTag();
                        //if CheckedIndex is not -1, it will draw dot bitmap as touched bitmap
                        invalidate();
                        temp[0] = Math.round(event.getX());
                        temp[1] = Y - v.getTop();
                        break;
                    case MotionEvent.ACTION_MOVE://手指在屏幕上滑动
                        switch (v.getId()) {
                            case GRID_DOT_VIEW_ID_LT://左上角
                                // Handles are GRID_DOT_SIZE square and centred on their corner, so
                                // a left/top edge lies GRID_DOT_SIZE_HALF inside the handle and a
                                // right/bottom edge at the handle's width/height minus that half;
                                // the edges not under the finger stay at gridRect.
                                l = X - temp[0] + GRID_DOT_SIZE_HALF;
                                t = Y - temp[1] + GRID_DOT_SIZE_HALF;
                                r = gridRect.right;
                                b = gridRect.bottom;
                                // Ratio fitting runs first; the minimum-size checks then work per
                                // axis and leave an edge at its current gridRect value if that
                                // dimension would be too small.
                                resetByRatioLT();
                                if (r - l < minGridWidth)
                                    l = gridRect.left;
                                if (b - t < minGridHeight)
                                    t = gridRect.top;
                                break;
                            case GRID_DOT_VIEW_ID_RT://右上角
                                l = gridRect.left;
                                t = Y - temp[1] + GRID_DOT_SIZE_HALF;
                                r = X - temp[0] + v.getWidth() - GRID_DOT_SIZE_HALF;
                                b = gridRect.bottom;
                                resetByRatioRT();
                                if (r - l < minGridWidth)
                                    r = gridRect.right;
                                if (b - t < minGridHeight)
                                    t = gridRect.top;
                                break;
                            case GRID_DOT_VIEW_ID_LB://左下角
                                l = X - temp[0] + GRID_DOT_SIZE_HALF;
                                t = gridRect.top;
                                r = gridRect.right;
                                b = Y - temp[1] + v.getHeight() - GRID_DOT_SIZE_HALF;
                                resetByRatioLB();
                                if (r - l < minGridWidth)
                                    l = gridRect.left;
                                if (b - t < minGridHeight)
                                    b = gridRect.bottom;
                                break;
                            case GRID_DOT_VIEW_ID_RB://右下角
                                l = gridRect.left;
                                t = gridRect.top;
                                r = X - temp[0] + v.getWidth() - GRID_DOT_SIZE_HALF;
                                b = Y - temp[1] + v.getHeight() - GRID_DOT_SIZE_HALF;
                                resetByRatioRB();
                                if (r - l < minGridWidth)
                                    r = gridRect.right;
                                if (b - t < minGridHeight)
                                    b = gridRect.bottom;
                                break;
                            default:
                                break;
                        }
                        cropRectChangedByUser = true;
                        // resize is true here, so an edge clamped to imageViewRect sets the
                        // opposite edge back to its gridRect value instead of shifting by
                        // gridW/gridH.
                        relocateGrid(l, t, r, b);
                        // gridW/gridH must follow the new size because the commit on release
                        // writes them into the box's layout params.
                        gridW = gridRect.width();
                        gridH = gridRect.height();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN://另一个手指按在屏幕上
                        break;
                    case MotionEvent.ACTION_POINTER_UP://另一个手指离开屏幕
                        break;
                    case MotionEvent.ACTION_UP://手指离开屏幕
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // Clearing the index and invalidating redraws every handle with the normal
                        // bitmap.
                        checkedDotIndex = -1;
                        cropRectChangedByUser = true;
                        relocateGrid(true);
                        invalidate();
                        break;
                }
            }
            // Consuming every event keeps the rest of the gesture coming to this listener.
            return true;
        }

        // 根据固定比例调整左上角坐标以及宽高
        private void resetByRatioLT() {
            // A null type or a negative ratio (free mode) leaves the dragged edges unchanged.
            // Otherwise the width sets the height with the bottom-right corner fixed, and a top
            // above the image is pinned with the width recomputed. Example at 4:3 with right 400,
            // bottom 300, left 100: width 300 gives height 225, so top is 75. If the image top is
            // 100, top becomes 100, height 200, width round(266.7)=267, and left 133.
            if (currentCropType == null || currentCropType.ratio < 0.0f) {
                return;
            }
            l = Math.max(l, imageViewRect.left);
            int tW = r - l;
            int tH = Math.round(tW / currentCropType.ratio);
            t = b - tH;
            if (t < imageViewRect.top) {
                t = imageViewRect.top;
                tH = b - t;
                tW = Math.round(tH * currentCropType.ratio);
                l = r - tW;
            }
        }
        // 根据固定比例调整右上角坐标以及宽高
        private void resetByRatioRT() {
            // Like the top-left case but the bottom-left corner stays fixed: right is clamped to
            // the image first, and if the top hits the image edge, right is recomputed from left.
            if (currentCropType == null || currentCropType.ratio < 0.0f) {
                return;
            }
            r = Math.min(r, imageViewRect.right);
            int tW = r - l;
            int tH = Math.round(tW / currentCropType.ratio);
            t = b - tH;
            if (t < imageViewRect.top) {
                t = imageViewRect.top;
                tH = b - t;
                tW = Math.round(tH * currentCropType.ratio);
                r = l + tW;
            }
        }
        // 根据固定比例调整左下角坐标以及宽高
        private void resetByRatioLB() {
            // Top-right corner stays fixed: the width sets the bottom, and a bottom past the image
            // is pinned there while left is recomputed from right.
            if (currentCropType == null || currentCropType.ratio < 0.0f) {
                return;
            }
            l = Math.max(l, imageViewRect.left);
            int tW = r - l;
            int tH = Math.round(tW / currentCropType.ratio);
            b = t + tH;
            if (b > imageViewRect.bottom) {
                b = imageViewRect.bottom;
                tH = b - t;
                tW = Math.round(tH * currentCropType.ratio);
                l = r - tW;
            }
        }
      // 根据固定比例调整右下角坐标以及宽高
        private void resetByRatioRB() {
            // Top-left corner stays fixed: right is clamped, the width sets the bottom, and a
            // bottom past the image is pinned there while right is recomputed from left.
            if (currentCropType == null || currentCropType.ratio < 0.0f) {
                return;
            }
            r = Math.min(r, imageViewRect.right);
            int tW = r - l;
            int tH = Math.round(tW / currentCropType.ratio);
            b = t + tH;
            if (b > imageViewRect.bottom) {
                b = imageViewRect.bottom;
                tH = b - t;
                tW = Math.round(tH * currentCropType.ratio);
                r = l + tW;
            }
        }
    };


    /**
     * Builds the view with no change listener.
     */
    public EditCropView(Context context) {
        this(context, null);
    }

    public EditCropView(Context context, CropOnRectChangeListener onChangeListener) {
        super(context);
        this.onChangeListener = onChangeListener;
        init();
    }

    private void init() {
        // Fills the parent and starts hidden; the box and handles get ids, so the listener can
        // tell the handles apart, and index tags.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        this.setLayoutParams(layoutParams);
        // Runs before gridView exists, which is why the setVisibility override checks gridView for
        // null.
        setVisibility(View.GONE);

        // Defaults until a setImageViewRect call sizes the box.
        gridW = DEFAULT_GRID_SIZE;
        gridH = DEFAULT_GRID_SIZE;
        minGridHeight = MIN_GRID_SIZE;
        minGridWidth = MIN_GRID_SIZE;

        gridView = new View(getContext());
        gridView.setId(GRID_VIEW_ID);
        LayoutParams lp = new LayoutParams(gridW, gridH);
        gridView.setLayoutParams(lp);
        this.addView(gridView);

        // Neither view has been laid out yet, so gridRect starts as 0,0,0,0, the same as the empty
        // imageViewRect.
        imageViewRect = new Rect();
        gridRect = new Rect();
        gridRect.left = gridView.getLeft();
        gridRect.right = gridView.getRight();
        gridRect.top = gridView.getTop();
        gridRect.bottom = gridView.getBottom();
        gridDots = new View[4];
        for (int i = 0; i < gridDots.length; i++) {
            gridDots[i] = new View(getContext());
            gridDots[i].setId(GRID_DOT_VIEW_ID[i]);
            // Read back as checkedDotIndex on ACTION_DOWN.
            gridDots[i].setTag(i);
            gridDots[i].setLayoutParams(new LayoutParams(
                    GRID_DOT_SIZE, GRID_DOT_SIZE));
            this.addView(gridDots[i]);
            gridDots[i].setOnTouchListener(onTouchListener);
        }
        gridView.setOnTouchListener(onTouchListener);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the overlay below paints over the box's background bitmap.
        super.dispatchDraw(canvas);

        // 绘制背景、网格、圆点
        Paint paint = new Paint();
        // 绘制背景
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUD_COLOR);
        // Four bands dim the image outside the box without overlap: the full-width band above it,
        // the bands left and right of it down to the image bottom, then the strip under it between
        // its sides.
        Rect r = new Rect(imageViewRect.left, imageViewRect.top, imageViewRect.right, gridRect.top);
        canvas.drawRect(r, paint);
        r = new Rect(imageViewRect.left, gridRect.top, gridRect.left, imageViewRect.bottom);
        canvas.drawRect(r, paint);
        r = new Rect(gridRect.right, gridRect.top, imageViewRect.right, imageViewRect.bottom);
        canvas.drawRect(r, paint);
        r = new Rect(gridRect.left, gridRect.bottom, gridRect.right, imageViewRect.bottom);
        canvas.drawRect(r, paint);

        // 绘制边框
        paint.setColor(LINE_COLOR_BORDER);
        canvas.drawLine(gridRect.left, gridRect.top, gridRect.left, gridRect.bottom, paint);
        canvas.drawLine(gridRect.left, gridRect.top, gridRect.right, gridRect.top, paint);
        // Right and bottom lines are drawn one pixel in so they fall inside the box.
        canvas.drawLine(gridRect.right - 1, gridRect.top, gridRect.right - 1, gridRect.bottom,
                paint);
        canvas.drawLine(gridRect.left, gridRect.bottom - 1, gridRect.right, gridRect.bottom - 1,
                paint);

        // 绘制中线
        paint.setColor(LINE_COLOR_MID);
        // Thirds lines: a box with left 100 and width 300 gives step 100, so x1 is 200 and x2 is
        // 300; rows use the height the same way.
        float step = gridRect.width() / 3.0f;
        float x1 = gridRect.left + step;
        float x2 = x1 + step;
        step = gridRect.height() / 3.0f;
        float y1 = gridRect.top + step;
        float y2 = y1 + step;
        canvas.drawLine(x1, gridRect.top, x1, gridRect.bottom, paint);
        canvas.drawLine(x2, gridRect.top, x2, gridRect.bottom, paint);
        canvas.drawLine(gridRect.left, y1, gridRect.right, y1, paint);
        canvas.drawLine(gridRect.left, y2, gridRect.right, y2, paint);

        // 绘制固定的角控件
        paint.setColor(0xFFFFFFFF);
        // The bitmaps exist only after the first setVisibility(VISIBLE); until then no handles are
        // drawn.
        if (dotBitmap != null) {
            // Half the normal bitmap's size centres each handle image on its corner, and the
            // touched image uses the same offsets; indices 0..3 match the handle tags.
            int w = dotBitmap[0].getWidth() / 2;
            int h = dotBitmap[0].getHeight() / 2;
            canvas.drawBitmap(getDotBitmap(checkedDotIndex == 0), gridRect.left - w, gridRect.top - h, paint);
            canvas.drawBitmap(getDotBitmap(checkedDotIndex == 1), gridRect.right - w, gridRect.top - h, paint);
            canvas.drawBitmap(getDotBitmap(checkedDotIndex == 2), gridRect.left - w, gridRect.bottom - h, paint);
            canvas.drawBitmap(getDotBitmap(checkedDotIndex == 3), gridRect.right - w, gridRect.bottom - h, paint);
        }
    }



    @Override
    public void setVisibility(int visibility) {
        // Showing loads the handle bitmaps once; hiding removes the box background and recycles
        // the popup bitmap this view holds.
        if (visibility == VISIBLE) {
            initDotBitmap();
        } else {
            if (gridView != null) {
                gridView.setBackgroundDrawable(null);
                if (mBmpCroppedPopupView != null && !mBmpCroppedPopupView.isRecycled()) {
                    mBmpCroppedPopupView.recycle();
                    mBmpCroppedPopupView = null;
                }
            }
        }
        super.setVisibility(visibility);
    }

    /**
     * Returns the live Rect that relocateGrid keeps rewriting, not a copy.
     */
    public Rect getGridRect() {
        return gridRect;
    }

    public boolean isCropRectChangedByUser() {
        return cropRectChangedByUser;
    }

    public void setCropRectChangedByUser(boolean cropRectChangedByUser) {
        this.cropRectChangedByUser = cropRectChangedByUser;
    }

    /**
     * 指定旋转区域的图像的左、上、右、下实际坐标位置和最终裁剪的区域
     * @param l 左到View的距离
     * @param t 顶部到View的距离
     * @param r 右到View的距离
     * @param b 底部到View的距离
     * @param gridRect 当前显示的裁剪区域
     */
    public void setImageViewRect(int l, int t, int r, int b, Rect gridRect) {
        // The parameter shadows the field: its left/top are taken relative to l and t, its size
        // becomes gridW/gridH, and the crop type is left as it was. A null rect returns before
        // imageViewRect changes.
        if (gridRect == null)
            return;
        imageViewRect.left = l;
        imageViewRect.top = t;
        imageViewRect.right = r;
        imageViewRect.bottom = b;

        gridW = gridRect.width();
        gridH = gridRect.height();

        // resetViewLocation is false here, so while visible the box is placed with layout() and
        // the listener is not called; while hidden it goes through layout params and notifies.
        relocateGrid(l + gridRect.left, t + gridRect.top);
    }

    /**
     * 指定旋转区域的图像的左、上、右、下实际坐标位置和裁剪类型
     * @param l 左 到View 的距离
     * @param top 顶部 到View 的距离
     * @param r 右 到View 的距离
     * @param b 底部 到View 的距离
     * @param cropRatioType 裁剪类型 {@link #CROP_RATIO_4_3}
     */
    public void setImageViewRect(int l, int top, int r, int b, byte cropRatioType) {
        imageViewRect.left = l;
        imageViewRect.top = top;
        imageViewRect.right = r;
        imageViewRect.bottom = b;

        // Unknown type bytes fall through to free mode.
        currentCropType = CropType.getCropType(cropRatioType);

        // Starts from the whole image area; a fixed ratio then cuts one dimension so the box is
        // the largest rect of that ratio that fits.
        gridW = imageViewRect.width();
        gridH = imageViewRect.height();

        minGridHeight = MIN_GRID_SIZE;
        minGridWidth = MIN_GRID_SIZE;

        // Example with an 800x600 image at 16:9 (about 1.778): 600*1.778 rounds to 1067, over 800,
        // so the height becomes round(800/1.778)=450 and the width stays 800. The minimums follow
        // the same rule: 80*1.778 rounds to 142, over 80, so the minimum height becomes 45 and the
        // minimum width stays 80.
        if (currentCropType.ratio > 0.0f) {
            int t = Math.round(gridH * currentCropType.ratio);
            if (t > gridW) {
                gridH = Math.round(gridW / currentCropType.ratio);
            } else {
                gridW = t;
            }
            t = Math.round(minGridHeight * currentCropType.ratio);
            if (t > minGridWidth) {
                minGridHeight = Math.round(minGridWidth / currentCropType.ratio);
            } else {
                minGridWidth = t;
            }
            minGridHeight = Math.min(minGridHeight, MIN_GRID_SIZE);
            minGridWidth = Math.min(minGridWidth, MIN_GRID_SIZE);
        }

        // Centres the box: in the example above, x = 0 and y = (600-450)/2 = 75.
        int w, h, x, y;
        w = r - l;
        h = b - top;
        x = (w - gridW) / 2;
        y = (h - gridH) / 2;
        // resetViewLocation is true, so layout params are written and the listener fires even
        // while visible.
        relocateGrid(l + x, top + y, l + x + gridW, top + y + gridH, false, true);
    }

    /**采用自由裁剪模式*/
    public void setRatioTypeToFree() {
        // Only switches the mode and restores the minimums; the box keeps its size and position.
        currentCropType = CropType.getCropType(CROP_RATIO_FREE);
        minGridHeight = MIN_GRID_SIZE;
        minGridWidth = MIN_GRID_SIZE;
    }

    public CropType getCurrentCropType() {
        return currentCropType;
    }

    /**设置裁剪类型为null*/
    public void setCropTypeNull() {
        // With no type, handle drags skip ratio fitting and getResultSizeText returns null.
        currentCropType = null;
    }

    /**
     * Takes ownership of bmp: any previous bitmap is recycled here, and this one later when the
     * view is hidden or the box is dragged. It fades in over 300 ms as the box background.
     */
    public void setCropViewBackgroundBitmap(Bitmap bmp) {
        if (mBmpCroppedPopupView != null && !mBmpCroppedPopupView.isRecycled()) {
            mBmpCroppedPopupView.recycle();
        }
        mBmpCroppedPopupView = bmp;
        Animation anim = new AlphaAnimation(0, 1);
        anim.setDuration(300L);
        gridView.clearAnimation();
        gridView.setAnimation(anim);
        gridView.setBackgroundDrawable(new BitmapDrawable(bmp));
    }

    /**
     * 设置原始图像根据适配ImageView图像区域而进行的缩放比例
     * @param scaleRatio 缩放比例
     */
    public void setImageScaleRatio(float scaleRatio) {
        // NaN, the initial value, means unset and makes getResultSizeText return null; otherwise
        // box pixels are divided by it to get source-image pixels.
        this.scaleRatio = scaleRatio;
    }

    /**
     * Shifts the box to l, t and keeps its size.
     */
    private void relocateGrid(int l, int t) {
        relocateGrid(l, t, l + gridW, t + gridH, false, false);
    }

    /**
     * Handle-drag form: edges are used as given, and a clamped edge takes its opposite from
     * gridRect.
     */
    private void relocateGrid(int l, int t, int r, int b) {
        relocateGrid(l, t, r, b, true, false);
    }

    /**
     * Re-applies the current gridRect; with true it commits to layout params and notifies the
     * listener.
     */
    private void relocateGrid(boolean resetViewLocation) {
        relocateGrid(gridRect.left, gridRect.top, gridRect.right, gridRect.bottom, false, resetViewLocation);
    }

    /**
     * 设置裁剪区域的位置
     * @param l 裁剪区域左边
     * @param t 裁剪区域顶部
     * @param r 裁剪区域右边
     * @param b 裁剪区域底部
     * @param resize 是否改变大小
     * @param resetViewLocation 是否通过布局参数重新设置视图位置
     */
    private void relocateGrid(int l, int t, int r, int b, boolean resize, boolean resetViewLocation) {
        // Each edge past imageViewRect is pinned to it. When moving, the opposite edge is placed
        // gridW/gridH away so the size is kept: with an image left of 50, a move to l = 30 at
        // width 200 gives 50..250. When resizing, the opposite edge returns to its gridRect value.
        if (l < imageViewRect.left) {
            l = imageViewRect.left;
            r = resize ? gridRect.right : l + gridW;
        }
        if (t < imageViewRect.top) {
            t = imageViewRect.top;
            b = resize ? gridRect.bottom : t + gridH;
        }
        if (r > imageViewRect.right) {
            r = imageViewRect.right;
            l = resize ? gridRect.left : r - gridW;
        }
        if (b > imageViewRect.bottom) {
            b = imageViewRect.bottom;
            t = resize ? gridRect.top : b - gridH;
        }

        // Layout params are used when committing or while hidden; during a visible drag, layout()
        // calls place the views at once.
        boolean isLayoutCrop = resetViewLocation || getVisibility() != View.VISIBLE;

        // A direct drag removes the popup background and recycles its bitmap; commits through
        // layout params leave it in place.
        if (!isLayoutCrop && gridView.getBackground() != null) {
            gridView.setBackgroundDrawable(null);
            if (mBmpCroppedPopupView != null && !mBmpCroppedPopupView.isRecycled()) {
                mBmpCroppedPopupView.recycle();
                mBmpCroppedPopupView = null;
            }
        }

        gridRect.left = l;
        gridRect.top = t;
        gridRect.right = r;
        gridRect.bottom = b;
        if (isLayoutCrop) {
            // Margins put the box at gridRect's top-left, but width and height come from
            // gridW/gridH, so those must already match the box size.
            LayoutParams lp = (LayoutParams) gridView.getLayoutParams();
            lp.setMargins(gridRect.left, gridRect.top,
                    lp.rightMargin, lp.bottomMargin);
            lp.width = gridW;
            lp.height = gridH;
            gridView.setLayoutParams(lp);

            // Each handle is offset by half its size so its centre lies on its corner.
            lp = (LayoutParams) gridDots[0].getLayoutParams();
            lp.setMargins(gridRect.left - GRID_DOT_SIZE_HALF, gridRect.top - GRID_DOT_SIZE_HALF, 0, 0);
            lp.width = lp.height = GRID_DOT_SIZE;
            gridDots[0].setLayoutParams(lp);

            lp = (LayoutParams) gridDots[1].getLayoutParams();
            lp.setMargins(gridRect.right - GRID_DOT_SIZE_HALF, gridRect.top - GRID_DOT_SIZE_HALF, 0, 0);
            lp.width = lp.height = GRID_DOT_SIZE;
            gridDots[1].setLayoutParams(lp);

            lp = (LayoutParams) gridDots[2].getLayoutParams();
            lp.setMargins(gridRect.left - GRID_DOT_SIZE_HALF, gridRect.bottom - GRID_DOT_SIZE_HALF, 0, 0);
            lp.width = lp.height = GRID_DOT_SIZE;
            gridDots[2].setLayoutParams(lp);

            lp = (LayoutParams) gridDots[3].getLayoutParams();
            lp.setMargins(gridRect.right - GRID_DOT_SIZE_HALF, gridRect.bottom - GRID_DOT_SIZE_HALF, 0, 0);
            lp.width = lp.height = GRID_DOT_SIZE;
            gridDots[3].setLayoutParams(lp);

            // cropRect change listener
            if (onChangeListener != null) {
                // Receives the live gridRect and imageViewRect objects.
                onChangeListener.onCropRectChange(gridRect, imageViewRect);
            }
        } else {
            // These positions are not stored in layout params until the next commit through
            // relocateGrid(true) or a reset.
            gridView.layout(gridRect.left, gridRect.top, gridRect.right, gridRect.bottom);
            gridDots[0].layout(gridRect.left - GRID_DOT_SIZE_HALF, gridRect.top - GRID_DOT_SIZE_HALF, gridRect.left + GRID_DOT_SIZE_HALF, gridRect.top + GRID_DOT_SIZE_HALF);
            gridDots[1].layout(gridRect.right - GRID_DOT_SIZE_HALF, gridRect.top - GRID_DOT_SIZE_HALF, gridRect.right + GRID_DOT_SIZE_HALF, gridRect.top + GRID_DOT_SIZE_HALF);
            gridDots[2].layout(gridRect.left - GRID_DOT_SIZE_HALF, gridRect.bottom - GRID_DOT_SIZE_HALF, gridRect.left + GRID_DOT_SIZE_HALF, gridRect.bottom + GRID_DOT_SIZE_HALF);
            gridDots[3].layout(gridRect.right - GRID_DOT_SIZE_HALF, gridRect.bottom - GRID_DOT_SIZE_HALF, gridRect.right + GRID_DOT_SIZE_HALF, gridRect.bottom + GRID_DOT_SIZE_HALF);
        }
    }


    /**
     * Decodes both images once; they are kept across hide and show.
     */
    private void initDotBitmap() {
        if (dotBitmap == null) {
            dotBitmap = new Bitmap[2];
            dotBitmap[0] = BitmapFactory.decodeResource(
                    getContext().getResources(), R.drawable.edit_crop_grid_dot_normal);
            dotBitmap[1] = BitmapFactory.decodeResource(
                    getContext().getResources(), R.drawable.edit_crop_grid_dot_touch);
        }
    }

    /**
     * Index 1 is the touched image and 0 the normal one; dotBitmap must already be loaded.
     */
    private Bitmap getDotBitmap(boolean touch) {
        return dotBitmap[touch ? 1 : 0];
    }

    /**
     * Converts the box size to source pixels by dividing by scaleRatio, e.g. 300x225 at 0.5 gives
     * 600x450. It then passes that size and the type's ratio terms to
     * EditUtils.adjustSizeByRatioConstraint and formats the result as width*height. Returns null
     * if scaleRatio is NaN, no type is set, or the helper returns null.
     */
    String getResultSizeText() {
        if (!Float.isNaN(scaleRatio) && currentCropType != null) {
            BitmapHelper.Size size = EditUtils.adjustSizeByRatioConstraint((int) (gridRect.width() / scaleRatio), (int) (gridRect.height() / scaleRatio), currentCropType.minW, currentCropType.minH, 0);
            if (size != null) {
                return size.width + "*" + size.height;
            }
        }
        return null;
    }


    /**
     * 裁剪类型
     * 不同的裁剪类型其核心实现都是保持原有的宽高比例进行裁剪操作
     */
    public static class CropType {
        /**宽高比*/
        float ratio;
        /**
         * minW/minH hold the ratio terms passed to the constructor, such as 16 and 9, or -1 in
         * free mode.
         */
        int minW;
        int minH;

        /**
         * Returns a new instance on each call; CROP_RATIO_6_4 is built as 3:2, the same ratio, so
         * its terms are 3 and 2.
         */
        private static CropType getCropType(byte type) {
            CropType cropType;
            switch (type) {
                case CROP_RATIO_1_1:
                    cropType = new CropType(1, 1);
                    break;
                case CROP_RATIO_4_3:
                    cropType = new CropType(4, 3);
                    break;
                case CROP_RATIO_6_4:
                    cropType = new CropType(3, 2);
                    break;
                case CROP_RATIO_16_9:
                    cropType = new CropType(16, 9);
                    break;
                case CROP_RATIO_FREE:
                default://自由裁剪
                    cropType = new CropType(-1, -1);
                    break;
            }
            return cropType;
        }

        private CropType(int w, int h) {
            minW = w;
            minH = h;
            // A negative term gives ratio -1, which each ratio check in this view treats as free
            // mode; 4:3 gives about 1.333.
            ratio = w >= 0 && h >= 0 ? (float) minW / minH : -1.0f;
        }
    }

    /**
     * 裁剪框变化的自定义事件响应接口
     */
    public interface CropOnRectChangeListener {
        /**
         * Called after the box is committed through layout params; both rects are the view's live
         * objects, so later changes show through them.
         */
        void onCropRectChange(Rect cropRect, Rect imageRect);
    }
}
