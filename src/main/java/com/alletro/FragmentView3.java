/*
 * Shows two images at once: one fills the view and the other sits in a square of side viewWidth/2
 * centred on (circleX, circleY), circle-cropped when loaded. cameraDirection sets the roles: when
 * true, primaryBitmap is the circle image and secondaryBitmap the background, otherwise the
 * reverse, so it must be set before setImages. Touches inside the square drag it or report a tap,
 * and touches outside report the background. The reported index matches the one taken by
 * setDeleteImage and restoreImage, which swap an image for an outlined copy and back. setEffect
 * supplies raw pixels that are drawn in the square's place when effects are enabled.
 */
package com.alletro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.BitmapHelper;
import app.util.SizeUtils;

import java.util.List;

public class FragmentView3 extends View {
    private PaintFlagsDrawFilter drawFilter;
    private boolean cameraDirection = false;
    /**
     * Centre of the inset square. A circleX of 0 means the square is not placed yet, and onDraw
     * then picks a default position.
     */
    private int circleX, circleY;
    private int viewHeight, viewWidth;
    private Bitmap primaryBitmap, secondaryBitmap;
    private Paint paint = new Paint();
    private float touchDownX, touchDownY;
    private boolean dragging = false, touchHandled = false;
    /**
     * The last outlined copy made by applyCircleMask or applyFrame; setDeleteImage makes it the
     * displayed image.
     */
    private Bitmap scratchBitmap;
    /**
     * The image shown before the last setDeleteImage; restoreImage puts it back.
     */
    private Bitmap undoBitmap;
    private boolean effectEnabled;
    /**
     * Colour values with row stride effectWidth, drawn unscaled at the inset square's top-left
     * corner.
     */
    private int[] effectPixels;
    private Rect bounds;
    private int effectWidth, effectHeight;
    private CropListener listener;
    private boolean enabled = true;
    private float circleStartX, circleStartY;

    /**
     * Replaces scratchBitmap with a copy of source ringed by a white 5dp stroke. The radius is
     * inset by half the stroke so the ring stays inside the bitmap. Width alone sets both centre
     * coordinates, so source is expected to be square, like the output of circleCrop.
     */
    private void applyCircleMask(Bitmap source) {
        if (source == null || source.isRecycled()) return;
        BitmapHelper.recycleBitmap(scratchBitmap);

        scratchBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas maskCanvas = new Canvas(scratchBitmap);
        maskCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        float strokeWidth = SizeUtils.dpToPx(5);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        maskCanvas.drawBitmap(source, 0, 0, null);
        float centerX = source.getWidth() / 2;
        float radius = centerX - strokeWidth / 2;
        maskCanvas.drawCircle(centerX, centerX, radius, strokePaint);
    }

    /**
     * Works like applyCircleMask but draws a 10dp rectangle on the bitmap edges. The stroke
     * straddles the edge, so only its inner half shows.
     */
    private void applyFrame(Bitmap source) {
        if (source == null || source.isRecycled()) return;
        BitmapHelper.recycleBitmap(scratchBitmap);

        scratchBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas frameCanvas = new Canvas(scratchBitmap);
        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        float strokeWidth = SizeUtils.dpToPx(10);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        frameCanvas.drawBitmap(source, 0, 0, null);
        frameCanvas.drawRect(0, 0, source.getWidth(), source.getHeight(), strokePaint);
    }

    /**
     * paint fills empty areas and also serves as the mask in circleCrop. Code that switches its
     * colour sets it back afterwards.
     */
    public FragmentView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(-14210254);
        paint.setStyle(Paint.Style.FILL);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * A non-empty list needs at least two paths: index 0 loads primaryBitmap and index 1 loads
     * secondaryBitmap. Whichever image fills the circle for the current cameraDirection is
     * circle-cropped. An empty list clears both images.
     */
    public void setImages(List<String> paths, boolean hasEffect) {
        effectEnabled = hasEffect;
        if (paths.size() > 0) {
            if (cameraDirection) {
                primaryBitmap = decodeBitmap(paths.get(0));
                primaryBitmap = circleCrop(primaryBitmap);
                secondaryBitmap = decodeBitmap(paths.get(1));
            } else {
                primaryBitmap = decodeBitmap(paths.get(0));
                secondaryBitmap = decodeBitmap(paths.get(1));
                secondaryBitmap = circleCrop(secondaryBitmap);
            }
        } else {
            primaryBitmap = secondaryBitmap = null;
        }
        invalidate();
    }

