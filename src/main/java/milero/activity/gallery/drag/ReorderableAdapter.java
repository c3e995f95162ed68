/*
 * Adapter base that keeps its items in a list and reorders that list on drag. It relies on
 * StableIdAdapter, which keys ids by item, so each item keeps its id after it moves. Every
 * position is draggable, and subclasses supply getCount.
 */
package milero.activity.gallery.drag;

import android.content.Context;

import app.effect.EffectInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class ReorderableAdapter extends StableIdAdapter {

    protected int columnCount;
    protected Context context;
    protected List<EffectInfo> items = new ArrayList<EffectInfo>();
    
    public ReorderableAdapter(Context context, List<EffectInfo> items, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        // The items field initializer has already run at this point, so setItems fills a fresh
        // empty list.
        setItems(items);
    }

    @Override
    public void onItemMove(int from, int to) {
        // Targets at or past getCount are ignored; any other target is handled by
        // remove-then-insert, and then the view refreshes.
        if (to < getCount()) {
            DragUtils.move(items, from, to);
            notifyDataSetChanged();
        }
    }

    @Override
    public abstract int getCount();

    protected void setItems(List<EffectInfo> items) {
        addAll(items);
        this.items.addAll(items);
    }

    @Override
    public int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public boolean canDrag(int position) {
        return true;
    }
}
