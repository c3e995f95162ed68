/*
 * Base for album pages held in a pager. The constructor inflates the page layout once, finds the
 * empty-state view and the sticky-header grid, and registers this object as the grid's item-click,
 * long-click and header-click listener, leaving those handlers to subclasses. getAlbumView hands
 * the root view to the pager, and clear drops every view reference, after which the page cannot be
 * shown again.
 */
package milero.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import milero.activity.AlbumActivity;
import milero.activity.R;

public abstract class ViewPagerItem implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        StickyGridHeadersGridView.OnHeaderClickListener {

    protected AlbumActivity activity;
    protected View layoutNone;
    protected View rootView;
    protected StickyGridHeadersGridView galleryList;

    public ViewPagerItem(AlbumActivity activity) {
        this.activity = activity;
        // Inflated with no parent, so layout attributes on the root element are not applied until
        // the pager adds the view.
        rootView = LayoutInflater.from(activity).inflate(R.layout.viewpager_album, null);
        layoutNone = rootView.findViewById(R.id.layout_none);
        galleryList = (StickyGridHeadersGridView) rootView.findViewById(R.id.gallery_list);
        galleryList.setOnHeaderClickListener(this);
        galleryList.setOnItemLongClickListener(this);
        galleryList.setOnItemClickListener(this);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden empty-state view takes no space.
     */
    protected void setLayoutNoneVisible(boolean isVisible) {
        if (isVisible) {
            layoutNone.setVisibility(View.VISIBLE);
        } else {
            layoutNone.setVisibility(View.GONE);
        }
    }

    public View getAlbumView() {
        return rootView;
    }

    /**
     * Empties the grid before dropping it; calling this twice is harmless because of the null
     * check.
     */
    public void clear() {
        activity = null;

        if (galleryList != null) {
            galleryList.removeAllViews();
        }
        galleryList = null;
        rootView = null;
        layoutNone = null;
    }
}