    public boolean getCameraDirection() {
        return cameraDirection;
    }

    /**
     * The inset square has side viewWidth/2, so its left edge lies half of that to the left of the
     * centre. getCircleTop also uses viewWidth, which keeps the area square.
     */
    public int getCircleLeft() {
        return circleX - viewWidth / 4;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        viewHeight = getHeight();
        viewWidth = getWidth();
        bounds = new Rect(0, 0, viewWidth, viewHeight);
        // The first draw places the circle at mid-width, three quarters down. On a 1080x1920 view
        // the centre is (540, 1440) and the square spans 270..810 by 1170..1710.
        if (circleX == 0) {
            circleX = viewWidth / 2;
            circleY = viewHeight * 3 / 4;
        }
        // Front layout: secondaryBitmap is stretched over the view and primaryBitmap goes in the
        // square. With no primary image, the effect pixels take its place.
        if (cameraDirection) {
            if (primaryBitmap == null) {
                if (secondaryBitmap != null) {
                    Rect srcRect = new Rect(0, 0, secondaryBitmap.getWidth(), secondaryBitmap.getHeight());
                    canvas.drawBitmap(secondaryBitmap, srcRect, bounds, null);
                } else {
                    canvas.drawRect(bounds, paint);
                }
                if (effectPixels != null) {
                    canvas.drawBitmap(effectPixels, 0, effectWidth, getCircleLeft(), getCircleTop(), effectWidth, effectHeight, true, paint);
                }
            } else {
                if (secondaryBitmap != null) {
                    Rect srcRect2 = new Rect(0, 0, secondaryBitmap.getWidth(), secondaryBitmap.getHeight());
                    canvas.drawBitmap(secondaryBitmap, srcRect2, bounds, null);
                }
                Rect srcRect3 = new Rect(0, 0, primaryBitmap.getWidth(), primaryBitmap.getHeight());
                Rect destRect = new Rect(getCircleLeft(), getCircleTop(), circleX + viewWidth / 4, circleY + viewWidth / 4);
                canvas.drawBitmap(primaryBitmap, srcRect3, destRect, null);
            }
            // With effects off, this block paints over everything above. It leaves only the
            // background (or the fill) and either the circle image or a placeholder circle in a
            // second colour.
            if (!effectEnabled) {
                if (secondaryBitmap == null) {
                    canvas.drawRect(bounds, paint);
                } else {
                    Rect srcRect4 = new Rect(0, 0, secondaryBitmap.getWidth(), secondaryBitmap.getHeight());
                    canvas.drawBitmap(secondaryBitmap, srcRect4, bounds, null);
                }
                if (primaryBitmap == null) {
                    paint.setColor(-1087952078);
                    canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
                    paint.setColor(-14210254);
                } else {
                    Rect srcRect5 = new Rect(0, 0, primaryBitmap.getWidth(), primaryBitmap.getHeight());
                    Rect destRect2 = new Rect(getCircleLeft(), getCircleTop(), circleX + viewWidth / 4, circleY + viewWidth / 4);
                    canvas.drawBitmap(primaryBitmap, srcRect5, destRect2, null);
                }
            }
        } else {
            // The rear layout mirrors the front one: primaryBitmap is the background and
            // secondaryBitmap goes in the square.
            if (primaryBitmap != null) {
                Rect srcRect6 = new Rect(0, 0, primaryBitmap.getWidth(), primaryBitmap.getHeight());
                canvas.drawBitmap(primaryBitmap, srcRect6, bounds, null);
            }
            // With no circle image, a placeholder circle is shown unless effects are on and a
            // background exists. In that case the effect pixels, if any, fill the square.
            if (secondaryBitmap == null) {
                if (primaryBitmap == null) {
                    paint.setColor(-1087952078);
                    canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
                    paint.setColor(-14210254);
                } else if (!effectEnabled) {
                    paint.setColor(-1087952078);
                    canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
                    paint.setColor(-14210254);
                } else if (effectPixels != null) {
                    canvas.drawBitmap(effectPixels, 0, effectWidth, getCircleLeft(), getCircleTop(), effectWidth, effectHeight, true, paint);
                }
            } else {
                Rect srcRect7 = new Rect(0, 0, secondaryBitmap.getWidth(), secondaryBitmap.getHeight());
                Rect destRect3 = new Rect(getCircleLeft(), getCircleTop(), circleX + viewWidth / 4, circleY + viewWidth / 4);
                canvas.drawBitmap(secondaryBitmap, srcRect7, destRect3, null);
            }
            // As in the front layout, with effects off this redraw is the final picture.
            if (!effectEnabled) {
                if (primaryBitmap == null) {
                    canvas.drawRect(bounds, paint);
                } else {
                    Rect srcRect8 = new Rect(0, 0, primaryBitmap.getWidth(), primaryBitmap.getHeight());
                    canvas.drawBitmap(primaryBitmap, srcRect8, bounds, null);
                }
                if (secondaryBitmap == null) {
                    paint.setColor(-1087952078);
                    canvas.drawCircle(circleX, circleY, viewWidth / 4, paint);
                    paint.setColor(-14210254);
                } else {
                    Rect srcRect9 = new Rect(0, 0, secondaryBitmap.getWidth(), secondaryBitmap.getHeight());
                    Rect destRect4 = new Rect(getCircleLeft(), getCircleTop(), circleX + viewWidth / 4, circleY + viewWidth / 4);
                    canvas.drawBitmap(secondaryBitmap, srcRect9, destRect4, null);
                }
            }
        }
    }

