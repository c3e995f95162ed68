package milero.activity.gallery;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.a_2;

import java.util.List;

/**
 * Serves a list of prebuilt GridPage roots. After clear() the count is 0 and the add and remove
 * overrides do nothing.
 */
public class ViewPageAdapter extends a_2 {

    private List<GridPage> items;

    public ViewPageAdapter(List<GridPage> items) {
        this.items = items;
    }

    @Override
    public int a() {
        return items != null ? items.size() : 0;
    }

    public void clear() {
        items = null;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        if (items != null) {
            container.removeView(items.get(position).getRoot());
        }
    }

    @Override
    public Object a(ViewGroup container, int position) {
        if (items != null) {
            container.addView(items.get(position).getRoot());
            return items.get(position).getRoot();
        }
        return null;
    }

    @Override
    public boolean a(View view, Object object) {
        // The two-argument a returns the page root itself, so comparing by identity is enough.
        return view == object;
    }

}
