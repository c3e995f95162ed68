/*
 * Plays cell animations in a PuzzleLayout. Each cell is hidden and replaced by a temporary
 * ImageView holding a bitmap snapshot, which moves from a start rectangle to the cell's own
 * bounds; the overlay is then removed and the cell shown again. animateCellsWithBitmaps tags the
 * first cell (edge 1), the last (edge 2) or a sole cell (edge 3). Callback.onStarted then fires
 * from the first animation to start, and onFinished, through the shared handler, after the last
 * one ends. The class also animates a swap between two cells and scales a view. It also fades a
 * background image over a background view, both given by setBackgroundViews.
 */
package milero.activity.puzzle;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.BitmapHelper;

import java.util.ArrayList;

public class CellAnimator {
    /**
     * Length in milliseconds shared by every animation started here.
     */
    private long duration = 500L;
    private PuzzleLayout cellLayout;
    private View backgroundView;
    private ImageView backgroundImage;
    /**
     * Bound to the looper of the thread that creates the animator. Any message on it only reports
     * onFinished, so the end notice is delivered later, not inside the animation listener.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (callback != null) {
                callback.onFinished();
            }
            return true;
        }
    });
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * onStarted is called by the first or sole cell's animation; onFinished is called after the
     * last or sole cell's animation ends.
     */
    public interface Callback {
        public void onFinished();

        public void onStarted();
    }

    /**
     * No-op listener, so anonymous subclasses override only the events they need.
     */
    public static class SimpleAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    public CellAnimator(PuzzleLayout layout) {
        this.cellLayout = layout;
    }

