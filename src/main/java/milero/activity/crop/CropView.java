/*
 * Shows a resizable crop rectangle over an image area. A draggable centre view and four corner
 * handle views share one touch listener, and every change goes through layoutCropRect, which
 * clamps the rectangle to imageBounds, stores it in gridRect and places the views. During drags on
 * a visible view the views are laid out directly and the background bitmap is dropped; every other
 * change rewrites the layout params and passes gridRect and imageBounds to the callback.
 * dispatchDraw then shades the image outside gridRect and draws the border, a thirds grid and the
 * handle bitmaps. Handle drags read cropType, which setCropRectWithType or resetToFreeCrop set.
 */
package milero.activity.crop;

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
import android.widget.RelativeLayout;

import app.util.BitmapHelper.ImageSize;
import milero.R;

public class CropView extends RelativeLayout {

    /**
     * Aspect ratio kept as a pair plus their quotient; a ratio of -1 marks free crop, and the drag
     * helpers and rotateCropRect test its sign.
     */
    public static class CropType {
        int ratioX;
        int ratioY;
        float ratio;

        private CropType(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
            // Free crop is passed as -1, -1 and lands in the else branch with ratio -1; (16, 9)
            // gives about 1.778.
            if (ratioX >= 0 && ratioY >= 0) {
                this.ratio = (float) ratioX / ratioY;
            } else {
                this.ratio = -1;
            }
        }

        /**
         * Codes 0 to 4 map to free, 1:1, 4:3, 16:9 and 2:1. Any other code falls back to free
         * crop.
         */
        static private CropType fromCode(byte code) {

            switch (code) {
                case 0:
                    return new CropType(-1, -1);
                case 1:
                    return new CropType(1, 1);
                case 2:
                    return new CropType(4, 3);
                case 3:
                    return new CropType(16, 9);
                case 4:
                    return new CropType(2, 1);
            }

            return new CropType(-1, -1);
        }
    }

    /**
     * Called only from the layout-params branch of layoutCropRect, with the live gridRect and
     * imageBounds objects, which later layouts change in place.
     */
    public interface CropCallback {

        void onCropRectChanged(Rect gridRect, Rect imageRect);

    }

    /**
     * Size kept when the whole rectangle is moved, and the size written into the crop area's
     * layout params; handle drags refresh it from gridRect after each move.
     */
    private int cropWidth;
    private int cropHeight;

    /**
     * Smallest size a handle drag may leave; a move below it puts that edge back where gridRect
     * had it.
     */
    private int minWidth, minHeight;

    /**
     * Current crop rectangle in this view's coordinates; getGridRect hands out this same object.
     */
    private Rect gridRect;
    /**
     * Where the image lies in this view; clamping keeps gridRect inside it, and dispatchDraw
     * shades only within it.
     */
    private Rect imageBounds;
    private View cropArea;

    private CropType cropType;

    private View[] handles;
    /**
     * Index (0 to 3) of the handle being held, or -1 for none; dispatchDraw shows the pressed
     * bitmap for that index.
     */
    private int touchedHandle = -1;
    /**
     * Index 0 is the normal image and index 1 the pressed one; null until the view is first made
     * visible.
     */
    private Bitmap[] handleBitmaps;

    private CropCallback callback;
    private Bitmap backgroundBitmap;

    // view ids of the top-left, top-right, bottom-left and bottom-right handles
    private static final int[] handleIds = new int[]{
            1043153,
            1043154,
            1043155,
            1043156
    };

    /**
     * Set on every move and release of the crop area or a handle; it goes back to false only
     * through the setter.
     */
    private boolean cropRectChangedByUser;

    /**
     * Serves both the crop area and the four handles; the left/top/right/bottom fields are scratch
     * values for one handle move, filled and then passed to setCropRectClamped.
     */
    private class CropTouchListener implements View.OnTouchListener {

        /**
         * Where the finger went down inside the touched view, so the view keeps that offset from
         * the finger while it moves.
         */
        int[] touchOffset = new int[]{0, 0};
        int left, right, top, bottom;

