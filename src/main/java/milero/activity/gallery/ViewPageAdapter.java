/*
 * Serves a list of GridPage objects to a ViewPager: instantiateItem adds each page's root view to
 * the container and returns it as the page key, and destroyItem removes it.
 */
package milero.activity.gallery;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPageAdapter extends PagerAdapter {

    private List<GridPage> items;

    public ViewPageAdapter(List<GridPage> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public void clear() {
        // Only the reference is dropped; afterwards getCount reports 0 and adding or removing
        // pages does nothing.
        items = null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (items != null) {
            container.removeView(items.get(position).getRoot());
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (items != null) {
            // A view can have only one parent, so destroyItem must remove a page's root before the
            // page is instantiated again.
            container.addView(items.get(position).getRoot());
            return items.get(position).getRoot();
        }
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page root itself, so comparing by identity is enough.
        return view == object;
    }

}
