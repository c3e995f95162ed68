/*
 * Shows a row of thumbnail views, built from a bitmap list, inside a horizontal scroll view. It
 * tracks a focused cell, drawn with the focus overlay, a selected index, and a marked range, drawn
 * with a corner mark and a small wobble. The expected order is setBitmaps, then buildItems;
 * selectIndex may come earlier because its handler retries until items exist. Taps and long
 * presses are forwarded to a ThumbnailListener. Moving focus plays a fly-in of the focus image
 * across the parent FrameLayout. reset and release recycle the bitmaps.
 */
package milero.activity.puzzle;

import milero.activity.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;

public class PanelButton {

    /**
     * Draws three layers in order: the thumbnail, a full-size overlay, and the mark in the
     * top-right third. It reads the outer scaleFit flag on every draw.
     */
    private class ThumbnailItem extends ImageView {
        private Bitmap bitmap;
        private Bitmap selectedBitmap;
        private Bitmap overlayBitmap;
        private Paint paint = new Paint();
        private int inset;
        private boolean selected;
        public ThumbnailItem(Context context) {
            super(context);
        }

        public void setInset(int val) {
            this.inset = val;
        }
        /**
         * isMarked only reports whether a mark bitmap is set; passing null unmarks the cell.
         */
        public void setSelectedBitmap(Bitmap bitmap) {
            this.selectedBitmap = bitmap;
            selected = true;
            if (bitmap == null)
                selected = false;
            invalidate();
        }
        public void setOverlayBitmap(Bitmap bitmap) {
            this.overlayBitmap = bitmap;
            invalidate();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w == 0 || h == 0)
                return;
            if (bitmap != null && !bitmap.isRecycled()) {
                Rect src = null, dst = null;
                // With scaleFit the bitmap is stretched to the inset rectangle; a null source rect
                // draws the whole bitmap.
                if (scaleFit) {
                    dst = computeRect(inset, inset, w - inset, h - inset);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                } else {
                    int dx, dy;
                    int swidth = w - 2 * inset;
                    int sheight = h - 2 * inset;
                    // Fits the bitmap inside the inset area by comparing cross products instead of
                    // ratios. Example: a 60x60 cell with no inset and a 200x100 bitmap gives
                    // sheight = 100*60/200 = 30, dy = 15, so dst is (0,15,60,45).
                    if (bitmap.getHeight() * swidth > bitmap.getWidth() * sheight) {
                        swidth = bitmap.getWidth() * sheight / bitmap.getHeight();
                    } else {
                        sheight = bitmap.getHeight() * swidth / bitmap.getWidth();
                    }
                    dx = (w - swidth) / 2;
                    dy = (h - sheight) / 2;
                    dst = computeRect(dx, dy, w - dx, h - dy);
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }
            if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                Rect dst2 = computeRect(0, 0, w, h);
                canvas.drawBitmap(overlayBitmap, null, dst2, paint);
            }
            // draw selection image at top right
            if (selectedBitmap != null && !selectedBitmap.isRecycled()) {
                // For w = h = 60 the mark goes into (40,0,60,20), matching the one-third size used
                // by loadMarkBitmap.
                Rect dst3 = computeRect(w - w / 3, 0, w, h/3);
                canvas.drawBitmap(selectedBitmap, null, dst3, paint);
            }
        }
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            invalidate();
        }
        public boolean isMarked() {
            return selected;
        }
        private Rect computeRect(int left, int top, int right, int bottom) {
            return new Rect(left, top, right, bottom);
        }
        /**
         * When set by updateFocus or highlightRange, the overlay and mark are the panel's shared
         * focusBitmap and markBitmap, so this recycles those shared bitmaps as well.
         */
        public void recycleBitmaps() {
            if (bitmap != null)
                bitmap.recycle();
            if (overlayBitmap != null)
                overlayBitmap.recycle();
            if (selectedBitmap != null)
                selectedBitmap.recycle();
        }
    }

    private List<Bitmap> bitmaps;
    private ArrayList<ThumbnailItem> items = new ArrayList<ThumbnailItem>();
    private LinearLayout container;
    private HorizontalScrollView scrollView;
    private Activity activity;
    private ThumbnailListener listener;
    private ImageView flyingView;
    private Bitmap focusBitmap, markBitmap;
    /**
     * -1 means no selection; click handling compares against it to decide whether to play the
     * fly-in.
     */
    private int selectedIndex = -1;
    private boolean scaleFit = true;
    /**
     * These are pixel sizes scaled by density. The focus and mark bitmaps are scaled in the
     * constructor, so setSize does not resize them.
     */
    private int cellWidth = (int)(60 * ApplicationUtils.getDensity());
    private int cellHeight = (int)(60 * ApplicationUtils.getDensity());
    private int gap = (int)(10 * ApplicationUtils.getDensity());
    /**
     * Inset that buildItems passes to each cell; zero by default.
     */
    private int itemPadding = (int)(0 * ApplicationUtils.getDensity());
    /**
     * -1 while nothing is focused, including while the fly-in plays.
     */
    private int focusIndex = -1;
    /**
     * Scrolls so the focused cell sits third from the left. Example: cellWidth 60, gap 10,
     * focusIndex 5 gives offX 3 and scrollTo(210); focusIndex 0 or 1 scrolls to 0.
     */
    private Handler scrollHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            int dx = (cellWidth + gap);
            int offX = focusIndex - 2;
            if (offX < 0)
                offX = 0;
            scrollView.scrollTo(offX * dx, 0);
            return true;
        }
    });
    /**
     * msg.what carries the index. While no items exist, the message is reposted every 100 ms, so a
     * call made before buildItems takes effect once cells are built.
     */
    private Handler selectHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (!items.isEmpty()) {
                // A selectedIndex set apart by setLastIndex is kept.
                if (selectedIndex == focusIndex)
                    selectedIndex = msg.what;
                updateFocus(msg.what);
                scrollHandler.sendEmptyMessageDelayed(0, 200);
            } else {
                selectHandler.sendEmptyMessageDelayed(msg.what, 100);
            }
            return true;
        }
    });
    private boolean locked = false, animating = false;
    /**
     * scrollView's parent must be a FrameLayout, because animateFlyIn casts it to add the flying
     * view. The focus and mark bitmaps are sized from the cell size at this point.
     */
    public PanelButton(Activity activity, int scrollLayout, int containerResId) {
        this.activity = activity;
        scrollView = (HorizontalScrollView) activity.findViewById(scrollLayout);
        container = (LinearLayout) scrollView.findViewById(containerResId);
        focusBitmap = loadFocusBitmap();
        markBitmap = loadMarkBitmap();
    }
    /**
     * Only stores the list and widens the container; buildItems must run to create views.
     */
    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        updateContainerWidth();
    }
    /**
     * Adds a cell-sized focus image over the target cell and translates it in from the source
     * cell, measured in its own widths. Example: from 0 to 3, w 60, g 10 gives startX = (0 -
     * 210)/60 = -3.5. While it runs, focus is cleared and animating blocks taps; focus is set to
     * toIndex at the end. A formIndex of -1 starts from cell 0.
     */
    private void animateFlyIn(int formIndex, final int toIndex) {
        if (toIndex == -1)
            return;
        if (flyingView != null) {
            ((FrameLayout)scrollView.getParent()).removeView(flyingView);
        }
        final int from = (formIndex == -1) ? 0 : formIndex;
        int scrollX = scrollView.getScrollX();
        int w = cellWidth;
        int g = gap;
        int x = ((w + g) * toIndex) - scrollX;
        flyingView = new ImageView(activity);
        flyingView.setImageBitmap(focusBitmap);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(w, w);
        param.gravity = Gravity.CENTER_VERTICAL;
        param.leftMargin = x;
        ((FrameLayout)scrollView.getParent()).addView(flyingView, param);
        float startX = (((from * (w + g)) - scrollX) - x) * 1F /cellWidth;
        Animation fly = new TranslateAnimation(Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        fly.setDuration(500);
        fly.setAnimationListener(new Animation.AnimationListener() {

           public void onAnimationStart(Animation animation) {
               animating = true;
               updateFocus(-1);
           }

           public void onAnimationRepeat(Animation animation) {
           }

           public void onAnimationEnd(Animation animation) {
               ((FrameLayout)scrollView.getParent()).removeView(flyingView);
               flyingView = null;
               updateFocus(toIndex);
               animating = false;
           }
       });
        flyingView.startAnimation(fly);
    }
    /**
     * Scaled to a third of the cell so it fills the corner area that onDraw reserves.
     */
    private Bitmap loadMarkBitmap() {
        Bitmap src;
        src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.collage_thumb_mark);
        int w = cellWidth/3;
        int h = cellHeight/3;
        src = BitmapHelper.scaleInside(src, w, h);
        // This may return the scaled source itself, which is only recycled when a copy was made.
        Bitmap b = Bitmap.createBitmap(src);
        if (b != src)
            src.recycle();
        return b;
    }
    /**
     * Cell-sized because it serves both as the focus overlay and as the flying image.
     */
    private Bitmap loadFocusBitmap() {
        Bitmap src;
        src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.collage_thumb_focus);
        int w = cellWidth;
        int h = cellHeight;
        src = BitmapHelper.scaleInside(src, w, h);
        Bitmap b = Bitmap.createBitmap(src);
        if (b != src)
            src.recycle();
        return b;
    }
    /**
     * Example: 5 bitmaps with cellWidth 60 and gap 10 give a width of 350.
     */
    private void updateContainerWidth() {
        if (bitmaps == null || bitmaps.isEmpty())
            return;
        ViewGroup.LayoutParams param = container.getLayoutParams();
        param.width = (cellWidth + gap) * bitmaps.size();
        container.setLayoutParams(param);
    }

    /**
     * Clears the caller's bitmap list in place after recycling its entries.
     */
    private void clearBitmaps() {
        if (items != null) {
            for (ThumbnailItem item : items) {
                item.recycleBitmaps();
            }
            items.clear();
        }
        if (bitmaps != null) {
            for (Bitmap b : bitmaps)
                BitmapHelper.recycleBitmap(b);
            bitmaps.clear();
        }
    }

    /**
     * Drops the views without recycling anything, so buildItems can rebuild from the same bitmaps.
     */
    private void clearViews() {
        if (items != null) {
            items.clear();
        }
        container.removeAllViews();
    }

    /**
     * Final teardown: after this the shared focus and mark bitmaps are recycled.
     */
    public void release() {
        reset();
        BitmapHelper.recycleBitmap(focusBitmap);
        BitmapHelper.recycleBitmap(markBitmap);
    }

    public void reset() {
        clearViews();
        clearBitmaps();
    }

    public void setLastIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Clears all marks and unlocks before removing the cell. It then shifts focus and selection
     * down when they lay after the removed cell, or drops them when they were on it. Example:
     * removing 2 with focusIndex 4 leaves 3. Later cells are retagged, because the click handlers
     * read the index from the tag. The bitmap list and container width are left unchanged.
     */
    public void removeItem(int index) {
        for (ThumbnailItem item : items) {
            item.setSelectedBitmap(null);
            item.clearAnimation();
        }
        locked = false;
        ThumbnailItem item = items.remove(index);
        container.removeView(item);
        if (index < focusIndex)
            focusIndex--;
        else if (index == focusIndex)
            focusIndex = -1;
        if (index < selectedIndex)
            selectedIndex--;
        else if (index == selectedIndex)
            selectedIndex = -1;
        for (int i = index; i < items.size(); i++) {
            ThumbnailItem cell = items.get(i);
            cell.setTag(i);
        }
    }

    public void setListener(ThumbnailListener listener) {
        this.listener = listener;
    }
    /**
     * Only cells built by a later buildItems use the new size.
     */
    public void setSize(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Returns the focused index, which is -1 during the fly-in.
     */
    public int getPanelId() {
        return focusIndex;
    }

    public void setScaleFit(boolean fit) {
        scaleFit = fit;
    }
    //===================== ui ============================
    private void updateFocus(int index) {
        if (!items.isEmpty() && index < items.size()) {
            for (int i = 0; i < items.size(); i++) {
                ThumbnailItem item = items.get(i);
                if (i == index) {
                    item.setOverlayBitmap(focusBitmap);
                } else {
                    item.setOverlayBitmap(null);
                }
            }
        }
        focusIndex = index;
    }
    /**
     * Works as a toggle. Every call first clears all marks. If the panel was unlocked and [start,
     * end) is valid, those cells are marked and wobble, and the panel becomes locked; the next
     * call only clears and unlocks. An invalid range returns unlocked. The click path calls it
     * with (-1, 0), which always ends with no marks and unlocked.
     */
    public void highlightRange(int start, int end) {
        if (!items.isEmpty()) {
            for (ThumbnailItem item : items) {
                item.setSelectedBitmap(null);
                item.clearAnimation();
            }
            if (!locked) {
                if (start > end || start < 0 || end > items.size()) {
                    locked = false;
                    return;
                }
                for (int i = start; i < end; i++) {
                    ThumbnailItem view = items.get(i);
                    view.setSelectedBitmap(markBitmap);
                    // Rotates from 0 to 2 degrees about the centre, with CycleInterpolator(2)
                    // repeating without end, giving a small shake.
                    Animation animation = new RotateAnimation(0f, 2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(300);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setInterpolator(new CycleInterpolator(2));
                    view.startAnimation(animation);
                }
            }
        }
        locked = !locked;
    }

    /**
     * Needs bitmaps to be non-null; the tag of each cell is its index. Only cells after the first
     * get a left gap.
     */
    public void buildItems() {
        clearViews();
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            ThumbnailItem imageView = new ThumbnailItem(activity);
            imageView.setTag(i);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setInset(itemPadding);
            imageView.setBitmap(bitmap);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            if (i != 0) {
                param.leftMargin = gap;
            }
            container.addView(imageView, param);
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (animating)
                        return;
                    if (listener != null) {
                        // A marked cell reports onItemRemoved. Any other cell except the focused
                        // one reports onItemSelected, flies the focus in when its index differs
                        // from selectedIndex, then clears the marks. Tapping the focused cell when
                        // it is unmarked does nothing.
                        boolean selected = (v instanceof ThumbnailItem) ? ((ThumbnailItem)v).isMarked() : false;
                        int index = Integer.parseInt(v.getTag().toString());
                        if (selected) {
                            listener.onItemRemoved(index, v);
                        } else if (index != focusIndex){
                            listener.onItemSelected(index, v);
                            if (index != selectedIndex) {
                                selectedIndex = index;
                                animateFlyIn(focusIndex, selectedIndex);
                            }
                            highlightRange(-1, 0);
                        }
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        int index = Integer.parseInt(v.getTag().toString());
                        listener.onItemBound(index, v);
                    }
                    return true;
                }
            });
            items.add(imageView);
        }
    }

    public void setItemPadding(int val) {
        this.itemPadding = val;
    }

    public void setVisibility(int val) {
        scrollView.setVisibility(val);
    }

    public void setEnabled(boolean enabled) {
        scrollView.setEnabled(enabled);
    }

    public View getContentView() {
        return scrollView;
    }

    /**
     * Focus is applied asynchronously through selectHandler, not on return.
     */
    public void selectIndex(int index) {
        selectHandler.sendEmptyMessage(index);
    }

}