        /**
         * With a fixed ratio, keeps right and top, derives bottom from the width, and if that
         * passes the image bottom, pins bottom and derives left from the height instead. With
         * ratio 1, top 100, right 300 and left 120, bottom becomes 280; with imageBounds.bottom
         * 250 it becomes 250 and left becomes 300 - 150 = 150.
         */
        private void dragBottomLeft() {
            // Free crop leaves the corner where the finger put it.
            if (cropType.ratio < 0) return;

            left = Math.max(left, imageBounds.left);
            int newBottom = top + Math.round((right - left) / cropType.ratio);
            if (newBottom > imageBounds.bottom) {
                bottom = imageBounds.bottom;
                left = right - Math.round((bottom - top) * cropType.ratio);
            } else {
                bottom = newBottom;
            }
        }

        /**
         * Counterpart of dragBottomLeft for the top edge: right and bottom stay, and top is
         * derived as bottom minus the width over the ratio.
         */
        private void dragTopLeft() {
            if (cropType.ratio < 0) return;

            left = Math.max(left, imageBounds.left);
            int newTop = bottom - Math.round((right - left) / cropType.ratio);
            if (newTop < imageBounds.top) {
                top = imageBounds.top;
                left = right - Math.round((bottom - top) * cropType.ratio);
                top = newTop;
            } else {
                top = newTop;
            }
        }

        /**
         * Keeps left and top; bottom follows from the width, and when it passes the image bottom
         * the height is capped and right is recomputed. At 4:3 with left 0, top 0 and right 400,
         * bottom = round(400 / 1.333) = 300.
         */
        private void dragBottomRight() {
            if (cropType.ratio < 0) return;

            right = Math.min(right, imageBounds.right);
            bottom = top + Math.round((right - left) / cropType.ratio);
            if (bottom > imageBounds.bottom) {
                bottom = imageBounds.bottom;
                right = left + Math.round((bottom - top) * cropType.ratio);
            }
        }

        /**
         * Keeps left and bottom; top follows from the width, and if it rises above the image, top
         * is pinned and right is recomputed from the height.
         */
        private void dragTopRight() {
            if (cropType.ratio < 0) return;

            right = Math.min(right, imageBounds.right);
            top = bottom - Math.round((right - left) / cropType.ratio);
            if (top < imageBounds.top) {
                top = imageBounds.top;
                right = left + Math.round((bottom - top) * cropType.ratio);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // Dragging the crop area moves the whole rectangle at its current size.
            if (view == cropArea) {
                int action = e.getAction();
                int newx = Math.round(e.getRawX());
                int newy = Math.round(e.getRawY());

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The x offset is the event's view-local x and the y offset is raw y minus
                        // the view's top; moves subtract both from raw coordinates to get the new
                        // top-left.
                        touchOffset[0] = Math.round(e.getX());
                        touchOffset[1] = newy - view.getTop();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        cropRectChangedByUser = true;
                        moveCropRect(newx - touchOffset[0], newy - touchOffset[1]);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                        cropRectChangedByUser = true;
                        // Relays out through the layout params, so the callback receives the final
                        // rectangle.
                        updateGridRect(true);
                }
                return true;
            }

            int newx = Math.round(e.getRawX());
            int newy = Math.round(e.getRawY());
            int action = e.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The tag set in initViews is the handle's index, in the same order
                    // dispatchDraw uses for the handle bitmaps.
                    touchedHandle = (Integer) view.getTag();
                    // Redraw so the pressed handle bitmap shows.
                    CropView.this.invalidate();

                    touchOffset[0] = Math.round(e.getX());
                    touchOffset[1] = newy - view.getTop();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The ids come from handleIds. Adding 25, half of the 50-pixel handle, turns
                    // the handle's edge into the corner it is centred on; the edges this handle
                    // does not own come from gridRect.
                    switch (view.getId()) {
                        case 1043153: // top-left handle
                            left = newx - touchOffset[0] + 25;
                            top = newy - touchOffset[1] + 25;
                            right = gridRect.right;
                            bottom = gridRect.bottom;
                            dragTopLeft();
                            // A result that is too small puts the edge back at gridRect rather
                            // than stopping at the minimum, so the rectangle stays as it was on
                            // that axis.
                            if (right - left < minWidth) {
                                left = gridRect.left;
                            }
                            if (bottom - top < minHeight) {
                                top = gridRect.top;
                            }
                            break;
                        case 1043154: // top-right handle
                            left = gridRect.left;
                            top = newy - touchOffset[1] + 25;
                            right = newx + view.getWidth() - touchOffset[0] - 25;
                            bottom = gridRect.bottom;
                            dragTopRight();
                            if (right - left < minWidth) {
                                right = gridRect.right;
                            }
                            if (bottom - top < minHeight) {
                                top = gridRect.top;
                            }
                            break;
                        case 1043155: // bottom-left handle
                            left = newx - touchOffset[0] + 25;
                            top = gridRect.top;
                            right = gridRect.right;
                            bottom = newy - touchOffset[1] + view.getHeight() - 25;
                            dragBottomLeft();
                            if (right - left < minWidth) {
                                left = gridRect.left;
                            }
                            if (bottom - top < minHeight) {
                                bottom = gridRect.bottom;
                            }
                            break;
                        case 1043156: // bottom-right handle
                            left = gridRect.left;
                            top = gridRect.top;

                            right = newx + view.getWidth() - touchOffset[0] - 25;
                            bottom = newy - touchOffset[1] + view.getHeight() - 25;
                            dragBottomRight();
                            if (right - left < minWidth) {
                                right = gridRect.right;
                            }
                            if (bottom - top < minHeight) {
                                bottom = gridRect.bottom;
                            }
                            break;
                    }
                    cropRectChangedByUser = true;
                    // Clamped with clampRespectRatio set, so an edge pushed past the image is
                    // pinned and the opposite edge stays at gridRect instead of shifting.
                    setCropRectClamped(left, top, right, bottom);
                    // Stores the new size so later whole-rectangle moves and layout-param updates
                    // use it.
                    cropWidth = gridRect.width();
                    cropHeight = gridRect.height();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    // Releasing clears the pressed state; a forced relayout then reports the final
                    // rectangle through the callback.
                    touchedHandle = -1;
                    cropRectChangedByUser = true;
                    updateGridRect(true);
                    invalidate();
                    break;

            }

