/*
 * Lets a collage cell be dragged as a floating, partly transparent copy and works out which cell
 * lies under the drag point. Callers use it in order: setDragParent, then dragCreate, then
 * dragMove and selectCell on each move, then dragRemove on release. dragCreate saves the source
 * cell's layout params, and dragMove offsets from them. orgDragPosition is set by the caller,
 * dstDragPosition is updated by selectCell, and the caller reads both after release.
 */
package milero.activity.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.utils.BitmapHelper;

public class PuzzleDragManager {
    public PuzzleBase parent;
    private int margin;

    public CollageCellBase dragParent;
    public ImageView dragView;
    private Bitmap dragBmp;

    /**
     * Index in the parent's cell list where the drag started; the caller assigns it.
     */
    public int orgDragPosition = 0;
    /**
     * Index of the cell to drop on, or -1 when there is no valid target.
     */
    public int dstDragPosition = 0;

    /**
     * Source cell's params, captured in dragCreate; dragMove offsets from these rather than from
     * the copy's current position.
     */
    FrameLayout.LayoutParams parentParams;

    public PuzzleDragManager(PuzzleBase parent) {
        this.parent = parent;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setDragParent(CollageCellBase dragParent) {
        this.dragParent = dragParent;
    }

    public CollageCellBase getDragParent() {
        return dragParent;
    }

    public void dragCreate() {
        parentParams = (FrameLayout.LayoutParams) dragParent.getLayoutParams();

        dragParent.setDrawingCacheEnabled(true);
        // The snapshot is a third of the cell's size in each dimension, so a 600x300 cell gives a
        // 200x100 bitmap. It is stretched back to full cell size below. The cell must be at least
        // 3 pixels in each dimension, or a zero size reaches createBitmap.
        int w = dragParent.getWidth() / 3, h = dragParent.getHeight() / 3;
        dragBmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dragBmp);
        canvas.drawBitmap(dragParent.getDrawingCache(), null,
                new Rect(0, 0, w, h), new Paint());
        // Cache is needed only for the copy above, so it is turned off again right away.
        dragParent.setDrawingCacheEnabled(false);

        dragView = new ImageView(parent.getContext());
        dragView.setImageBitmap(dragBmp);
        dragView.setAlpha(208);
        parent.addView(dragView);

        // Copying size, gravity and margins places the floating copy exactly over the source cell.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragView.getLayoutParams();
        params.width = parentParams.width;
        params.height = parentParams.height;
        params.gravity = parentParams.gravity;
        params.topMargin = parentParams.topMargin;
        params.leftMargin = parentParams.leftMargin;
        params.rightMargin = parentParams.rightMargin;
        params.bottomMargin = parentParams.bottomMargin;
        dragView.setLayoutParams(params);

        // Hides the original so only the moving copy shows; dragRemove makes it visible again.
        dragParent.setVisibility(View.INVISIBLE);
    }

    public void dragMove(float moveX, float moveY) {
        if (dragView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragView.getLayoutParams();
            // Offsets are added to the starting margins, so moveX and moveY are total displacement
            // since the drag began, not per-event deltas.
            params.leftMargin = (int) (parentParams.leftMargin + moveX);
            params.topMargin = (int) (parentParams.topMargin + moveY);
            parent.updateViewLayout(dragView, params);
        }
    }

    /**
     * Can be called with no active drag. The view lets go of the bitmap before it is recycled.
     */
    public void dragRemove() {
        if (dragView != null) {
            dragView.setImageBitmap(null);
            parent.removeView(dragView);
            dragView = null;
            dragParent.setVisibility(View.VISIBLE);
        }
        BitmapHelper.recycle(dragBmp);
        dragBmp = null;
    }

    /**
     * 获取选中的View
     */
    public void selectCell(int dstX, int dstY) {
        if (dragParent != null) {
            FrameLayout.LayoutParams params;
            params = (FrameLayout.LayoutParams) dragParent.getLayoutParams();
            // Turns a point relative to the dragged cell into the parent's coordinates, the space
            // that inCell compares against.
            dstX = dstX + params.leftMargin;
            dstY = dstY + params.topMargin;

            // Reset on every call, so moving over no cell, or back over the starting cell, leaves
            // -1.
            dstDragPosition = -1;
            for (int i = 0; i < parent.getCellViewList().size(); i++) {
                CollageCellBase cell = (CollageCellBase) parent.getCellViewList().get(i);
                if (inCell(cell, dstX, dstY)) {
                    if (orgDragPosition != i) {
                        dstDragPosition = i;
                    }
                    // The hovered cell gets a selection border and every other cell is redrawn
                    // normally; the dragged cell itself is never bordered.
                    if(cell != dragParent)
                        cell.showSelectBoard();
                } else {
                    cell.updateDrawable(true);
                }
            }
        }
    }

    /**
     * The hit area is the cell shrunk by margin on each side, with strict bounds. With leftMargin
     * 10, width 100 and margin 5, x must lie strictly between 15 and 105.
     */
    private boolean inCell(CollageCellBase cell, int x, int y) {
        FrameLayout.LayoutParams params;
        boolean in = false;
        params = (FrameLayout.LayoutParams) cell.getLayoutParams();
        if (x > params.leftMargin + margin
                && x < params.leftMargin + params.width - margin
                && y > params.topMargin + margin
                && y < params.topMargin + params.height - margin)
            in = true;
        return in;
    }
}
