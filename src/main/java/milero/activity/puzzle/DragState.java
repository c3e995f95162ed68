/*
 * Tracks one drag of a puzzle cell from pick to drop. startDrag copies the picked cell into a
 * smaller bitmap, shows it as a semi-transparent floating ImageView at the cell's position and
 * hides the cell. moveDrag shifts that copy relative to the cell's original margins, and
 * updateTarget records in toIndex which cell lies under the pointer. release removes the copy and
 * frees the bitmap. setDragCell must be called before startDrag, and the owning layout sets
 * fromIndex.
 */
package milero.activity.puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.BitmapHelper;

public class DragState {

    public CropImageView dragCell;
    public ImageView dragImage;
    public int fromIndex = 0;
    public int toIndex = 0;
    /**
     * Owned by this object; release recycles it and clears the reference.
     */
    private Bitmap dragBitmap;
    /**
     * The cell's layout params at drag start; moveDrag offsets from these, so its dx and dy are
     * totals since the pick, not per-event steps.
     */
    FrameLayout.LayoutParams originalParams;
    public PuzzleLayout container;
    /**
     * Inset applied to every edge in isInside; at zero the whole cell rectangle counts as a hit.
     */
    private int hitMargin = 0;

    public DragState(PuzzleLayout container) {
        this.container = container;
    }

    public void setDragCell(CropImageView dragCell) {
        this.dragCell = dragCell;
    }

    /**
     * Restores the cell's visibility only when a floating copy exists; the bitmap is recycled
     * whether or not one does.
     */
    public void release() {
        if (dragImage != null) {
            dragImage.setImageBitmap(null);
            container.removeView(dragImage);
            dragImage = null;
            dragCell.setVisibility(View.VISIBLE);
        }
        BitmapHelper.recycleBitmap(dragBitmap);
        dragBitmap = null;
    }

    public CropImageView getDragCell() {
        return dragCell;
    }


    /** 触摸拖拽 **/
    public void startDrag() {
        originalParams = (FrameLayout.LayoutParams) dragCell.getLayoutParams();

        dragCell.setDrawingCacheEnabled(true);
        // The snapshot is a third of the cell's size in RGB_565, which has no alpha channel, and
        // the ImageView scales it back up to the cell's size; a 900x600 cell gives a 300x200
        // bitmap.
        int dragW = dragCell.getWidth() / 3;
        int dragH = dragCell.getHeight() / 3;
        dragBitmap = Bitmap.createBitmap(dragW, dragH, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dragBitmap);
        canvas.drawBitmap(dragCell.getDrawingCache(), null, new Rect(0, 0, dragW, dragH), new Paint());
        dragCell.setDrawingCacheEnabled(false);

        dragImage = new ImageView(container.getContext());
        dragImage.setImageBitmap(dragBitmap);
        dragImage.setAlpha(208);

        // The view is added before its params are read, because the container supplies them as
        // FrameLayout.LayoutParams that the cast below relies on.
        container.addView(dragImage);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragImage.getLayoutParams();

        params.width = originalParams.width;
        params.height = originalParams.height;
        params.gravity = originalParams.gravity;
        params.topMargin = originalParams.topMargin;
        params.leftMargin = originalParams.leftMargin;
        params.rightMargin = originalParams.rightMargin;
        params.bottomMargin = originalParams.bottomMargin;

        dragImage.setLayoutParams(params);

        // The real cell stays hidden until release, so only the floating copy is seen.
        dragCell.setVisibility(View.INVISIBLE);
    }

    public void moveDrag(float dx, float dy) {
        if (dragImage != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragImage.getLayoutParams();

            // A cell with leftMargin 24 dragged by dx 50.7 ends at margin 74, since the sum is
            // truncated.
            params.leftMargin = (int) (originalParams.leftMargin + dx);
            params.topMargin = (int) (originalParams.topMargin + dy);

            container.updateViewLayout(dragImage, params);
        }
    }
    public void updateTarget(int x, int y) {
        if (dragCell == null) {
            return;
        }
        FrameLayout.LayoutParams dragCellParamsNew = (FrameLayout.LayoutParams) dragCell.getLayoutParams();
        // Adds the dragged cell's own margins to the point, then compares it with every cell's
        // margin rectangle.
        int _x = x + dragCellParamsNew.leftMargin;
        int _y = y + dragCellParamsNew.topMargin;

        // Stays -1 when no cell is hit, and also when the only hit is the dragged cell itself,
        // because fromIndex is skipped below.
        toIndex = -1;
        for (int i = 0; i < container.getCellViewList().size(); ++i) {
            CropImageView target = container.getCellViewList().get(i);
            boolean inside = isInside(target, _x, _y);
            if (inside) {
                if ((fromIndex != i)){
                    toIndex = i;
                }
                // The cell under the pointer, if it is not the dragged one, shows its board
                // highlight; every other cell is reset.
                if (target != dragCell) {
                    target.updateBoardBitmap();
                }
            } else {
                target.reset(true);
            }
        }
    }

    private boolean isInside(CropImageView target, int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
        // Comparisons are strict, so a point exactly on an edge is outside; a cell at left 24 and
        // width 300 accepts x from 25 to 323.
        return x > params.leftMargin + hitMargin && x < params.leftMargin + params.width - hitMargin
                && y > params.topMargin + hitMargin && y < params.topMargin + params.height - hitMargin;
    }
}
