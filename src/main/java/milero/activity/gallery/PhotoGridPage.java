/*
 * Shows one flat photo grid, with a single GalleryAdapter set in the constructor that also serves
 * as the scroll listener. setPhotos replaces the items and updates the empty view and the
 * activity's selection limit. Select mode is the adapter's scrolling flag: a long press enters it
 * and clearSelection leaves it. A tap opens the gallery at the tapped item's index or, in select
 * mode, toggles the item and sends the selected paths to the activity.
 */
package milero.activity.gallery;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import milero.R;
import milero.activity.AlbumActivity;

public class PhotoGridPage extends GridPage {
	
	private GalleryAdapter photoAdapter;

	public PhotoGridPage(AlbumActivity context) {
		super(context);
		
		// Bottom toolbar clicks go straight to the activity.
		this.root.findViewById(R.id.bottom_toolbar).setOnClickListener(activity);
		
		this.photoAdapter = new GalleryAdapter(activity, gridView);
		this.gridView.setAdapter(photoAdapter);
		this.gridView.setOnScrollListener(photoAdapter);
	}
	
	public void setPhotos(List<GalleryItem> photos) {
		setEmptyVisible(photos == null || photos.size() == 0);
		// A null list becomes an empty one, so the adapter never holds null; null and empty both
		// show the empty view.
		photoAdapter.setItems(photos != null ? photos : new ArrayList<GalleryItem>());
		activity.setMaxCount(photoAdapter.getAllPaths().size());
		photoAdapter.notifyDataSetChanged();
		// If select mode survives a data change, the activity is told to re-enter it and the
		// scroll position is kept.
		if (photoAdapter.isScrolling()) {
			activity.enterSelectMode();
			gridView.setSelection(gridView.getFirstVisiblePosition());
		}
	}
	
	public GalleryAdapter getPhotoAdapter() {
		return photoAdapter;
	}
	
	public void clearSelection() {
		photoAdapter.clearSelection();
		photoAdapter.setScrolling(false);
		photoAdapter.notifyDataSetChanged();
	}
	
	public boolean isSelectMode() {
		return photoAdapter.isScrolling();
	}
	
	public void enterSelectMode() {
		// Needs at least one photo and select mode off, so repeated long presses don't reset it.
		if (photoAdapter.getAllPaths().size() > 0 && !photoAdapter.isScrolling()) {
			activity.setMaxCount(photoAdapter.getAllPaths().size());
			photoAdapter.setScrolling(true);
			activity.enterSelectMode();
			gridView.setSelection(gridView.getFirstVisiblePosition());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!photoAdapter.isScrolling()) {
			// getItemIndex maps the grid position to an index in the list of all paths passed
			// alongside.
			activity.openGallery(photoAdapter.getItemIndex(position), photoAdapter.getAllPaths());
		} else {
			photoAdapter.toggleSelection(position);
			photoAdapter.notifyDataSetChanged();
			activity.updateSelection(photoAdapter.getSelectedPaths());
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		enterSelectMode();
		return false;
	}
	
	/**
	 * Detaches the adapter and scroll listener first. gridView is then null, so super.release
	 * skips detaching the adapter.
	 */
	@Override
	public void release() {
		if (gridView != null) {
			gridView.setAdapter(null);
			gridView.setOnScrollListener(null);
			gridView = null;
		}
		if (photoAdapter != null) {
			photoAdapter.release();
			photoAdapter = null;
		}
		
		super.release();
	}

}
