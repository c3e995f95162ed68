/*
 * Drag reordering for a GridView. The adapter decides which cells may move and performs the move.
 * While edit mode is on, the view takes every touch, and dragPosition tracks where the dragged
 * item now sits. Each move is passed to the adapter and then to the listener. Lifting the finger
 * or a cancel ends edit mode, and startDrag, stopDrag and isDragging are aliases of the edit-mode
 * methods.
 */
package milero.activity.gallery.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose cells are reordered by dragging. After startEditMode(position) the cell under the
 * finger follows it: each time the finger enters another cell, the adapter moves the dragged item
 * there (DynamicGridAdapterInterface or ItemDragListener) and the listener hears of the move.
 */
public class DynamicGridView extends GridView {

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    /** The same callbacks under the name FavoriteEffectView uses. */
    public interface DragListener extends OnDragListener {
    }

    private OnDragListener dragListener;
    private boolean editMode;
    /**
     * Where the dragged item now sits, or INVALID_POSITION outside edit mode.
     */
    private int dragPosition = AdapterView.INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void startEditMode(int position) {
        // Adapters of neither known type allow no cell, so edit mode does not start for them.
        if (!canMove(position)) {
            return;
        }
        editMode = true;
        dragPosition = position;
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = AdapterView.INVALID_POSITION;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void startDrag(int position) {
        startEditMode(position);
    }

    public void stopDrag() {
        stopEditMode();
    }

    public boolean isDragging() {
        return isEditMode();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode the grid scrolls and clicks as usual.
        if (!editMode) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // pointToPosition gives INVALID_POSITION when the finger is over no cell.
            int target = pointToPosition((int) event.getX(), (int) event.getY());
            if (target != AdapterView.INVALID_POSITION && target != dragPosition && canMove(target)) {
                // The adapter moves the item first, and the listener then hears the old and new
                // positions before dragPosition changes. For example, dragging from cell 2 into
                // cell 5 runs move(2, 5) and then onDragPositionsChanged(2, 5), and dragPosition
                // becomes 5.
                moveItem(dragPosition, target);
                if (dragListener != null) {
                    dragListener.onDragPositionsChanged(dragPosition, target);
                }
                // The next move starts from here, so going back into cell 4 runs move(5, 4).
                dragPosition = target;
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Ending the drag tells the listener nothing; only starts and moves are reported.
            stopEditMode();
            return true;
        default:
            // Every event is consumed in edit mode, so the grid neither scrolls nor clicks during
            // a drag.
            return true;
        }
    }

    private boolean canMove(int position) {
        ListAdapter adapter = getAdapter();
        // An adapter implementing both interfaces is asked as a DynamicGridAdapterInterface.
        if (adapter instanceof DynamicGridAdapterInterface) {
            return ((DynamicGridAdapterInterface) adapter).canReorder(position);
        }
        if (adapter instanceof ItemDragListener) {
            return ((ItemDragListener) adapter).canDrag(position);
        }
        return false;
    }

    private void moveItem(int from, int to) {
        ListAdapter adapter = getAdapter();
        // The same type order as canMove, so the interface that allowed the move is the one that
        // performs it.
        if (adapter instanceof DynamicGridAdapterInterface) {
            ((DynamicGridAdapterInterface) adapter).reorderItems(from, to);
        } else if (adapter instanceof ItemDragListener) {
            ((ItemDragListener) adapter).onItemMove(from, to);
        }
    }
}
