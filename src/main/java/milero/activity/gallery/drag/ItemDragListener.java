/*
 * Contract for reordering a grid: move an item, ask whether a position may be dragged, and read
 * the column count.
 */
package milero.activity.gallery.drag;

public interface ItemDragListener {

    void onItemMove(int from, int to);

    boolean canDrag(int position);
    
    int getColumnCount();
}
