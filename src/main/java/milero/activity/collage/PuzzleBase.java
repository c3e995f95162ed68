/*
 * Abstract FrameLayout base for collage layouts that hold an ordered list of cell views, one per
 * image, plus a map of cell rectangles keyed by integer. Subclasses build the cells in
 * createCellViews and size them in relayoutCellViews. setImageBitmaps then gives each cell the
 * path and bitmap at the same index and calls the subclass's initTouchListener. Change tracking
 * combines a layout-level flag with each cell's own flag. release or clear tear the layout down,
 * after which cellViews is null.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.utils.BitmapHelper;
import com.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PuzzleBase extends FrameLayout {
	/**
	 * Static, so every construction overwrites it with the concrete subclass's simple name, and
	 * all subclasses share the latest value.
	 */
	protected static String TAG = "PuzzleBase";	
	protected ArrayList<CollageCellBase> cellViews = new ArrayList<CollageCellBase>();
	protected HashMap<Integer, Rect> cellMap = new HashMap<Integer, Rect>();
	protected int margin = 0;
	protected int cellRate = 0;
	protected Context context;
	protected float scaleH;
	protected float scaleV;
	protected int offsetH;
	protected int offsetV;
	protected int touchPosition;
	protected List<Bitmap> imageBitmaps;
	protected List<String> imagePaths;
	protected boolean isChange;
	protected PuzzleListener onPuzzleListener;
	public boolean saveState;
	
	public PuzzleBase(Context context) {
		super(context);
		TAG = getClass().getSimpleName();
		this.context = context;
	}
	
	public void setScale(float scaleH, float scaleV) {
		this.scaleH = scaleH;
		this.scaleV = scaleV;
	}
	
	public void setOffset(int offsetH, int offsetV) {
		this.offsetH = offsetH;
		this.offsetV = offsetV;
	}
	
	public void setMargin(int margin) {
		this.margin = margin;
		this.saveState = true;
	}
	
	public int getMargin(){
		return margin;
	}
	
	/**
	 * Returns true and records rate only when every cell accepted setRound, and an empty list
	 * counts as success. Cells get rate*scale truncated to int while the unscaled rate is stored,
	 * e.g. rate 10 and scale 1.5 pass 15 and store 10.
	 */
	public boolean setCellRound(int rate, float scale) {
		boolean round = false;
		int count = 0;
		for (CollageCellBase cellView : cellViews) {
			if (cellView.setRound((int) (rate * scale))) {
				count++;
			}
		}
		if (count == cellViews.size()) {
			round = true;
			cellRate = rate;
		}
		return round;
	}
	
	public int getCellRound(){
		return cellRate;
	}
	
	/**
	 * Read-and-clear: any changed cell sets the flag, the result is returned and the flag is
	 * reset. Cells keep their own flags until setUnChanged.
	 */
	public boolean isChange(){
		for (CollageCellBase cell : cellViews) {
			isChange = cell.isChanged() ? true : isChange;
		}
		boolean result = isChange;
		isChange = false;
		return result;
	}
	
	public void setChange(boolean change){
		isChange = change;
	}
	
	public void setUnChanged() {
		for (CollageCellBase cell : cellViews) {
			if(cell.isChanged()){
				cell.setUnChangedSaved();
			}
		}
	}
	
	public void saveState() {
		this.saveState = true;
	}
	
	public void setImageBitmaps(List<Bitmap> imageBitmaps, List<String> imagePaths, boolean thumbFlag) {
		this.imageBitmaps = imageBitmaps;
		this.imagePaths = imagePaths;
		// Loops over the path count, so cellViews, and imageBitmaps when not null, need at least
		// that many entries; the cells must already exist from createCellViews.
		for (int i = 0; i < imagePaths.size(); i++) {
			
			Bitmap bitmap = imageBitmaps == null ? null : imageBitmaps.get(i);
			CollageCellBase view = cellViews == null ? null : cellViews.get(i);
			if (view != null) {
				view.setThumbFlag(thumbFlag);
				view.setDrawable(imagePaths.get(i), bitmap);
			}
		}
		// Runs only after every cell has its drawable.
		initTouchListener();
	}
	
	public void setKeepCellsState(boolean keep) {
		for (CollageCellBase cell : cellViews) {
			cell.setKeepState(keep);
			if (!keep) {
				cell.updateDrawable(false);
			}
		}
	}
	
	/**
	 * The cell at switchPosition always refreshes with false and the rest with keep; unlike the
	 * single-argument form, this sets no cell's keep state.
	 */
	public void setKeepCellsState(boolean keep, int switchPosition) {
		for (int i = 0; i < cellViews.size(); i++) {
			CollageCellBase cell = cellViews.get(i);
			if (i == switchPosition) {
				cell.updateDrawable(false);
			} else {
				cell.updateDrawable(keep);
			}
		}
	}
	
	public void setOnPuzzleListener(PuzzleListener onPuzzleListener){
		this.onPuzzleListener = onPuzzleListener;
	}
	
	public ArrayList<CollageCellBase> getCellViewList(){
		return cellViews;
	}
	
	public CollageCellBase getCellView(int index) {
		return cellViews == null ? null : cellViews.get(index);
	}
	
	public HashMap<Integer, Rect> getCellLocationMap(){
		return cellMap;
	}

	/**
	 * Cells lose their drawables before they are detached. Afterwards cellViews is null, so
	 * getCellView returns null and methods that walk the list must not be called.
	 */
	public void release(){
		releaseImageBitmaps();
		removeAllViews();
		if (cellViews!=null) {
			cellViews.clear();
			cellViews = null;
		}
	}

	/**
	 * Also recycles the stored bitmaps and drops the paths, rectangles and listener, so the
	 * instance cannot be reused.
	 */
	public void clear(){
		release();
		if (imageBitmaps != null) {
			for (int i = 0; i < imageBitmaps.size(); i++) {
				BitmapHelper.recycle(imageBitmaps.get(i));
			}
			imageBitmaps.clear();
		}
		if (imagePaths != null) {
			imagePaths.clear();
			imagePaths = null;
		}
		if (cellMap !=null) {
			cellMap.clear();
			cellMap=null;
		}
		if (cellViews != null) {
			cellViews.clear();
			cellViews = null;
		}
		onPuzzleListener = null;
	}
	
	public abstract void createCellViews(int count);

	public abstract void relayoutCellViews(int totalWidth, Rect rect, int margin, Pair<Integer, Integer> radius);
	
	/**
	 * Removing from the list shifts later cells down one index. The call below resolves to the
	 * View overload and detaches the cell.
	 */
	public void removeView(int position) {
		if (cellViews != null) {
			CollageCellBase touchView = cellViews.remove(position);
			removeView(touchView);
		}
	}

	public void releaseImageBitmaps() {
		if (imagePaths == null) {
			return;
		}
		for (int i = 0; i < cellViews.size() && i < imagePaths.size(); i++) {
			CollageCellBase view = cellViews.get(i);
			if (view != null) {
				view.setDrawable(imagePaths.get(i), null);
			}
		}
	}

	protected abstract void initTouchListener();
	
}
