/*
 * Lays out puzzle cells in one vertical column inside a ScrollView and handles drag-and-drop
 * reordering with auto-scroll. onCellTapped creates cells up to a count, onCellPlaced sizes and
 * stacks them from each image's rotated dimensions, and layoutCells gives each cell a touch
 * listener that drives the shared DragState. While a drag is near the top or bottom of the
 * ScrollView, a speed is computed and a repeating handler message scrolls and moves the floating
 * copy. A drop on another cell reports the from and to indices to the listener. setScrollView must
 * be called before cells are created or dragged.
 */
package milero.activity.puzzle;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.Logger;
import app.util.Pair;

/**
 * 拼图的视图
 */
public class ScrollPuzzleLayout extends PuzzleLayout {

    /**
     * Saved by onCellPlaced so setMargin can redo the layout with the same inputs.
     */
    private Rect bounds;

    private int template;

    private Pair<Integer, Integer> viewSize;

    /** 拖拽状态引用  **/
    private DragState dragState;

    private ScrollView scrollView;

    /**
     * 滚动的容器
     */
    private FrameLayout scrollContainer;

    /**
     * Height of the bands at the top and bottom of the ScrollView that start auto-scroll: 140 dp
     * turned into pixels.
     */
    private float edgeZone = 140 * ApplicationUtils.getDensityScale();
    /**
     * 滚动速度
     */
    private int autoScrollSpeed = 0;
    /**
     * 开始拖拽时ScrollView的滚动位置
     */
    private float startScrollY;

    /**
     * 当前X坐标
     */
    private float lastX;
    /**
     * Last drag offsets from onDragMove; the auto-scroll tick replays them, because no touch event
     * arrives while only the content scrolls.
     */
    private float lastY;