            return true; // always consume the event
        }

    }

    /**
     * NaN until setImageScaleRatio is called; getResultSizeText divides the grid size by it and
     * returns null while it is NaN.
     */
    private float imageScaleRatio = Float.NaN;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, meaning the crop area with its bitmap and the handle views, are drawn first,
        // so the mask and grid paint over them.
        super.dispatchDraw(canvas);

        // draw mat region
        Paint maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xaa222222);
        // Four strips cover the image outside gridRect: the full width above it, left of it down
        // to the image bottom, right of it down to the image bottom, and below it between its left
        // and right edges, so no area is shaded twice.
        canvas.drawRect(new Rect(imageBounds.left, imageBounds.top, imageBounds.right, gridRect.top), maskPaint);
        canvas.drawRect(new Rect(imageBounds.left, gridRect.top, gridRect.left, imageBounds.bottom), maskPaint);
        canvas.drawRect(new Rect(gridRect.right, gridRect.top, imageBounds.right, imageBounds.bottom), maskPaint);
        canvas.drawRect(new Rect(gridRect.left, gridRect.bottom, gridRect.right, imageBounds.bottom), maskPaint);

        // draw border
        maskPaint.setColor(0xffededed);
        canvas.drawLine(gridRect.left, gridRect.top, gridRect.left, gridRect.bottom, maskPaint);
        canvas.drawLine(gridRect.left, gridRect.top, gridRect.right, gridRect.top, maskPaint);
        // The right and bottom lines sit one pixel in, because a Rect's right and bottom are
        // exclusive.
        canvas.drawLine(gridRect.right - 1, gridRect.top, gridRect.right - 1, gridRect.bottom, maskPaint);
        canvas.drawLine(gridRect.left, gridRect.bottom - 1, gridRect.right, gridRect.bottom - 1, maskPaint);

        // draw light grid lines
        maskPaint.setColor(0xbbbbbbbb);
        // Thirds grid: with left 30 and width 300, divX is 100 and the vertical lines fall at 130
        // and 230.
        float divX = gridRect.width() / 3f;
        float divX1 = gridRect.left + divX;
        float divX2 = divX1 + divX;
        float divY = gridRect.height() / 3f;
        float divY1 = gridRect.top + divY;
        float divY2 = divY1 + divY;

        canvas.drawLine(divX1, gridRect.top, divX1, gridRect.bottom, maskPaint);
        canvas.drawLine(divX2, gridRect.top, divX2, gridRect.bottom, maskPaint);
        canvas.drawLine(gridRect.left, divY1, gridRect.right, divY1, maskPaint);
        canvas.drawLine(gridRect.left, divY2, gridRect.right, divY2, maskPaint);

        maskPaint.setColor(0xffffffff);


        // draw handles
        if (handleBitmaps != null) {
            // Half the bitmap size centres each handle image on its corner; both bitmaps are
            // positioned using the first one's size.
            int picoffx = handleBitmaps[0].getWidth() / 2;
            int picoffy = handleBitmaps[0].getHeight() / 2;

            canvas.drawBitmap(selectHandleBitmap(touchedHandle == 0), gridRect.left - picoffx, gridRect.top - picoffy, maskPaint);
            canvas.drawBitmap(selectHandleBitmap(touchedHandle == 1), gridRect.right - picoffx, gridRect.top - picoffy, maskPaint);
            canvas.drawBitmap(selectHandleBitmap(touchedHandle == 2), gridRect.left - picoffx, gridRect.bottom - picoffy, maskPaint);
            canvas.drawBitmap(selectHandleBitmap(touchedHandle == 3), gridRect.right - picoffx, gridRect.bottom - picoffy, maskPaint);
        }
    }

    private Bitmap selectHandleBitmap(boolean pressed) {
        return handleBitmaps[pressed ? 1 : 0];
    }

    /**
     * One listener instance serves the crop area and all handles, so the touch offset is shared by
     * them.
     */
    OnTouchListener touchListener = new CropTouchListener();

    public CropView(Context context, CropCallback callback) {
        super(context);
        this.callback = callback;
        initViews();
    }

    /**
     * Decoded once; hiding the view does not release them.
     */
    private void loadHandleBitmaps() {
        if (handleBitmaps == null) {
            // normal and pressed handle images
            handleBitmaps = new Bitmap[2];
            handleBitmaps[0] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_handle_normal);
            handleBitmaps[1] = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_handle_touch);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            loadHandleBitmaps();
        } else {
            // cropArea is still null when initViews hides the view, which it does before creating
            // cropArea. Hiding removes the background and recycles its bitmap.
            if (cropArea != null) {
                cropArea.setBackgroundDrawable(null);
                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                }
            }
        }
        super.setVisibility(visibility);
    }

    private void initViews() {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden; this goes through the setVisibility override while cropArea is still
        // null.
        this.setVisibility(View.GONE);

        cropWidth = 200;
        cropHeight = 200;

        minHeight = 80;
        minWidth = 80;

        cropArea = new View(getContext());
        cropArea.setId(1043152);

        LayoutParams params = new LayoutParams(cropWidth, cropHeight);
        cropArea.setLayoutParams(params);
        addView(cropArea);

        imageBounds = new Rect();
        gridRect = new Rect();
        // The new view has not been laid out yet, so gridRect starts from its initial position.
        gridRect.left = cropArea.getLeft();
        gridRect.right = cropArea.getRight();
        gridRect.top = cropArea.getTop();
        gridRect.bottom = cropArea.getBottom();

        handles = new View[4];
        // Each handle gets a fixed id from handleIds, read in the move switch, and a tag with its
        // index, read on touch down; both use the order top-left, top-right, bottom-left,
        // bottom-right.
        for (int i = 0; i < handles.length; i++) {
            handles[i] = new View(getContext());
            handles[i].setId(handleIds[i]);
            handles[i].setTag(Integer.valueOf(i));

            // 50 by 50; the 25-pixel offsets elsewhere centre the handles on the corners.
            handles[i].setLayoutParams(new LayoutParams(50, 50));
            addView(handles[i]);
            handles[i].setOnTouchListener(touchListener);
        }

        cropArea.setOnTouchListener(touchListener);
    }

    /**
     * Only the type and the minimums change; the rectangle stays as it is until the next layout.
     */
    public void resetToFreeCrop() {
        this.cropType = CropType.fromCode((byte) 0);
        minHeight = 80;
        minWidth = 80;
    }

    /**
     * Takes ownership: the previous bitmap is recycled here, and this one is recycled when the
     * view is hidden or the rectangle is moved while the view is visible, so callers should not
     * draw it after that.
     */
    public void setCropViewBackgroundBitmap(Bitmap bitmap) {
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = bitmap;
        // Fades the new image in over 300 ms.
        AlphaAnimation am = new AlphaAnimation(0, 1);
        am.setDuration(300);
        cropArea.clearAnimation();
        cropArea.setAnimation(am);
        cropArea.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Runs layoutCropRect again on the current rectangle; with normalized set it takes the
     * layout-params branch and fires the callback.
     */
    private void updateGridRect(boolean normalized) {
        layoutCropRect(gridRect.left, gridRect.top, gridRect.right, gridRect.bottom, false, normalized);
    }

    /**
     * Live object, changed in place by every layout; copy it to keep a value.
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
     * crop is relative to the image's top-left: its size becomes the kept size and its offset is
     * added to imageLeft/imageTop. A null crop changes nothing, not even imageBounds, and cropType
     * is left as it was.
     */
    public void setCropRect(int imageLeft, int imageTop, int imageRight, int imageBottom, Rect crop) {
        if (crop == null) {
            return;
        }
        imageBounds.left = imageLeft;
        imageBounds.top = imageTop;
        imageBounds.right = imageRight;
        imageBounds.bottom = imageBottom;

        this.cropWidth = crop.width();
        this.cropHeight = crop.height();

        moveCropRect(imageLeft + crop.left, imageTop + crop.top);
    }

    /**
     * Starts from the whole image, shrinks it to the ratio, then centres it.
     */
    public void setCropRectWithType(int imageLeft, int imageTop, int imageRight, int imageBottom, byte cropTypeCode) {
        imageBounds.left = imageLeft;
        imageBounds.top = imageTop;
        imageBounds.right = imageRight;
        imageBounds.bottom = imageBottom;

        this.cropType = CropType.fromCode(cropTypeCode);

        this.cropWidth = imageBounds.width();
        this.cropHeight = imageBounds.height();
        this.minHeight = 80;
        this.minWidth = 80;

        // For a 400 by 300 image with code 3 (16:9), 300 × 1.778 = 533 is too wide, so the size
        // becomes 400 by round(400 / 1.778) = 225; the minimum likewise becomes 80 by 45.
        if (cropTypeCode != 0) {
            int adaptWidth = Math.round(cropHeight * cropType.ratio);
            int adaptHeight = cropHeight;
            if (adaptWidth > cropWidth) {
                adaptWidth = cropWidth;
                adaptHeight = Math.round(cropWidth / cropType.ratio);
            }
            cropWidth = adaptWidth;
            cropHeight = adaptHeight;

            adaptWidth = Math.round(minHeight * cropType.ratio);
            adaptHeight = minHeight;
            if (adaptWidth > minWidth) {
                adaptWidth = minWidth;
                adaptHeight = Math.round(minWidth / cropType.ratio);
            }

            minHeight = Math.min(adaptHeight, minHeight);
            minWidth = Math.min(adaptWidth, minWidth);
        }

        // Centring: in that example deltaX is 0 and deltaY is (300 - 225) / 2 = 37 by integer
        // division.
        int deltaX = (imageRight - imageLeft - cropWidth) / 2;
        int deltaY = (imageBottom - imageTop - cropHeight) / 2;
        int left = imageLeft + deltaX;
        int right = imageLeft + deltaX + cropWidth;
        int top = imageTop + deltaY;
        int bottom = imageTop + deltaY + cropHeight;

        // Forced, so the layout params and the callback are updated even while the view is
        // visible.
        layoutCropRect(left, top, right, bottom, false, true);
    }

    /**
     * Keeps the current size; layoutCropRect pushes the rectangle back inside the image if it
     * crosses an edge.
     */
    private void moveCropRect(int imgx, int imgy) {
        layoutCropRect(imgx, imgy, imgx + this.cropWidth, imgy + this.cropHeight, false, false);
    }

    private void setCropRectClamped(int left, int top, int right, int bottom) {
        layoutCropRect(left, top, right, bottom, true, false);
    }

    /**
     * clampRespectRatio decides how an edge that crosses imageBounds is corrected: false shifts
     * the rectangle back and keeps cropWidth/cropHeight, true pins that edge and restores the
     * opposite one from gridRect. With the image left at 0, moving to left -20 with width 200
     * gives 0 to 200 when it is false.
     */
    private void layoutCropRect(int left, int top, int right, int bottom, boolean clampRespectRatio, boolean forceLayout) {
        // correct crop rect
        if (left < imageBounds.left) {
            left = imageBounds.left;
            right = clampRespectRatio ? gridRect.right : left + this.cropWidth;
        }
        if (top < imageBounds.top) {
            top = imageBounds.top;
            bottom = clampRespectRatio ? gridRect.bottom : top + this.cropHeight;
        }
        if (right > imageBounds.right) {
            right = imageBounds.right;
            left = clampRespectRatio ? gridRect.left : right - this.cropWidth;
        }
        if (bottom > imageBounds.bottom) {
            bottom = imageBounds.bottom;
            top = clampRespectRatio ? gridRect.top : bottom - this.cropHeight;
        }

        // Direct layout is used only for unforced changes while visible, that is, during drags;
        // everything else goes through the layout params and the callback.
        boolean animationEnabled = !forceLayout && this.getVisibility() == View.VISIBLE;

        if (animationEnabled && cropArea.getBackground() != null) {
            // release the memory used by the background bitmap when scaling.
            cropArea.setBackgroundDrawable(null);

            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }

        // gridRect is updated before either branch, so dispatchDraw and the callback see the new
        // rectangle.
        gridRect.left = left;
        gridRect.top = top;
        gridRect.bottom = bottom;
        gridRect.right = right;

        if (animationEnabled) {
            // lay out the views directly
            cropArea.layout(left, top, right, bottom);
            // Each handle is a 50-pixel square centred on its corner.
            handles[0].layout(left - 25, top - 25, left + 25, top + 25);
            handles[1].layout(right - 25, top - 25, right + 25, top + 25);
            handles[2].layout(left - 25, bottom - 25, left + 25, bottom + 25);
            handles[3].layout(right - 25, bottom - 25, right + 25, bottom + 25);
        } else {
            // update the layout params and notify the callback
            LayoutParams params = (LayoutParams) cropArea.getLayoutParams();
            // Margins place the crop area, but its size comes from cropWidth/cropHeight rather
            // than right - left, so those must already hold the new size.
            params.setMargins(left, top, params.rightMargin, params.bottomMargin);
            params.width = cropWidth;
            params.height = cropHeight;
            cropArea.setLayoutParams(params);

            params = (LayoutParams) handles[0].getLayoutParams();
            params.setMargins(left - 25, top - 25, 0, 0);
            params.width = 50;
            params.height = 50;
            handles[0].setLayoutParams(params);

            params = (LayoutParams) handles[1].getLayoutParams();
            params.setMargins(right - 25, top - 25, 0, 0);
            params.width = 50;
            params.height = 50;
            handles[1].setLayoutParams(params);

            params = (LayoutParams) handles[2].getLayoutParams();
            params.setMargins(left - 25, bottom - 25, 0, 0);
            params.width = 50;
            params.height = 50;
            handles[2].setLayoutParams(params);

            params = (LayoutParams) handles[3].getLayoutParams();
            params.setMargins(right - 25, bottom - 25, 0, 0);
            params.width = 50;
            params.height = 50;
            handles[3].setLayoutParams(params);

            if (callback != null)
                callback.onCropRectChanged(gridRect, imageBounds);
        }
    }

    /**
     * The image turned a quarter: a fixed ratio turns with it, e.g. 4:3 becomes 3:4.
     */
    public void rotateCropRect() {
        // Free crop (ratio -1) and a null type are left unchanged.
        if (cropType != null && cropType.ratio > 0) {
            cropType = new CropType(cropType.ratioY, cropType.ratioX);
        }
    }

    public CropType getCurrentCropType() {
        return cropType;
    }

    /**
     * With no type, getResultSizeText returns null.
     */
    public void clearCropType() {
        this.cropType = null;
    }

    public void setImageScaleRatio(float imageScaleRatio) {
        this.imageScaleRatio = imageScaleRatio;
    }

    /**
     * Converts the grid size to image pixels with truncation, so a 300 by 225 grid at scale 0.5
     * gives 600 by 450. It then formats the size FilterUtils returns as width*height, and returns
     * null when the scale is unset, there is no type, or no size comes back.
     */
    String getResultSizeText() {
        if (!Float.isNaN(imageScaleRatio) && this.cropType != null) {
            int w = (int) (gridRect.width() / imageScaleRatio);
            int h = (int) (gridRect.height() / imageScaleRatio);

            ImageSize desiredSize = FilterUtils.computeAlignedSize(w, h, this.cropType.ratioX, this.cropType.ratioY, 0);
            if (desiredSize != null) {
                return desiredSize.width + "*" + desiredSize.height;
            }
        }
        return null;
    }
}
