/*
 * Contract for adapters of a grid whose items can be reordered.
 */
package milero.activity.gallery.drag;

public interface DynamicGridAdapterInterface {

	void reorderItems(int originalPosition, int newPosition);
	boolean canReorder(int position);
	int getColumnCount();
}
