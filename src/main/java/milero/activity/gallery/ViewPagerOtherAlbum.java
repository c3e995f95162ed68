/*
 * Shows the "other albums" page in one grid that switches between two levels: album tiles from
 * OtherAlbumAdapter in two columns, and one album's photos from AlbumListAdapter in three. The
 * isAlbumPhoto flag records which level is showing, and the activity stores the chosen album
 * through getOtherAlbumKey and setOtherAlbumKey. setOtherAlbumIdList reloads the album map and
 * keeps the photo level only when the current album still has photos. On the photo level, taps,
 * long presses and header clicks act as they do on the main grid. The activity is told of each
 * switch through setOtherAlbumToPhoto and setOtherPhotoToAlbum.
 */
package milero.activity.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import milero.activity.AlbumActivity;
import milero.activity.R;

public class ViewPagerOtherAlbum extends ViewPagerItem{
	private OtherAlbumAdapter otherAlbumAdapter;
	private AlbumListAdapter listAdapter;
	private Map<String, List<PhotoData>> otherAlbumMap;
	private List<String> otherAlbumIdList;
	
	/**
	 * True while one album's photos are shown, false while the album list is shown.
	 */
	private boolean isAlbumPhoto = false;
	

	public ViewPagerOtherAlbum(AlbumActivity activity){
		super(activity);
		// Capture is hidden on this page, and listAdapter becomes the grid's adapter only when an
		// album is opened.
		rootView.findViewById(R.id.button_capture).setVisibility(View.GONE);
		otherAlbumIdList = new ArrayList<String>();
		otherAlbumAdapter = new OtherAlbumAdapter(activity);
		listAdapter = new AlbumListAdapter(activity, galleryList);
		galleryList.setOnScrollListener(listAdapter);
		
	}
	
	public void setOtherAlbumIdList(Map<String, List<PhotoData>> mapData){
		this.otherAlbumMap = mapData;
		this.otherAlbumIdList.clear();
		if(otherAlbumMap != null){
			Set<String> keySet = otherAlbumMap.keySet();
			// The album ids follow the map's key iteration order, which then sets the tile order
			// and the positions used in onItemClick.
			for(String key :keySet){
				otherAlbumIdList.add(key);
			}
		}
		
		if(isAlbumPhoto && otherAlbumMap != null){
			String otherAlbumKey = activity.getOtherAlbumKey();
			// An album that has vanished or is now empty is removed from the stored map and from
			// the id list. The key then resets and the view falls back to the album list.
			if(otherAlbumMap.get(otherAlbumKey) != null && otherAlbumMap.get(otherAlbumKey).size()>0){
				listAdapter.setCurrentList(otherAlbumMap.get(otherAlbumKey));
				setAlbumList();
			}else{
				otherAlbumMap.remove(otherAlbumKey);
				otherAlbumIdList.remove(otherAlbumKey);
				activity.setOtherAlbumKey("otherAlbumKey");
				setOtherAlbumList();
			}
		}else{
			activity.setOtherAlbumKey("otherAlbumKey");
			setOtherAlbumList();
		}
	}
	