    public int getCircleTop() {
        return circleY - viewWidth / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) return false;
        switch (event.getAction()) {
            // A touch counts as handled
            // only when the region it lands in (circle or background) holds an image. Returning
            // false on DOWN drops the rest of the gesture.
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                circleStartX = circleX;
                circleStartY = circleY;
                // Inside means within the square around the centre. The saved start positions let
                // MOVE apply the finger's total offset rather than step-by-step deltas.
                dragging = isInsideCircle(touchDownX, touchDownY);
                if (cameraDirection) {
                    if ((primaryBitmap != null && dragging) || (secondaryBitmap != null && !dragging)) {
                        touchHandled = true;
                    } else {
                        touchHandled = false;
                    }
                } else if ((secondaryBitmap == null || !dragging) && (primaryBitmap == null || dragging)) {
                    touchHandled = false;
                } else {
                    touchHandled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (dragging) {
                        // a touch inside the circle that barely moved counts as a tap
                        if (Math.abs(event.getX() - touchDownX) < 5.0f && Math.abs(event.getY() - touchDownY) < 5.0f) {
                            // The reported index is the touched image. Inside the square it is 0
                            // (primary) in the front layout and 1 (secondary) in the rear layout;
                            // outside the square it is the other index.
                            listener.onCropAction(dragging, cameraDirection ? 0 : 1);
                        }
                    } else {
                        // Touches outside the square report on any release, however far the finger
                        // moved.
                        listener.onCropAction(dragging, cameraDirection ? 1 : 0);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging needs a background image, which is secondaryBitmap in the front layout
                // and primaryBitmap otherwise.
                Bitmap bitmap = cameraDirection ? secondaryBitmap : primaryBitmap;
                if (dragging && bitmap != null) {
                    circleX = (int) (circleStartX + (event.getX() - touchDownX));
                    circleY = (int) (circleStartY + (event.getY() - touchDownY));
                    // Clamps so the whole square stays on screen: x in [w/4, 3w/4] and y in [w/4,
                    // h - w/4]. On a 1080x1920 view that is x 270..810 and y 270..1650.
                    if (circleX < viewWidth / 4) {
                        circleX = viewWidth / 4;
                    }
                    if (circleX > (viewWidth * 3) / 4) {
                        circleX = (viewWidth * 3) / 4;
                    }
                    if (circleY < viewWidth / 4) {
                        circleY = viewWidth / 4;
                    }
                    if (circleY > viewHeight - (viewWidth / 4)) {
                        circleY = viewHeight - (viewWidth / 4);
                    }
                    invalidate();
                    if (listener != null) {
                        listener.onPositionChanged();
                    }
                }
                break;
        }
        // Returns the DOWN decision for every event of the gesture, so MOVE and UP arrive only
        // when DOWN claimed the gesture.
        return touchHandled;
    }

    public void setCameraDirection(boolean front) {
        cameraDirection = front;
    }

    /**
     * Index 0 targets primaryBitmap and 1 targets secondaryBitmap. The original is kept in
     * undoBitmap and an outlined copy is shown instead: ringed when it is the circle image, framed
     * when it is the background. Any other index only redraws.
     */
    public void setDeleteImage(int index) {
        if (index == 0) {
            undoBitmap = primaryBitmap;
            if (cameraDirection) {
                applyCircleMask(primaryBitmap);
            } else {
                applyFrame(primaryBitmap);
            }
            primaryBitmap = scratchBitmap;
        } else if (index == 1) {
            undoBitmap = secondaryBitmap;
            if (cameraDirection) {
                applyFrame(secondaryBitmap);
            } else {
                applyCircleMask(secondaryBitmap);
            }
            secondaryBitmap = scratchBitmap;
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enable) {
        enabled = enable;
        super.setEnabled(enable);
    }

    public void setOnFragmentItemClickListener(CropListener crop) {
        listener = crop;
    }

    /**
     * Recycles the outlined copy, which is the one on screen, and puts the saved image back in the
     * slot given by index. Call it after setDeleteImage with the same index.
     */
    public void restoreImage(int index) {
        BitmapHelper.recycleBitmap(scratchBitmap);
        if (index == 0) {
            primaryBitmap = undoBitmap;
        } else if (index == 1) {
            secondaryBitmap = undoBitmap;
        }
        invalidate();
    }

    /**
     * postInvalidate lets this be called off the UI thread. The array reference is kept as given,
     * so later changes to it show on the next draw.
     */
    public void setEffect(int[] pixels, int w, int h) {
        effectPixels = pixels;
        effectWidth = w;
        effectHeight = h;
        postInvalidate();
    }

    /**
     * Returns null for a null path. Otherwise BitmapFactory decides, and it also returns null for
     * a file it cannot decode.
     */
    public Bitmap decodeBitmap(String path) {
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }

    /**
     * Takes the centred square of side min(w, h) and keeps only the pixels inside the inscribed
     * circle: it draws a filled circle, then the bitmap with SRC_IN. For a 400x300 input, left =
     * 50 and the result is 300x300. The input is recycled, so callers must use only the returned
     * bitmap.
     */
    public Bitmap circleCrop(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int left = 0, top = 0;
        if (w <= h) {
            top = (h - w) / 2;
        } else {
            left = (w - h) / 2;
            w = h;
        }
        Bitmap output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = w / 2;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, -left, -top, paint);
        // The xfermode is reset because paint is shared with onDraw.
        paint.setXfermode(null);
        bitmap.recycle();
        return output;
    }

    /**
     * Tests the square that bounds the circle, so its corners count as inside; points on the edges
     * are excluded.
     */
    public boolean isInsideCircle(float x, float y) {
        return x > (circleX - viewWidth / 4) && x < (circleX + viewWidth / 4) && y < circleY + (viewWidth / 4) && y > circleY - (viewWidth / 4);
    }

    /**
     * Recycles every held bitmap and clears the references; effectPixels is left as it is.
     */
    public void release() {
        drawFilter = null;
        bounds = null;
        BitmapHelper.recycleBitmap(primaryBitmap);
        primaryBitmap = null;
        BitmapHelper.recycleBitmap(secondaryBitmap);
        secondaryBitmap = null;
        BitmapHelper.recycleBitmap(scratchBitmap);
        scratchBitmap = null;
        BitmapHelper.recycleBitmap(undoBitmap);
        undoBitmap = null;
    }

    /**
     * Implemented by the host. onCropAction receives whether the touch was inside the square and
     * the index of the touched image; onPositionChanged fires on every drag step.
     */
    public interface CropListener {
        void onCropAction(boolean dragged, int direction);

        void onPositionChanged();
    }
}