    /**
     * Posts animateToRect 200 ms later through a new handler on the calling thread's looper. The
     * arguments are captured final, so the bitmap must stay valid until then.
     */
    public void animateAfterDelay(final Rect rect, final CropImageView cell, final Bitmap bitmap, final int edge) {
        Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                animateToRect(rect, cell, bitmap, edge);
                return false;
            }
        });
        handler.sendEmptyMessageDelayed(0, 200);
    }

    public void setCellLayout(PuzzleLayout cellLayout) {
        this.cellLayout = cellLayout;
    }

    /**
     * @param count 要播放入场动画的单元格数量
     * @param rects 各单元格入场时的起始矩形
     * @param expandToRight 注释：设置false 各单元格从rects中对应的矩形入场；设置true 忽略rects，各单元格从其正上方同尺寸的矩形入场
     */
    public void animateCells(int count, ArrayList<Rect> rects, boolean expandToRight) {
        animateCellsWithBitmaps(count, rects, null, expandToRight);
    }

    /**
     * Both rects and bitmaps (when given) must hold at least count entries, because index i is
     * read from each even when expandToRight ignores the rect. With null rects nothing runs.
     */
    public void animateCellsWithBitmaps(int count, ArrayList<Rect> rects, ArrayList<Bitmap> bitmaps,
            boolean expandToRight) {
        boolean haveBitmaps = bitmaps != null;
        if (rects == null) {
            return;
        }
        for (int i = 0; i < count && !rects.isEmpty(); i++) {
            Rect rect = rects.get(i);
            CropImageView cell = cellLayout.getCell(i);
            //expandToRight为true的情况下，rect并没有用到
            if (expandToRight) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cell.getLayoutParams();
                // Start rect spans x from 0 to the cell width and y from minus the cell height to
                // 0, in layout coordinates.
                rect = new Rect(0, -params.height, params.width, 0);
            }
            // Example: count 3 gives edges 1, 0, 2. Count 1 gives 3, overriding the 1 set for
            // index 0, so that cell triggers both callbacks.
            int edge = 0;
            if (i == 0) {
                edge = 1;
            } else if (i == count - 1) {
                edge = 2;
            }
            if (count == 1) {
                edge = 3;
            }
            if (!haveBitmaps) {
                animateFromCache(rect, cell, edge);
            } else {
                Bitmap bitmap = bitmaps.get(i);
                animateAfterDelay(rect, cell, bitmap, edge);
            }
        }
    }

    /**
     * The snapshot is copied as a mutable ARGB_4444 bitmap because disabling the cache just after
     * releases the original. On OutOfMemoryError the bitmap is null and the overlay animates with
     * no image.
     */
    public void animateFromCache(Rect rect, CropImageView cell, int edge) {
        cell.setDrawingCacheEnabled(true);
        Bitmap cacheBitmap = null;
        if (cell.getDrawingCache() != null) {
            try {
                cacheBitmap = cell.getDrawingCache().copy(Bitmap.Config.ARGB_4444, true);
            } catch (OutOfMemoryError error) {
                cacheBitmap = null;
            }
        }
        cell.setDrawingCacheEnabled(false);
        animateToRect(rect, cell, cacheBitmap, edge);
    }

    /**
     * Hides the cell and adds an overlay with the cell's margins and size on top, then animates it
     * from rect to the cell's bounds. Example: cell left 100, width 200 (centre 200); rect left 0,
     * width 100 (centre 50). This gives scaleX 0.5 and deltaX 150, and the translation starts at
     * -300.
     */
    public void animateToRect(Rect rect, final CropImageView cell, final Bitmap bitmap, final int edge) {
        try {
            cell.setVisibility(View.INVISIBLE);
            // The cell's layout params must be MarginLayoutParams with explicit pixel width and
            // height, since both are used as divisors and offsets.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
            final ImageView view = new ImageView(cellLayout.getContext());

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(params);
            layoutParams.gravity = Gravity.TOP;

            cellLayout.addView(view, layoutParams);
            cell.setDrawingCacheEnabled(false);

            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }

            // fillAfter keeps the overlay at its final state until endCallback removes it.
            AnimationSet set = new AnimationSet(false);
            float scaleX = rect.width() * 1.0f / params.width;
            float scaleY = rect.height() * 1.0f / params.height;

            // Difference between the cell centre and the rect centre. Dividing it by the start
            // scale below accounts for the scaling applied in the same set.
            float deltaX = params.leftMargin + params.width / 2 - rect.left - rect.width() / 2;
            float deltaY = params.topMargin + params.height / 2 - rect.top - rect.height() / 2;
            int angle = 0;

            // Rotatable cells turn from 0 to their angle, so the overlay ends matching the rotated
            // cell.
            if (cell instanceof RotatableImageCell) {
                angle = ((RotatableImageCell) cell).getAngle();
            }
            Animation animation1 = new TranslateAnimation(Animation.ABSOLUTE, -deltaX / scaleX, Animation.ABSOLUTE,
                    0.0F, Animation.ABSOLUTE, -deltaY / scaleY, Animation.ABSOLUTE, 0.0F);

            Animation animation2 = new ScaleAnimation(scaleX, 1, scaleY, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            Animation animation3 = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            animation1.setDuration(duration);
            animation2.setDuration(duration);
            animation3.setDuration(duration);

            set.addAnimation(animation1);
            set.addAnimation(animation2);
            set.addAnimation(animation3);
            set.setFillAfter(true);
            view.startAnimation(set);

            // Runs 200 ms after the animation ends, once the now-visible cell has had time to
            // draw. It releases the snapshot and removes the overlay.
            Handler.Callback endCallback = new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    BitmapHelper.recycleBitmap(bitmap);
                    view.setImageBitmap(null);
                    cellLayout.removeView(view);
                    return true;
                }
            };
            final Handler endHandler = new Handler(endCallback);
            set.setAnimationListener(new SimpleAnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Only the first or sole cell reports the start, so onStarted fires once per
                    // run.
                    if (callback != null && (edge == 1 || edge == 3)) {
                        callback.onStarted();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cell.setVisibility(View.VISIBLE);
                    endHandler.sendEmptyMessageDelayed(0, 200);
                    // Only the last or sole cell posts onFinished, through the shared handler, not
                    // on this call stack.
                    if (callback != null && (edge == 2 || edge == 3)) {
                        handler.sendEmptyMessageDelayed(0, 0);
                    }
                }
            });

        } catch (OutOfMemoryError error) {
            // If building the overlay runs out of memory, the start and finish callbacks still
            // fire for edge cells, so a caller waiting on them is not left hanging.
            error.printStackTrace();
            if (callback != null) {
                if (edge == 1 || edge == 3) {
                    callback.onStarted();
                }
                if (edge == 2 || edge == 3) {
                    handler.sendEmptyMessageDelayed(0, 100);
                }
            }
        }
    }

    /**
     * An overlay showing a snapshot of from starts at to's size and centre and moves into from's
     * bounds. Both cells are visible again at the end.
     */
    public void animateSwap(final CropImageView from, final CropImageView to) {
        from.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) from.getLayoutParams();
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) to.getLayoutParams();
        final ImageView view = new ImageView(cellLayout.getContext());
        from.setDrawingCacheEnabled(true);
        final Bitmap cache = from.getDrawingCache();
        // A copy is taken because the drawing cache is released on the next line. With no cache,
        // the overlay has no image.
        final Bitmap bitmap = cache != null ? Bitmap.createBitmap(cache) : null;
        from.setDrawingCacheEnabled(false);
        view.setImageBitmap(bitmap);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(params);
        layoutParams.gravity = Gravity.TOP;
        cellLayout.addView(view, layoutParams);
        float scaleX = params2.width * 1.0f / params.width;
        float scaleY = params2.height * 1.0f / params.height;

        float deltaX = params2.leftMargin + params2.width / 2 - params.leftMargin - params.width / 2;
        float deltaY = params2.topMargin + params2.height / 2 - params.topMargin - params.height / 2;

        Animation animation1 = new TranslateAnimation(Animation.ABSOLUTE, deltaX / scaleX, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, deltaY / scaleY, Animation.ABSOLUTE, 0.0F);
        Animation animation2 = new ScaleAnimation(scaleX, 1, scaleY, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        Animation animation3 = new RotateAnimation(0, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation1.setDuration(duration);
        animation2.setDuration(duration);
        animation3.setDuration(duration);

        // The shared interpolator is applied to all three parts. There is no fillAfter, so the end
        // listener reveals the real cells and hides the overlay.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation1);
        set.addAnimation(animation2);
        set.addAnimation(animation3);

        view.startAnimation(set);

        Handler.Callback endCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                view.setImageBitmap(null);
                cellLayout.removeView(view);

                if (bitmap != null) {
                    bitmap.recycle();
                }
                return true;
            }
        };
        final Handler removeHandler = new Handler(endCallback);

        set.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                to.clearAnimation();
                from.clearAnimation();
                to.setVisibility(View.VISIBLE);
                from.setVisibility(View.VISIBLE);
                view.setVisibility(View.GONE);
                // The overlay is removed and the snapshot recycled 100 ms later, outside the
                // animation callback.
                removeHandler.sendEmptyMessageDelayed(0, 100);
            }
        });
    }

    /**
     * Scales view from the given factors back to full size about its centre over duration.
     */
    public void animateScale(View view, float fromScaleX, float fromScaleY) {
        Animation animation = new ScaleAnimation(fromScaleX, 1, fromScaleY, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public void setBackgroundViews(View view, ImageView imageView) {
        this.backgroundView = view;
        this.backgroundImage = imageView;
    }

    /**
     * setBackgroundViews must have been called first. The background view fades in over the full
     * duration, while the image fades from 1 to 0.5 over the second half. After that the image is
     * cleared, its bitmap recycled and the view hidden.
     */
    public void showBackgroundBitmap(final Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }
        // maxMemory is in bytes, so the fade runs only when the heap limit exceeds 16 MiB;
        // otherwise the bitmap is recycled straight away.
        if (!(Runtime.getRuntime().maxMemory() > 1024 * 1024 * 16)) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        backgroundImage.setVisibility(View.VISIBLE);
        backgroundImage.setImageBitmap(bitmap);
        Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(duration);
        animation1.setAnimationListener(new SimpleAnimationListener());
        backgroundView.startAnimation(animation1);
        Animation animation2 = new AlphaAnimation(1f, 0.5f);
        // With the default 500 ms, this fade starts at 250 ms and lasts 250 ms.
        animation2.setStartOffset(duration / 2);
        animation2.setDuration(duration / 2);
        animation2.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                backgroundImage.setImageBitmap(null);
                BitmapHelper.recycleBitmap(bitmap);
                backgroundImage.setVisibility(View.GONE);
            }
        });
        backgroundImage.startAnimation(animation2);
    }
}
