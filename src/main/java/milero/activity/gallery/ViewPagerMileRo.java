/*
 * Displays the main photo grid on one pager page, with an AlbumListAdapter that serves as both the
 * grid's adapter and its scroll listener. The adapter holds the select-mode flag and the
 * selection, and the page turns item, long-press and header events into calls on it. Each change
 * is then reported to the AlbumActivity through setTotalImageCount, gotoSelectMode and
 * itemSelectedStatusChange. In normal mode a tap opens the gallery at that position; in select
 * mode it toggles that photo. clear() detaches and releases the grid and adapter before the base
 * cleanup.
 */
package milero.activity.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.R;

public class ViewPagerMileRo extends ViewPagerItem{
	private AlbumListAdapter listAdapter;
	
	/**
	 * The activity handles the capture button's clicks.
	 */
	public ViewPagerMileRo(AlbumActivity activity){
		super(activity);
		rootView.findViewById(R.id.button_capture).setOnClickListener(activity);
		listAdapter = new AlbumListAdapter(activity, galleryList);
		galleryList.setAdapter(listAdapter);
		galleryList.setOnScrollListener(listAdapter);
	}
	
	public boolean isSelectMode(){
		return listAdapter.isSelectMode();
	}
	
	public void goToNormalMode() {
		listAdapter.clearAllSelect();
		listAdapter.setSelectMode(false);
		listAdapter.notifyDataSetChanged();
	}
	
	public void setCurrentList(List<PhotoData> list) {
		// A null or empty list shows the empty layout and empties the adapter's data.
		if(list != null && list.size()>0){
			setLayoutNoneVisible(false);
			listAdapter.setCurrentList(list);
			activity.setTotalImageCount(listAdapter.getImagePathList().size());
			listAdapter.notifyDataSetChanged();
		}else{
			setLayoutNoneVisible(true);
			listAdapter.clearAllSelect();
			listAdapter.setCurrentList(new ArrayList<PhotoData>());
			activity.setTotalImageCount(listAdapter.getImagePathList().size());
			listAdapter.notifyDataSetChanged();
		}
		// Select mode is kept in the adapter across list swaps, so the activity is told again and
		// the grid is reset to its first visible position.
		if(listAdapter.isSelectMode()){
			activity.gotoSelectMode();
			galleryList.setSelection(galleryList.getFirstVisiblePosition());
		}
	}

	public AlbumListAdapter getAlbumListAdapter(){
		return listAdapter;
	}
	
	/**
	 * Returns false, so the long press is not reported as consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		setAdapterSelectMode();
		return false;
	}
	
	public void setAdapterSelectMode(){
		// Does nothing when there are no images or select mode is already on, so repeated long
		// presses notify the activity only once.
		if(listAdapter.getImagePathList().size() > 0 && !listAdapter.isSelectMode()){
			activity.setTotalImageCount(listAdapter.getImagePathList().size());
			listAdapter.setSelectMode(true);
			activity.gotoSelectMode();
			galleryList.setSelection(galleryList.getFirstVisiblePosition());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(!listAdapter.isSelectMode()){
			// Passes the adapter's image path list together with the tapped position.
			activity.gotoGallery(position, listAdapter.getImagePathList());;
		}else{
			listAdapter.selectChange(position);
			listAdapter.notifyDataSetChanged();
			activity.itemSelectedStatusChange(listAdapter.getSelectedPath());
		}
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
		if(listAdapter.isSelectMode()){
			TextView view1 = (TextView) view.findViewById(R.id.head_time);
			// The header's day key is read from the tag on its head_time view and selects every
			// photo under that day.
			String dayTime = view1.getTag().toString();
			listAdapter.setDayTimeSelected(dayTime);
			listAdapter.notifyDataSetChanged();
			activity.itemSelectedStatusChange(listAdapter.getSelectedPath());
		}
	}

	/**
	 * Detaches the adapter and scroll listener before clearing the adapter, then lets the base
	 * class finish.
	 */
	public void clear(){
		if(galleryList != null){
			galleryList.setAdapter(null);
			galleryList.setOnScrollListener(null);
			galleryList = null;
		}
		if(listAdapter != null){
			listAdapter.clear();
			listAdapter = null;
		}
		super.clear();
	}

}
