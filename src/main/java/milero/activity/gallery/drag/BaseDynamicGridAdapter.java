/*
 * Items are held in mList, and mIdMap gives each one a number when it is added, so getItemId still
 * finds it after reorderItems has moved it. Reordering moves only the list entries, while the map
 * stays keyed by item. Subclasses supply getItem and getView.
 */
package milero.activity.gallery.drag;

import android.content.Context;
import android.widget.BaseAdapter;

import com.evrilia.EffectItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base adapter for a grid of effects that DynamicGridView reorders by dragging. Each item keeps the
 * id it was given when added, so ids follow the item and not its position.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    protected Context mContext;
    protected List<EffectItem> mList = new ArrayList<EffectItem>();
    private int mColumnCount;
    private int nextStableId = 0;
    /**
     * Keyed by the item's equals and hashCode, so two equal items share one entry and the later
     * number wins.
     */
    private HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();

    protected BaseDynamicGridAdapter(Context context, List<EffectItem> items, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
        mList = items;
        addAllStableId(items);
    }

    protected void addAllStableId(List<?> items) {
        for (Object item : items) {
            // Numbers only grow and are not reused, even after clearStableIdMap.
            mIdMap.put(item, nextStableId++);
        }
    }

    protected void clearStableIdMap() {
        mIdMap.clear();
    }

    @Override
    public long getItemId(int position) {
        // Checks the bound against the number of ids held; gives -1 when the position is outside
        // it or the item has no id.
        if (position < 0 || position >= mIdMap.size()) {
            return -1;
        }
        Integer id = mIdMap.get(getItem(position));
        return id != null ? id : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Moves to a position at or past the end are dropped: with 5 items, 1 to 4 runs but 1 to 5
        // does nothing.
        if (newPosition < getCount()) {
            DragUtils.move(mList, originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }
}
