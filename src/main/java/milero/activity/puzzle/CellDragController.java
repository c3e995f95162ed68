/*
 * Shows a RadialMenuView over a container for a pressed cell, and forwards menu choices to a
 * PanelCallback together with that cell's index. startDrag records the index, replaces any
 * existing overlay and sets the expand direction. It then sizes the overlay to the container and
 * expands it. finishOverlay starts a single collapse, and the menu's animation-finished callback
 * removes the overlay, after which overlay is null again.
 */
package milero.activity.puzzle;

import android.view.View;
import android.widget.FrameLayout;

public class CellDragController {

    private RadialMenuView overlay;
    private FrameLayout container;
    private PuzzleLayout cellLayout;
    /**
     * Position of the pressed cell in the layout's list. It keeps its old value if startDrag gets
     * a view that is not in the list.
     */
    private int draggedIndex;
    private int cellWidth;
    private int cellHeight;
    /**
     * Set by the first finishOverlay call so later calls do not restart the collapse; startDrag
     * resets it.
     */
    private boolean overlayFinishing;
    private boolean editable = true;
    private PanelCallback listener;

    public CellDragController(FrameLayout container, PuzzleLayout cellLayout, int cellWidth, int cellHeight) {
        this.container = container;
        this.cellLayout = cellLayout;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * 判断当前是否有浮层菜单展示。
     * @return true表示浮层正在显示，false表示未显示
     */
    public boolean hasOverlay() {
        return overlay != null;
    }

    /**
     * 设置菜单操作回调，用于将用户在浮层中的选择回传给上层逻辑。
     * @param listener 用于处理菜单事件的回调实现
     */
    public void setListener(PanelCallback listener) {
        this.listener = listener;
    }

    /**
     * 结束当前浮层，重复调用只生效一次。
     */
    public void finishOverlay() {
        if (overlay != null && !overlayFinishing) {
            overlayFinishing = true;
            overlay.animateCollapse(200);
        }
    }

    /**
     * Only the value 0 makes the controller editable.
     */
    public void setEditable(int editable) {
        this.editable = editable == 0;
    }

    /**
     * 为指定单元格创建并显示浮层菜单，已有的浮层会先被移除。
     * @param view 对应的单元格视图
     * @param x   传给浮层的X坐标
     * @param y   传给浮层的Y坐标
     * @param cellRule 传给浮层构造函数的参数
     */
    public void startDrag(View view, float x, float y, int cellRule) {
        CropImageView cell = (CropImageView) view;
        // Matched by reference, not equality.
        for (int i = 0; i < cellLayout.getCellViewList().size(); i++) {
            if (cell == cellLayout.getCellViewList().get(i)) {
                draggedIndex = i;
                break;
            }
        }
        if (overlay != null) {
            removeOverlay();
        }
        overlayFinishing = false;
        overlay = new RadialMenuView(cellLayout.getContext(), cellWidth, cellHeight, cellRule);
        // Editable mode expands left; otherwise the menu expands to the right.
        if (editable) {
            overlay.setExpandToRight(false);
        } else {
            overlay.setExpandToRight(true);
        }
        // With one cell or none, the menu expands upward.
        if (cellLayout.getCellViewList().size() <= 1) {
            overlay.setExpandUp(true);
        } else {
            overlay.setExpandUp(false);
        }
        overlay.updateStartPosition(cell, x, y);
        overlay.setParentView(cellLayout);
        overlay.setEditListener(new RadialMenuView.MenuActionListener() {

            @Override
            public void onItemSelected(int action) {
                if (listener != null) {
                    // The chosen action is passed with the index recorded when this overlay was
                    // opened.
                    listener.onUnsupported(action, draggedIndex);
                }
            }

            @Override
            public void onAnimationFinished() {
                // Removing here completes the collapse started by finishOverlay.
                removeOverlay();
            }
        });
        container.addView(overlay);
        // Read after addView, so the container has already attached params. getWidth and getHeight
        // are 0 if the container has not yet been laid out.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        params.width = container.getWidth();
        params.height = container.getHeight();
        overlay.setLayoutParams(params);
        overlay.animateExpand(300);
    }

    /**
     * 移除并清理已经显示的浮层菜单。
     */
    public void removeOverlay() {
        if (overlay != null) {
            container.removeView(overlay);
            overlay = null;
        }
    }
}