	public OtherAlbumAdapter getOtherAlbumAdapter(){
		return this.otherAlbumAdapter;
	}
	
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Long presses on album tiles are ignored, and select mode applies only to photos.
		if(isAlbumPhoto){
			setAdapterSelectMode();
		}
		return false;
	}
	
	public void setAdapterSelectMode(){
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
		if(!isAlbumPhoto){
			// On the album level the position indexes the adapter's id list, which matches
			// otherAlbumIdList as passed in setOtherAlbumList.
			String otherAlbumKey = (String) otherAlbumAdapter.getOtherAlbumIdList().get(position);
			activity.setOtherAlbumKey(otherAlbumKey);
			listAdapter.setCurrentList(otherAlbumMap.get(otherAlbumKey));
			// The count is set before setAlbumList swaps in the photo adapter.
			activity.setTotalImageCount(listAdapter.getImagePathList().size());
			setAlbumList();
		}else{
			if(!listAdapter.isSelectMode()){
				activity.gotoGallery(position, listAdapter.getImagePathList());;
			}else{
				listAdapter.selectChange(position);
				listAdapter.notifyDataSetChanged();
				activity.itemSelectedStatusChange(listAdapter.getSelectedPath());
			}
		}
	}

	public boolean isSelectMode(){
		return listAdapter.isSelectMode();
	}
	public void goToNormalMode() {
		listAdapter.clearAllSelect();
		listAdapter.setSelectMode(false);
		listAdapter.notifyDataSetChanged();
	}
	
	public AlbumListAdapter getAlbumListAdapter(){
		return listAdapter;
	}
	
	public boolean isAlbumPhoto() {
		return isAlbumPhoto;
	}

	public void setAlbumPhoto(boolean isAlbumPhoto) {
		this.isAlbumPhoto = isAlbumPhoto;
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
		if(listAdapter.isSelectMode()){
			TextView view1 = (TextView) view.findViewById(R.id.head_time);
			String dayTime = view1.getTag().toString();
			listAdapter.setDayTimeSelected(dayTime);
			listAdapter.notifyDataSetChanged();
			activity.itemSelectedStatusChange(listAdapter.getSelectedPath());
		}
	}
	
	/**
	 * Switches the grid to the photo level with a zero margin and three columns. Example: on a
	 * 1080-pixel-wide screen, itemWidth is (1080 - 0 - 2*5) / 3 = 356 after integer division. The
	 * first item's data is passed to the activity.
	 */
	private void setAlbumList(){
		isAlbumPhoto = true;
		RelativeLayout.LayoutParams param11 = (RelativeLayout.LayoutParams) galleryList.getLayoutParams();
		param11.setMargins(0, 0, 0, 0);
		int numColumns = 3;
		int gridLeftPadding = Utils.dpToPixel(0);
		int itemWidth = (Utils.getScreenWidth()-gridLeftPadding*2 - (numColumns-1)*5)/numColumns;
		galleryList.setNumColumns(numColumns);
		galleryList.setColumnWidth(itemWidth);
		galleryList.setHorizontalSpacing(5);
		galleryList.setVerticalSpacing(5);
		galleryList.setSelector(R.drawable.item_grid_bg);
		
		galleryList.setAdapter(listAdapter);
		// Select mode carried over from an earlier visit is restored.
		if(listAdapter.isSelectMode()){
			activity.gotoSelectMode();
			galleryList.setSelection(galleryList.getFirstVisiblePosition());
		}
		activity.setOtherAlbumToPhoto(listAdapter.getCurrentPositionData(0));
	}
	
	
	public void setOtherAlbumList() {
		isAlbumPhoto = false;
		// With no albums only the empty layout is shown, and the grid keeps its current adapter
		// and settings. The activity is still told that the album level is active.
		if(otherAlbumIdList !=null && otherAlbumIdList.size()>0){
			otherAlbumAdapter.setOtherAlbumIdList(otherAlbumIdList);
			galleryList.setNumColumns(2);
			galleryList.setHorizontalSpacing(Utils.pixelToDp(20));
			galleryList.setVerticalSpacing(Utils.pixelToDp(40));
			galleryList.setSelector(R.drawable.translate_bg);
			RelativeLayout.LayoutParams param11 = (RelativeLayout.LayoutParams) galleryList.getLayoutParams();
			// setMargins takes pixels, giving a 30-pixel top margin at this level.
			param11.setMargins(0, 30, 0, 0);
			galleryList.setAdapter(otherAlbumAdapter);
			otherAlbumAdapter.notifyDataSetChanged();
			setLayoutNoneVisible(false);
		}else{
			setLayoutNoneVisible(true);
		}
		activity.setOtherPhotoToAlbum();
	}
	
	/**
	 * Releases the map, the id list, the grid and both adapters, each guarded against a repeated
	 * call, before the base cleanup.
	 */
	public void clear(){
		otherAlbumMap = null;
		if(otherAlbumIdList != null){
			otherAlbumIdList.clear();
			otherAlbumIdList = null;
		}
		if(galleryList != null){
			galleryList.setAdapter(null);
			galleryList.setOnScrollListener(null);
			galleryList = null;
		}
		if(listAdapter != null){
			listAdapter.clear();
			listAdapter = null;
		}
		if(otherAlbumAdapter != null){
			otherAlbumAdapter.clear();
			otherAlbumAdapter = null;
		}
		super.clear();
	}

}
