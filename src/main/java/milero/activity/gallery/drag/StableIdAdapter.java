/*
 * Gives each added item a sequential id, held in a map keyed by the item itself, so ids follow
 * items through reorders and hasStableIds can report true. Ids are never reused until reset clears
 * the map, and nextId keeps counting after that.
 */
package milero.activity.gallery.drag;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class StableIdAdapter extends BaseAdapter implements ItemDragListener {

    private int nextId = 0;
    /**
     * Keys use equals and hashCode, so an equal item added twice keeps only the later id.
     */
    private HashMap<Object, Integer> idMap = new HashMap<Object, Integer>();

    protected void addItem(Object item) {
        idMap.put(item, nextId++);
    }

    @Override
    public final long getItemId(int position) {
        // The bound is the number of mapped items rather than getCount, and a position outside it
        // gets -1.
        if (position < 0 || position >= idMap.size()) {
            return -1;
        }
        Object item = getItem(position);
        return idMap.get(item);
    }

    protected void addAll(List<?> list) {
        for (Object item : list) {
            addItem(item);
        }
    }

    protected void reset() {
        idMap.clear();
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }
}
