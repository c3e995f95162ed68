/*
 * Shows two levels in one GridView: a two-column album list, then a three-column grid of the
 * chosen album's photos, swapping adapters on the same grid. showingPhotos records which level is
 * shown. setAlbums refreshes the data and either stays on the open album or falls back to the
 * list. On the photo level a tap opens the gallery, unless select mode (the photo adapter's
 * scrolling flag) is on, in which case it toggles the item and reports the selected paths to the
 * activity.
 */
package milero.activity.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import app.util.ApplicationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import milero.R;
import milero.activity.AlbumActivity;

public class AlbumBrowserPage extends GridPage {
	
	private List<String> albumKeys;
	private Map<String, List<GalleryItem>> albums;
	
	private GalleryAdapter photoAdapter;
	
	private AlbumAdapter albumAdapter;
	
	private boolean showingPhotos = false;

	public AlbumBrowserPage(AlbumActivity context) {
		super(context);
		// This page hides the bottom toolbar that PhotoGridPage wires to the activity.
		root.findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);

		albumKeys = new ArrayList<String>();
		albumAdapter = new AlbumAdapter(activity);

		photoAdapter = new GalleryAdapter(activity, gridView);
		// The photo adapter stays the scroll listener even while the album adapter is attached.
		gridView.setOnScrollListener(photoAdapter);
	}
	
	private void showPhotos() {
		showingPhotos = true;
		RelativeLayout.LayoutParams gparams = ((RelativeLayout.LayoutParams) gridView.getLayoutParams());
		gparams.setMargins(0, 0, 0, 0);

		int gridPadding = ApplicationUtils.dpToPx(0);
		int screenWidth = ApplicationUtils.getScreenShortSide();
		// Three columns with two 5px gaps and zero padding; e.g. a 1080px short side gives (1080 -
		// 0 - 10) / 3 = 356.
		int photoColumnWidth = (screenWidth - 2 * gridPadding - 2 * 5) / 3;
		gridView.setNumColumns(3);
		gridView.setColumnWidth(photoColumnWidth);
		gridView.setHorizontalSpacing(5);
		gridView.setVerticalSpacing(5);
		
		gridView.setSelector(R.drawable.nolib_grid_selector);
		
		gridView.setAdapter(photoAdapter);
		
		// If select mode was already on, the activity re-enters it so its UI matches, and
		// setSelection keeps the current scroll position.
		if (photoAdapter.isScrolling()) {
			activity.enterSelectMode();
			gridView.setSelection(gridView.getFirstVisiblePosition());
		}
		
		activity.updateSelection(photoAdapter.getSelectedPaths());
	}
	
	public void setAlbums(Map<String, List<GalleryItem>> albums) {
		this.albums = albums;
		// Keys are rebuilt from the map on each call, in the map's iteration order.
		albumKeys.clear();
		if (this.albums != null) {
			for (String key : this.albums.keySet()) {
				albumKeys.add(key);
			}
		}

		// While an album is open, its list is fetched again; if it is gone or empty, it is removed
		// from both the caller's map and the keys, and the page returns to the list.
		if (showingPhotos && this.albums != null) {
			String selectedAlbum = activity.getAlbumKey();
			if (this.albums.get(selectedAlbum) != null && this.albums.get(selectedAlbum).size() > 0) {
				photoAdapter.setItems(this.albums.get(selectedAlbum));
				showPhotos();
			} else {
				this.albums.remove(selectedAlbum);
				this.albumKeys.remove(selectedAlbum);
				activity.setAlbumKey("otherAlbumKey");
				showAlbumList();
			}
		} else {
			activity.setAlbumKey("otherAlbumKey");
			showAlbumList();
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
	
	public boolean isShowingPhotos() {
		return showingPhotos;
	}
	
	public boolean isSelectMode() {
		return photoAdapter.isScrolling();
	}
	
	public void enterSelectMode() {
		// Needs at least one photo and select mode off, so repeated long presses don't reset it;
		// the selection limit becomes the album's photo count.
		if (photoAdapter.getAllPaths().size() > 0 && !photoAdapter.isScrolling()) {
			activity.setMaxCount(photoAdapter.getAllPaths().size());
			photoAdapter.setScrolling(true);
			activity.enterSelectMode();
			gridView.setSelection(gridView.getFirstVisiblePosition());
		}
	}
	
	public void showAlbumList() {
		showingPhotos = false;
		// With no albums only the empty view changes, and the grid keeps whatever adapter it had.
		if (albumKeys != null && albumKeys.size() > 0) {
			albumAdapter.setAlbumKeys(albumKeys);
			gridView.setNumColumns(2);
			
			gridView.setHorizontalSpacing(ApplicationUtils.pxToDp(20));
			gridView.setVerticalSpacing(ApplicationUtils.pxToDp(40));

			gridView.setSelector(R.drawable.nolib_album_item_selector);
			
			RelativeLayout.LayoutParams gparams = ((RelativeLayout.LayoutParams) gridView.getLayoutParams());
			gparams.setMargins(0, 30, 0, 0);

			gridView.setAdapter(albumAdapter);
			albumAdapter.notifyDataSetChanged();
			setEmptyVisible(false);
		} else {
			setEmptyVisible(true);
		}
	
		// The activity leaves select mode every time the list is shown, including when it is
		// empty.
		activity.exitSelectMode();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!showingPhotos) {
			// The adapter's list is the same object as albumKeys, so the position maps straight to
			// a map key.
			String selectedKey = albumAdapter.getAlbumKeys().get(position);
			activity.setAlbumKey(selectedKey);
			photoAdapter.setItems(albums.get(selectedKey));
			
			activity.setMaxCount(photoAdapter.getAllPaths().size());
			showPhotos();
		} else {
			if (!photoAdapter.isScrolling()) {
				activity.openGallery(photoAdapter.getItemIndex(position), photoAdapter.getAllPaths());
			} else {
				photoAdapter.toggleSelection(position);
				photoAdapter.notifyDataSetChanged();
				activity.updateSelection(photoAdapter.getSelectedPaths());
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (showingPhotos) {
			enterSelectMode();
		}
		// The long press is reported as not consumed.
		return false;
	}
	
	@Override
	public void release() {
		// gridView is nulled here before super.release runs, so the base class skips
		// detaching its adapter.
		albums = null;
		
		if (albumKeys != null) {
			albumKeys.clear();
			albumKeys = null;
		}
		
		if (gridView != null) {
			gridView.setAdapter(null);
			gridView.setOnScrollListener(null);
			gridView = null;
		}
		
		if (photoAdapter != null) {
			photoAdapter.release();
			photoAdapter = null;
		}
		
		if (albumAdapter != null) {
			// The album adapter is recycled after the grid has let go of it.
			albumAdapter.recycle();
			albumAdapter = null;
		}
		
		super.release();
	}

}
