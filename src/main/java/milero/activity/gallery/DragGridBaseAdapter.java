/*
 * Adapter hooks for moving an item between positions and hiding one position.
 */
package milero.activity.gallery;

public interface DragGridBaseAdapter {
    void reorderItems(int originalPosition, int newPosition);
    void setHideItem(int hidePosition);
}
