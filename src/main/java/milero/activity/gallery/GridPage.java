/*
 * Base for pages built on simple_grid_view: the constructor inflates the root, finds the empty
 * view and the grid, and registers the page as the grid's click and long-click listener.
 * Subclasses choose the adapter and handle the clicks. release drops all references.
 */
package milero.activity.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import milero.R;
import milero.activity.AlbumActivity;

public abstract class GridPage implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    protected AlbumActivity activity;
    
    protected View root;
    protected View emptyView;
    protected GridView gridView;

    
    public GridPage(AlbumActivity activity) {
    	this.activity = activity;
    	
        // Inflated with no parent, so the caller must attach getRoot() to its container.
        root = LayoutInflater.from(activity).inflate(R.layout.simple_grid_view, null);
        emptyView = root.findViewById(R.id.empty);
        gridView = (GridView) root.findViewById(R.id.photo_grid);
        gridView.setOnItemLongClickListener(this);
        gridView.setOnItemClickListener(this);
    }
    
    protected void setEmptyVisible(boolean visible) {
		if (visible) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}
    
    public View getRoot() {
        return root;
    }
    
    public void release() {
    	activity = null;
        // The null check lets a subclass detach and null gridView itself before calling
        // super.release.
        if (gridView != null)
        	gridView.setAdapter(null);
        gridView = null;
        root = null;
        emptyView = null;
        
    }
}