    /**
     * Message 0 scrolls by autoScrollSpeed, moves the floating copy by the scroll gained, and
     * sends itself again after 100 ms while the speed is not zero.
     */
    private Handler.Callback scrollCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            int msgKey = message.what;
            switch (msgKey) {
                case 0:
                    // Measures the scroll container when one is set, otherwise this layout.
                    int contentHeight = (scrollContainer == null ? ScrollPuzzleLayout.this : scrollContainer).getHeight();
                    int scrollHeight = scrollView.getHeight();
                    int max = contentHeight - scrollHeight;
                    int scrollY = scrollView.getScrollY();
                    // The new position must lie strictly between 0 and max, or the loop ends
                    // without re-sending. With content 3000 and view 1000, max is 2000, so scrollY
                    // 1990 at speed 20 stops the loop.
                    if (autoScrollSpeed + scrollY > 0 && autoScrollSpeed + scrollY < max) {
                        scrollView.scrollTo(0, autoScrollSpeed + scrollY);
                        // Adds the scroll gained since the pick: lastY 100, startScrollY 0,
                        // scrollY 300 and speed 20 move the copy by 420.
                        dragState.moveDrag(lastX, lastY + scrollY + autoScrollSpeed - startScrollY);
                        if (autoScrollSpeed != 0) {
                            scrollHandler.sendEmptyMessageDelayed(0, 100);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private Handler scrollHandler;

    @Override
    public void setMargin(int margin) {
        super.setMargin(margin);
        // Reuses the values stored by the last onCellPlaced call, then resets every cell for its
        // new size.
        onCellPlaced(cells.size(), bounds, template, viewSize);
        for (CropImageView cellView : cells) {
            cellView.reset(false);
        }
    }

    public void setScrollContainer(FrameLayout scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public ScrollPuzzleLayout(Context context) {
        super(context);
        scrollHandler = new ActivityHandler(scrollCallback);
        // The floating copy is added to this layout, since it is passed in as the container.
        dragState = new DragState(this);
    }

    /** 用实时效果拖拽 **/
    @Override
    protected void layoutCells() {
        for(CropImageView cellView : cells) {
            cellView.setCellListener(new CellTouchListener() {

                @Override
                public void onDragCell(View v, float rawX, float rawY, float posX, float posY) {
                    if(cells == null)
                        return;
                    if(listener != null){
                        CropImageView viewThis = (CropImageView) v;
                        // Stays 0 if the view is not found among the cells.
                        int idx = 0;
                        for(int i = 0; i < cells.size(); ++i) {
                            if(viewThis == cells.get(i)) {
                                idx = i;
                                break;
                            }
                        }
                        listener.onTouchMove(idx, v, rawX, rawY);
                    }
                }

                @Override
                public void onCellPicked(View v) {
                    if(dragState == null)
                        return;
                    dragState.setDragCell((CropImageView)v);
                    dragState.startDrag();

                    // Scroll offset at the pick; later moves add the difference so the copy stays
                    // under the finger as the content scrolls.
                    startScrollY = scrollView.getScrollY();

                    // Setting both indices to the picked cell makes a drop without a move count as
                    // no swap.
                    for(int i = 0; i < cells.size(); ++i) {
                        if(dragState.getDragCell() == cells.get(i)) {
                            dragState.fromIndex = i;
                            dragState.toIndex = i;
                            break;
                        }
                    }
                }

                @Override
                public void onCellDrop(View v) {
                    if(dragState == null)
                        return;
                    // A pending tick then scrolls by zero and does not send itself again.
                    autoScrollSpeed = 0;
                    dragState.release();
                    // Reports a swap only when the target differs from the source and is valid;
                    // only this path clears toIndex and the drag cell.
                    if(dragState.fromIndex != dragState.toIndex && dragState.toIndex != -1){
                        if(listener != null){
                            listener.onToggle(true);
                            if(dragState.getDragCell() != null){
                                listener.onValueChanged(dragState.fromIndex, dragState.toIndex);
                            }
                        }
                        dragState.toIndex = -1;
                        dragState.setDragCell(null);
                    }
                }

                @Override
                public void onDragMove(float rawX, float rawY, float posX, float posY) {
                    changed = true;
                    if(listener != null){
                        listener.onToggle(true);
                    }
                    if(dragState == null)
                        return;

                    lastX = posX;
                    lastY = posY;

                    dragState.updateTarget((int)rawX, (int)rawY);

                    // Adds the scroll gained since the pick to the vertical offset.
                    dragState.moveDrag(posX, posY + scrollView.getScrollY() - startScrollY);

                    Rect dragRect = new Rect();
                    dragState.dragImage.getGlobalVisibleRect(dragRect);

                    Rect containerRect = new Rect();
                    dragState.container.getGlobalVisibleRect(containerRect);

                    // Position of the drag compared with the edge bands below; it takes the scroll
                    // change since the pick and the copy's place on screen relative to this layout
                    // into account.
                    float realDragTop = rawY - scrollView.getScrollY() + startScrollY + dragRect.top - containerRect.top;
                    // With view height 1000 and edgeZone 140, a value of 950 is past 860, so delta
                    // = (140 - 1000 + 950) / 2 = 45 and the speed is 36 pixels per tick.
                    if (realDragTop > scrollView.getHeight() - edgeZone) {
                        float delta = (edgeZone - scrollView.getHeight() + realDragTop) / 2;
                        autoScrollSpeed = (int) (delta * 0.8);
                    } else if (realDragTop < edgeZone) {
                        float delta = (edgeZone - realDragTop) / 2;
                        autoScrollSpeed = -(int) (delta * 0.8);
                    } else {
                        autoScrollSpeed = 0;
                    }
                    // Checking hasMessages keeps a single tick loop instead of starting another
                    // one on each move.
                    if (autoScrollSpeed != 0 && !scrollHandler.hasMessages(0)) {
                        scrollHandler.sendEmptyMessageDelayed(0, 100);
                    }
                }
            });
        }
    }

    @Override
    public void onCellTapped(int numCells) {
        if (cells.size() < numCells) {
            // Only adds cells, never removes them; each new cell's id equals its index in cells.
            for(int i=cells.size(); i<numCells; ++i){
                FlipImageView cellView = new FlipImageView(context);
                cellView.setScrollView(scrollView);
                cells.add(cellView);
                cellView.setId(i);
                addView(cells.get(i));
            }
        }
    }

    @Override
    public void onCellPlaced(int numCells, Rect bounds, int template, Pair<Integer, Integer> viewSize) {
        this.bounds = bounds;
        this.template = template;
        this.viewSize = viewSize;
        Logger.debug("PuzzleErect", "relayoutTouchViews start");

        // Inputs are stored before this return, so a later setMargin can still use them.
        if(paths == null || paths.isEmpty()){
            return;
        }

        int _padding = SizeUtils.SIX_DP;

        cellLocations.clear();
        int height = 0;
        int top0 = _padding;
        /*
           拼图顶部留一个_padding，
           每张图片再占 height + _padding。
         */
        int containerHeight = top0;
        // First pass adds up the stack height. Each image is scaled to the column width with its
        // height capped at twice its width: with view width 1080 and padding 12, a 1000x3000 image
        // becomes 1000x2000 and then 1056x2112. paths and cells need at least numCells entries.
        for(int i = 0; i < numCells; ++i) {
            BitmapHelper.ImageSize is0 = BitmapHelper.getImageSize(paths.get(i));
            BitmapHelper.ImageSize is = BitmapUtils.rotatedSize(paths.get(i), is0);
            int imageWidth = is.width;
            int imageHeight = is.height;
            if (1.0f * imageHeight / imageWidth > 2) {
                imageHeight = imageWidth * 2;
            }
            int width = viewSize.first.intValue() - 2 * _padding;
            height = imageHeight * width / imageWidth;
            containerHeight += _padding + height;
        }
        // Centres the stack in viewSize.second, then adds the margin and the top padding.
        int top = (int) ((viewSize.second.intValue() - containerHeight) / 2f) + this.margin + _padding;
        int prevHeight = 0;
        for(int i = 0; i < numCells; ++i) {

            BitmapHelper.ImageSize is0 = BitmapHelper.getImageSize(paths.get(i));
            BitmapHelper.ImageSize is = BitmapUtils.rotatedSize(paths.get(i), is0);
            int imageWidth = is.width;
            int imageHeight = is.height;
            if (1.0f * imageHeight / imageWidth > 2) {
                imageHeight = imageWidth * 2;
            }
            int width = viewSize.first.intValue() - 2 * _padding;
            height = imageHeight * width / imageWidth;

            // Each cell shrinks by margin on each side, so the gap between cells adds 2 *
            // margin.
            width -= 2 * this.margin;
            // A 1056x2112 cell with margin 4 becomes 1048x2104.
            height -= 2 * this.margin;

            CropImageView cellView = cells.get(i);
            cellView.setLocation(new Pair<>(width, height));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.TOP;
            /*
                左、右边距为_padding + margin，
                相邻图片之间间隔_padding + 两个cellMargin。
             */
            if (i > 0) {
                // Each later cell starts below the previous one, plus the padding and twice the
                // margin.
                top += prevHeight + _padding + (2 * this.margin);
            }
            lp.setMargins(_padding + this.margin, top, _padding + this.margin, this.margin + _padding);
            cellView.setLayoutParams(lp);

            Rect loc = new Rect(_padding + this.margin, top, _padding + width, top + height);
            // Records each cell's rectangle, keyed by its index.
            cellLocations.put(i, loc);
            prevHeight = height;
        }

        Logger.debug("PuzzleErect", "relayoutTouchViews end");
    }
}
