/*
 * Lays out collage cells as one vertical column inside a ScrollView and handles tap, long-press
 * drag and auto-scroll while dragging. relayoutCellViews sizes each cell from its image's aspect
 * ratio, centres the column and records each cell's rect in cellMap. A long press starts a drag
 * through PuzzleDragManager, and each drag event moves the floating copy and sets scrollSpeed from
 * how near the point is to the top or bottom edge. A delayed handler message then keeps scrolling
 * while the speed is non-zero. On release, a drop on a different cell is reported to
 * onPuzzleListener.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.tools.WeakHandler;
import com.utils.BitmapHelper;
import com.utils.Log;
import com.utils.Pair;
import com.utils.Utils;

/**
 * 直方向
 */
public class PuzzleErect extends PuzzleBase {
    private static final String TAG = "PuzzleErect";

    private ScrollView scrollView;
    private FrameLayout scrollContainer;

    private PuzzleDragManager dragManager;

    /**
     * Last drag offsets from dragView, reused by the auto-scroll handler to move the floating copy
     * when no touch event arrives.
     */
    private float scrollX;
    private float scrollY;
    /**
     * Subtracted from the current scroll so the copy's vertical offset includes only scrolling
     * done since the drag began.
     */
    private float scrollYOrigin;// 滚动条原始Y值
    /**
     * Height in pixels of the band at the top and bottom edges that triggers auto-scroll.
     */
    private float scrollArea = Utils.getPixelDensity() * 140;
    private int scrollSpeed = 0;//滚动速度

    /**
     * Saved by relayoutCellViews so setMargin can rerun the layout with the same arguments.
     */
    private Rect grid_rect;
    private int grid_id;
    private Pair<Integer, Integer> pair;

    public PuzzleErect(Context context) {
        super(context);
        dragManager = new PuzzleDragManager(this);
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setScrollContainer(FrameLayout scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    @Override
    public void createCellViews(int num) {
        // Only appends cells, never removes them; each new cell's id equals its index and it
        // receives the current scrollView, so setScrollView must come first.
        if (cellViews.size() < num) {
            for (int i = cellViews.size(); i < num; i++) {
                CollageCellBase cellView = new CollageCellErect(context);
                ((CollageCellErect)cellView).setScrollView(scrollView);
                cellViews.add(cellView);
                cellView.setId(i);
                addView(cellViews.get(i));
            }
        }
    }

    /**
     * 初始化触摸事件
     */
    @Override
    protected void initTouchListener() {
        for (CollageCellBase touchView : cellViews) {
            touchView.setCellListener(new CollageCellListener() {
                @Override
                public void touchView(View cell, float x, float y, float rawx, float rawy) {
                    if (cellViews != null && onPuzzleListener != null) {
                        // Stays 0 if the cell is not found in the list.
                        int position = 0;
                        CollageCellBase s = (CollageCellBase) cell;
                        for (int i = 0; i < cellViews.size(); i++) {
                            if (s == cellViews.get(i)) {
                                position = i;
                                break;
                            }
                        }
                        onPuzzleListener.showPopupEdit(position, cell, x, y);
                    }
                }

                @Override
                public void longClick(View view) {
                    if (dragManager != null) {
                        dragManager.setDragParent((CollageCellBase) view);
                        dragManager.dragCreate();
                        // Scroll position at drag start, the reference for later vertical offsets.
                        scrollYOrigin = scrollView.getScrollY();
                        for (int i = 0; i < cellViews.size(); i++) {
                            if (dragManager.getDragParent() == cellViews.get(i)) {
                                dragManager.orgDragPosition = i;
                                dragManager.dstDragPosition = i;
                                break;
                            }
                        }
                    }
                }

                @Override
                public void touchUp(View view) {
                    if (dragManager != null) {
                        scrollSpeed = 0;
                        // Removing the copy first shows the source cell again whether or not a
                        // swap follows.
                        dragManager.dragRemove();
                        // A swap is reported only when the target is valid and differs from the
                        // start: baseAction first, then dragAction with both indices.
                        if (dragManager.orgDragPosition != dragManager.dstDragPosition
                                && dragManager.dstDragPosition != -1) {
                            if (onPuzzleListener != null) {
                                onPuzzleListener.baseAction(true);
                                if (dragManager.dragParent != null) {
                                    onPuzzleListener.dragAction(
                                            dragManager.orgDragPosition,
                                            dragManager.dstDragPosition);
                                }
                            }
                            dragManager.dstDragPosition = -1;
                            dragManager.dragParent = null;
                        }
                    }
                }

                @Override
                public void dragView(float x, float y, float bx, float by) {
                    isChange = true;
                    if (onPuzzleListener != null) {
                        onPuzzleListener.baseAction(true);
                    }
                    if (dragManager != null) {
                        scrollX = bx;
                        scrollY = by;

                        dragManager.selectCell((int) x, (int) y);
                        // Adds the scroll done since the drag began so the copy stays under the
                        // finger. With by 50 and scroll moved from 0 to 120, the vertical offset
                        // is 170.
                        dragManager.dragMove(bx, scrollView.getScrollY() + by - scrollYOrigin);

                        Rect cRect = new Rect();
                        dragManager.dragView.getGlobalVisibleRect(cRect);
                        Rect pRect = new Rect();
                        dragManager.parent.getGlobalVisibleRect(pRect);

                        // Auto-scroll speed grows as the drag point enters the top or bottom edge area
                        float dtop = y - scrollView.getScrollY() + scrollYOrigin + cRect.top - pRect.top;
                        // Speed is 0.4 times the depth into the band. With view height 1000 and
                        // scrollArea 420, dtop 900 gives (420-1000+900)/2 = 160, so speed 128.
                        // dtop 100 gives (420-100)/2 = 160, so speed -128.
                        if (dtop > scrollView.getHeight() - scrollArea) {
                            float v = (scrollArea - scrollView.getHeight() + dtop) / 2.0f;
                            scrollSpeed = (int) (v * 0.8);
                        } else if (dtop < scrollArea) {
                            float v = (scrollArea - dtop) / 2.0f;
                            scrollSpeed = -(int) (v * 0.8);
                        } else {
                            scrollSpeed = 0;
                        }

                        // Schedules only when nothing is pending, so repeated drag events never
                        // start parallel scroll loops.
                        if (scrollSpeed != 0 && !scrollHandler.hasMessages(MessageAutoScroll)) {
                            scrollHandler.sendEmptyMessageDelayed(MessageAutoScroll, 100);
                        }
                    }
                }
            });
        }
    }

    private static final int MessageAutoScroll = 0;

    private Handler.Callback scrollHandlerCall = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MessageAutoScroll: {
                    // Largest scroll offset, the content height minus the viewport; this view's
                    // own height stands in when no container is set.
                    int viewEndY = (scrollContainer == null ? getHeight() : scrollContainer.getHeight()) - scrollView.getHeight();
                    int viewStartY = scrollView.getScrollY();
                    // Stops the loop without rescheduling when the next step would reach or pass
                    // either end; the next drag event can start it again.
                    if (scrollSpeed + viewStartY <= 0 || scrollSpeed + viewStartY >= viewEndY) {
                        break;
                    }

                    scrollView.scrollTo(0, viewStartY + scrollSpeed);

                    // Shifts the copy by the same amount the content scrolled, keeping it under
                    // the finger.
                    dragManager.dragMove(scrollX, scrollY + viewStartY + scrollSpeed - scrollYOrigin);

                    if (scrollSpeed != 0) {
                        scrollHandler.sendEmptyMessageDelayed(MessageAutoScroll, 100);
                    }
                }
                break;
            }
            return true;
        }
    };
    /**
     * Declared after scrollHandlerCall because field initializers run in text order; it would be
     * null here otherwise.
     */
    private Handler scrollHandler = new WeakHandler(scrollHandlerCall);

    @Override
    public void setMargin(int margin) {
        super.setMargin(margin);
        // Needs a prior relayoutCellViews call with a non-null pair whenever images are set, since
        // the saved values are reused.
        relayoutCellViews(cellViews.size(), grid_rect, grid_id, pair);
        for (CollageCellBase cs : cellViews) {
            cs.updateDrawable(false);
        }
    }

    @Override
    public void relayoutCellViews(int num, Rect rect, int g, Pair<Integer, Integer> pair) {
        this.grid_rect = rect;
        this.grid_id = g;
        this.pair = pair;
        Log.d(TAG, "relayoutTouchViews start");

        // With no images, nothing is laid out and cellMap keeps its old entries.
        if (imagePaths == null || imagePaths.isEmpty()) return;

        int w = 0;
        int h = 0;
        // One fixed margin serves as the side inset and as the gap between cells and around the
        // column.
        int left = PuzzleCommon.ERECT_MARGIN;
        int top = left;
        int preHeight = 0;

        cellMap.clear();

        // Total height of all cells, used to center them vertically
        int totalHeight = left;
        for (int i = 0; i < num; i++) {
            BitmapHelper.Size imageSize = BitmapHelper.getImageSize(imagePaths.get(i));

            imageSize = PuzzleBitmapHelper.getNewSize(imagePaths.get(i),imageSize);

            int imageWidth = imageSize.width;
            int imageHeight = imageSize.height;

            float imageRatio = 1.0f * imageHeight / imageWidth;

            if (imageRatio > 2) {
                imageHeight = imageWidth * 2;
            }

            w = pair.first - left * 2;
            h = w * imageHeight / imageWidth;
            totalHeight += h + left;
        }

        // Half the leftover height is added above the first cell; it goes negative when the column
        // is taller than pair.second.
        top += (pair.second - totalHeight) / 2 + margin;

        for (int i = 0; i < num; i++) {
            BitmapHelper.Size imageSize = BitmapHelper.getImageSize(imagePaths.get(i));
            imageSize = PuzzleBitmapHelper.getNewSize(imagePaths.get(i),imageSize);

            int imageWidth = imageSize.width;
            int imageHeight = imageSize.height;

            float imageRatio = 1.0f * imageHeight / imageWidth;

            if (imageRatio > 2) {
                imageHeight = imageWidth * 2;
            }

            w = pair.first - left * 2;
            h = w * imageHeight / imageWidth;

            // The shrink by margin happens only in this pass, so the centring total ignores it.
            w = w - margin * 2;
            h = h - margin * 2;

            CollageCellBase singleTouchView = cellViews.get(i);
            singleTouchView.setLocation(new Pair<>(w, h));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
            params.gravity = Gravity.TOP;

            if (i > 0)
                top = top + preHeight + left + margin * 2;
            preHeight = h;

            params.setMargins(margin + left, top, margin + left, margin + left);

            singleTouchView.setLayoutParams(params);

            Rect rect2 = new Rect(margin + left, top, w + left, top + h);
            // Stores the cell's rect in cellMap, keyed by its index.
            cellMap.put(i, rect2);
        }
        Log.d(TAG, "relayoutTouchViews end");
    }
}
