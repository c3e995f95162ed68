/*
 * Lays out collage cells in a grid template. Each cell's rectangle lives in grid coordinates in
 * cellMap, filled from GridMode on demand, and is turned into a pixel position inside a view of
 * size pair and then into FrameLayout margins. getRealLocation does that conversion, opens a gap
 * of margin between inner edges and snaps near-touching edges; relayoutCellViews and setMargin
 * apply its result to the cells. Border dragging goes through TemplateAdjustPointManager:
 * changeGird moves the views live in pixels, and on release adjustAction converts the final move
 * back into grid units in cellMapTmp, which is copied into cellMap only when every cell stays at
 * or above the minimum size. Long press, drag and release on a cell go through PuzzleDragManager
 * and report a swap of two cell indices to onPuzzleListener.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ui.collage.FrameTool;
import com.utils.BitmapHelper;
import com.utils.Log;
import com.utils.Pair;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import milero.make.GridMode;

public class PuzzleTemplate extends PuzzleBase {
	private GridMode.Grid grid;
	private int grid_id;
	private Rect grid_rect;
	private Pair<Integer, Integer> pair;
	/**
	 * Minimum cell side in pixels, 30 density-independent units scaled by the screen density.
	 */
	private static final int CELL_MIN_WIDTH = (int) (30 * Utils.getPixelDensity());
	/**
	 * Stays 0, so no size limit applies, until adjustStart copies CELL_MIN_WIDTH in at the start
	 * of a border drag.
	 */
	private int cellMinWidth = 0;
	private TemplateAdjustPointManager adjustPointManager;
	private ArrayList<Rect> locationList = new ArrayList<Rect>();
	/**
	 * Scratch copy of cellMap that adjustAction edits, so cellMap changes only when the adjusted
	 * layout passes the size check.
	 */
	private HashMap<Integer, Rect> cellMapTmp = new HashMap<Integer, Rect>();
	private static final String TAG = "PuzzleTemplate";
	private PuzzleDragManager dragManager;
	/**
	 * Set by every getRealLocation call from the first cell's pixel position.
	 */
	private int defaultMargin;

	public PuzzleTemplate (Context context) {
		super(context);

		// This local pair shadows the field, so the manager starts with a zero size until
		// relayoutCellViews passes the real one through setPair.
		Pair<Integer, Integer> pair = new Pair<Integer, Integer>(0, 0);

		adjustPointManager = new TemplateAdjustPointManager(this, pair);
		adjustPointManager.setOnAdjustListener(new TemplateAdjustPointManager.OnAdjustListener() {

					@Override
					public void adjustStart() {
						cellMinWidth = CELL_MIN_WIDTH;
					}

					@Override
					public boolean adjustIng(int changeDirection, int deltaValue,
							SparseArray<Integer> itemChangeMap) {
						return changeGird(changeDirection, deltaValue, itemChangeMap);
					}

					@Override
					public void adjustEnd(int changeDirection, int relDeltaMove,
							SparseArray<Integer> itemChangeMap) {
						// On release the drag is committed only if adjustAction found every cell
						// large enough; the listener is told first, then the edited rectangles
						// replace cellMap.
						boolean update = adjustAction(changeDirection, relDeltaMove, itemChangeMap);
						if (update) {
							if (onPuzzleListener != null) {
								onPuzzleListener.baseAction(false);
							}
							mapCopy(cellMap, cellMapTmp);
						}
					}
		});

		dragManager = new PuzzleDragManager(this);
	}

	/**
	 * Only grows the list, creating cells from the current size up to size; each new cell's id
	 * equals its index.
	 */
	@Override
	public void createCellViews(int size) {
		if (cellViews.size() < size) {
			for (int i = cellViews.size(); i < size; i++) {
				CollageCellBase cellView = (CollageCellTemplate) new CollageCellTemplate(context);
				cellViews.add(cellView);
				cellView.setId(i);

				addView(cellViews.get(i));
			}
		}
	}

	/**
	 * Attaches one listener per existing cell, so it must run after createCellViews for cells to
	 * react to touch.
	 */
	@Override
	protected void initTouchListener() {

		for (CollageCellBase cellView : cellViews) {
			cellView.setCellListener(new CollageCellListener() {

				@Override
				public void touchDown(View v) {

				}

				@Override
				public void longClick(View v) {

					if (cellViews == null || dragManager == null)
						return;
					// Long press starts a drag from this cell and records its index as both origin
					// and target, so a release without moving reports no swap.
					dragManager.setDragParent((CollageCellBase) v);
					dragManager.dragCreate();

					for(int i = 0;i < cellViews.size();i++) {
						if(dragManager.getDragParent() == cellViews.get(i)) {
							dragManager.orgDragPosition = i;
							dragManager.dstDragPosition = i;
							return;
						}
					}
				}

				@Override
				public void touchUp(View v) {
					if (cellViews == null || dragManager == null)
						return;

					dragManager.dragRemove();
					// A swap is reported only when the target moved off the origin and is not -1;
					// the target and drag parent are reset only in that case.
					if(dragManager.orgDragPosition != dragManager.dstDragPosition && dragManager.dstDragPosition != -1) {
						if(onPuzzleListener != null) {
							onPuzzleListener.baseAction(true);
							if(dragManager.dragParent != null) {
								onPuzzleListener.dragAction(dragManager.orgDragPosition,dragManager.dstDragPosition);
							}
						}

						dragManager.dstDragPosition = -1;
						dragManager.dragParent = null;
					}
				}

				@Override
				public void dragView(float dstX, float dstY, float moveX, float moveY) {
					if (cellViews == null)
						return;

					isChange = true;

					if (dragManager != null) {
						dragManager.selectCell((int) dstX, (int) dstY);
						dragManager.dragMove(moveX, moveY);
					}
				}

				@Override
				public void touchView(View view, float dstX, float dstY,
										  float rootX, float rootY) {
					if (cellViews == null || onPuzzleListener == null)
						return;

					// If the view is not found among cellViews the popup is shown for index 0.
					int touchPosition = 0;
					CollageCellBase touchView = (CollageCellBase) view;

					for(int i = 0;i < cellViews.size();i++){
						if(touchView == cellViews.get(i)){
							touchPosition = i;
							break;
						}
					}

					onPuzzleListener.showPopupEdit(touchPosition, view, dstX, dstY);
				}

				@Override
				public void moveAction(View view) {
					if (cellViews == null)
						return;

					isChange = true;
					if (onPuzzleListener != null) {
						onPuzzleListener.baseAction(true);
					}
				}

				@Override
				public void scaleAction(View view, float value) {
					if (cellViews == null)
						return;

					isChange = true;
					if (onPuzzleListener != null) {
						onPuzzleListener.baseAction(true);
					}
				}
			});
		}
	}

	@Override
	public void release() {
		super.release();

		if (adjustPointManager != null) {
			adjustPointManager.release();
			adjustPointManager = null;
		}
	}
	@Override
	public void clear() {
	}

	// adjust margin
	private boolean changeGird(int changeDirection, int deltaValue, SparseArray<Integer> itemChangeMap) {

		// Builds the new size and margins for every cell first, then applies them only if no
		// shrinking cell would drop under cellMinWidth, so a rejected step leaves every view
		// unchanged.
		if (itemChangeMap == null)
			return false;

		locationList.clear();

		boolean adjustFlag = true;
		ArrayList<Pair<Integer, Integer>> cellList = new ArrayList<Pair<Integer, Integer>>();
		ArrayList<Rect> marginList = new ArrayList<Rect>();
		ArrayList<Rect> locationList = getRealLocation();

		for (int i = 0; i < cellViews.size(); i++) {

			Rect location = locationList.get(i);
			Pair<Integer, Integer> cell_pair = new Pair<Integer, Integer>(
					location.width(), location.height());
			Pair<Integer, Integer> cell_org = new Pair<Integer, Integer>(
					location.width(), location.height());
			Rect margin_rect = new Rect(location);

			if (itemChangeMap.get(i) != null) {
				int changePlace = itemChangeMap.get(i);

				// A positive deltaValue moves the chosen edge up or left: a moved top edge grows
				// the cell and a moved bottom edge shrinks it, e.g. height 200 with delta 10 on
				// the bottom gives 190 and the bottom margin drops by 10.
				if (changeDirection == 2) { // vertical
					if (changePlace == 2) { // top
						cell_pair = new Pair<Integer, Integer>(cell_pair.first, cell_pair.second + deltaValue);
						margin_rect.top -= deltaValue;

					} else if (changePlace == 4) { // bottom
						cell_pair = new Pair<Integer, Integer>(cell_pair.first, cell_pair.second - deltaValue);
						margin_rect.bottom -= deltaValue;
					}

				} else if (changeDirection == 1) { // horizontal
					if (changePlace == 1) { // left
						cell_pair = new Pair<Integer, Integer>(cell_pair.first + deltaValue, cell_pair.second);
						margin_rect.left -= deltaValue;

					} else if (changePlace == 3) { // right
						cell_pair = new Pair<Integer, Integer>(cell_pair.first - deltaValue, cell_pair.second);
						margin_rect.right -= deltaValue;
					}
				}
			}

			// stop adjusting when a shrinking cell gets below the minimum size
			if ((cell_pair.first < cellMinWidth && cell_org.first > cell_pair.first)
					|| (cell_pair.second < cellMinWidth && cell_org.second > cell_pair.second)) {
				// Disables further adjusting in the manager as well as rejecting this step.
				adjustPointManager.setAdjust(false);
				adjustFlag = false;
			}

			cellList.add(cell_pair);
			marginList.add(margin_rect);
		}

		if (!adjustFlag) {
			return false;
		}

		ArrayList<Integer> adjustPosition = adjustPointManager.getAdjustCellPosition();
		if (cellList.isEmpty() || marginList.isEmpty())
			return true;

		// reposition cellViews
		for (int i = 0; i < cellViews.size(); i++) {

			CollageCellTemplate item = (CollageCellTemplate) cellViews.get(i);
			Pair<Integer, Integer> cell_pair = cellList.get(i);
			Rect margin_rect = marginList.get(i);

			item.setLocation(cell_pair);

			// The cell is pinned by its top and left margins with an explicit width and height
			// taken from cellList.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cell_pair.first, cell_pair.second);
			params.gravity = Gravity.TOP;
			params.setMargins(margin_rect.left, margin_rect.top, margin_rect.right, margin_rect.bottom);

			item.setLayoutParams(params);

			// refresh the drawable of adjusted cells
			if (adjustPosition.contains(i)) {
				item.updateDrawable(true);
			}
		}

		return true;
	}
	
	/**
	 * Reuses grid_rect, grid_id and pair stored by the last relayoutCellViews call; adjusting is
	 * enabled only for the relayout and then turned off again.
	 */
	@Override
	public void setMargin(int margin) {
		super.setMargin(margin);
		adjustPointManager.setAdjust(true);
		relayoutCellViews(cellViews.size(),grid_rect,grid_id,pair);
		adjustPointManager.setAdjust(false);
		
		for(CollageCellBase cell : cellViews) {
			cell.updateDrawable(true);
		}
	}
	
	public int getDefaultMargin() {
		return defaultMargin;
	}

	/**
	 * count cells are laid out and must not exceed cellViews.size(), while getRealLocation covers
	 * every cell view and needs at least one.
	 */
	@Override
	public void relayoutCellViews(int count, Rect grid_rect, int grid_id, Pair<Integer, Integer> pair) {

		adjustPointManager.setPair(pair);
		locationList.clear();

		this.grid_rect = grid_rect;
		this.grid_id = grid_id;
		this.pair = pair;

		Log.d(TAG,"relayoutTouchViews start");

		grid = GridMode.getGrid(count);

		// Without saved state cellMap is emptied, so getRealLocation rebuilds every rectangle from
		// the grid template.
		if (!saveState) {
			cellMap.clear();
			adjustPointManager.reset();

		} else {
			saveState = false;

			// Saved rectangles are scaled then shifted, e.g. left 100 with scaleH 1.5 and offsetH
			// 20 becomes 170; the factors are then reset so they apply only once.
			for (int i = 0; i < cellViews.size(); i++) {
				Rect location = cellMap.get(i);
				if (location != null) {
					location.left = (int) (location.left * scaleH);
					location.right = (int) (location.right * scaleH);
					location.top = (int) (location.top * scaleV);
					location.bottom = (int) (location.bottom * scaleV);

					location.left += offsetH;
					location.right += offsetH;
					location.top += offsetV;
					location.bottom += offsetV;
				}

			}
			scaleH = 1;
			scaleV = 1;
			offsetH = 0;
			offsetV = 0;
		}

		// layout cellViews
		ArrayList<Rect> locationList = getRealLocation();
		// cellSpace ends as the smallest top margin of the laid-out cells, and three times it is
		// handed to the adjust point manager.
		int cellSpace = locationList.get(0).top;
		
		for (int i = 0; i < count; i++) {
			CollageCellBase item = cellViews.get(i);
			Rect margin_rect = locationList.get(i);
			if(margin_rect.top < cellSpace) {
				cellSpace = margin_rect.top;
			}
			Pair<Integer, Integer> cell_pair = new Pair<Integer, Integer>(
					margin_rect.width(), margin_rect.height());

			item.setLocation(cell_pair);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(margin_rect.width(),
					margin_rect.height());
			params.gravity = Gravity.TOP;
			params.setMargins(margin_rect.left, margin_rect.top, margin_rect.right, margin_rect.bottom);

			item.setLayoutParams(params);
		}
		adjustPointManager.setSpace(3 * cellSpace);
		if(adjustPointManager.showBorderPoints) {
			adjustPointManager.showBorderPointView(false);
		}
		Log.d(TAG,"relayoutTouchViews end");
	}

	/**
	 * Returns one pixel rectangle per cell view, building any missing grid rectangle from the
	 * template and storing it in cellMap.
	 */
	private ArrayList<Rect> getRealLocation() {
		ArrayList<Rect> locationList = new ArrayList<Rect>();
		Rect area = new Rect();
		ArrayList<Rect> marginList = new ArrayList<Rect>();

		for (int i = 0; i < cellViews.size(); i++) {
			Rect cell_rect = cellMap.get(i);

			if (cell_rect == null) {
				cell_rect =  grid.getRect(i, grid_rect, grid_id);
				cellMap.put(i, cell_rect);
			}

			Rect margin_rect = getCellMargin(cell_rect,grid_rect,pair);
			marginList.add(margin_rect);

			// area gathers the outermost edges; an edge of area still at 0 is overwritten by the
			// next cell's value.
			if (area.left == 0 || area.left > margin_rect.left) {
				area.left = margin_rect.left;
			}

			if (area.top == 0 || area.top > margin_rect.top) {
				area.top = margin_rect.top;
			}

			if (area.right == 0 || area.right < margin_rect.right) {
				area.right = margin_rect.right;
			}

			if (area.bottom == 0 || area.bottom < margin_rect.bottom) {
				area.bottom = margin_rect.bottom;
			}
		}

		int left = marginList.get(0).left;
		// Taken from the first cell before margins are added, e.g. left 20 and top 40 give (60 /
		// 2) / 2 = 15.
		defaultMargin = ((left + marginList.get(0).top) / 2) / 2;
		
		for (int i = 0; i < cellViews.size(); i++) {

			Rect margin_rect = marginList.get(i);
			// Only edges inside the outer bounds move inward by margin, so two neighbours end up 2
			// * margin apart while the outer frame stays put.
			margin_rect.left = margin_rect.left > area.left ? (margin_rect.left + margin) : margin_rect.left;
			margin_rect.top = margin_rect.top > area.top ? (margin_rect.top + margin) : margin_rect.top;
			margin_rect.right = margin_rect.right < area.right ? (margin_rect.right - margin) : margin_rect.right;
			margin_rect.bottom = margin_rect.bottom < area.bottom ? (margin_rect.bottom - margin) : margin_rect.bottom;

			locationList.add(margin_rect);
		}

		// marginList and locationList hold the same Rect objects, so snapping here changes the
		// returned rectangles too.
		int offset =4;

		for (int i = 1; i < cellViews.size(); i++) {
			Rect rect1 = marginList.get(i);
			for(int j = 0; j< i; j++) {
				Rect rect0 = marginList.get(j);

				// A later cell's edge within 3 pixels of an earlier cell's edge is set equal to
				// it, e.g. rect0.right 300 and rect1.left 302 give rect1.left 300.
				if (rect1.left < rect0.right + offset && rect1.left > rect0.right - offset)
					rect1.left = rect0.right;

				if (rect1.top < rect0.bottom + offset && rect1.top > rect0.bottom - offset)
					rect1.top = rect0.bottom;

				if (rect1.left < rect0.left + offset && rect1.left > rect0.left - offset)
					rect1.left = rect0.left;

				if (rect1.top < rect0.top + offset && rect1.top > rect0.top - offset)
					rect1.top = rect0.top;

			}
		}

		FrameTool.correctionLocation(new BitmapHelper.Size(pair.first,pair.second),locationList);

		return locationList;
	}

	public void showBorderPointView(boolean anim) {
		if (adjustPointManager != null) {
			adjustPointManager.showBorderPointView(anim);
		}
	}

	public void dismissBorderPointView(boolean anim) {
		if (adjustPointManager != null) {
			adjustPointManager.dismissBorderPointView(anim);
		}
	}

	/**
	 * Copies a new Rect for each cell index, so later edits to dstMap never touch oriMap's
	 * rectangles.
	 */
	private void mapCopy(HashMap<Integer, Rect> dstMap,HashMap<Integer, Rect> oriMap) {
		if (oriMap != null) {
			for(int i = 0 ; i < cellViews.size() ; i++) {
				Rect rect = new Rect(oriMap.get(i));
				dstMap.put(i, rect);
			}
		}
	}

	/**
	 * Applies the final pixel move to a copy of cellMap in grid units and returns false if any
	 * cell ends narrower or shorter than cellMinWidth.
	 */
	private boolean adjustAction(int changeDirection, int relDeltaMove, SparseArray<Integer> itemChangeMap) {
		isChange = true;
		int changePlace;
		int delta;
		Rect cell_rect;
		boolean update = true;

		mapCopy(cellMapTmp,cellMap);

		for(int i = 0; i < cellViews.size(); i++) {

			cell_rect = new Rect(cellMapTmp.get(i));
			// Cells without an entry in itemChangeMap keep their edges.
			changePlace = itemChangeMap.get(i, 0);

			if(changeDirection == 2) { // vertical
				// Converts the pixel move to grid units, e.g. relDeltaMove 10 with grid height
				// 1000 and view height 500 gives 20; integer division drops any fraction.
				delta = (relDeltaMove * grid_rect.height()) / pair.second;

				if(changePlace == 2) { // top
					cell_rect.top -= delta;

				} else if(changePlace == 4) { // bottom
					cell_rect.bottom -= delta;
				}

			} else if(changeDirection == 1) { // horizontal
				delta = (relDeltaMove * grid_rect.width()) / pair.first;

				if(changePlace == 1) { // left
					cell_rect.left -= delta;

				} else if(changePlace == 3) { // right
					cell_rect.right -= delta;
				}
			}

			cellMapTmp.put(i,cell_rect);

			if(cell_rect.width() < cellMinWidth || cell_rect.height() < cellMinWidth) {
				update = false;
			}
		}

		return update;
	}

	@Override
	public CollageCellBase getCellView(int index) {
		if(cellViews == null || index >= cellViews.size()) {
			return null;
		}

		return cellViews.get(index);
	}

	/**
	 * Maps a grid rectangle into view pixels relative to grid_rect, e.g. cell left 250 in a
	 * 1000-wide grid and a 500-wide view gives 125.
	 */
	private Rect getCellMargin(Rect cell_rect, Rect grid_rect, Pair<Integer, Integer> pair) {
		Rect rect = new Rect();

		float leftRatio = ((float)1.0f*(cell_rect.left - grid_rect.left));
		rect.left = (int) ((pair.first * leftRatio)/grid_rect.width());

		float topRatio = ((float)1.0f* (cell_rect.top - grid_rect.top));
		rect.top = (int) ((pair.second * topRatio)/grid_rect.height());

		float rightRatio = ((float)1.0f* (cell_rect.left - grid_rect.left + cell_rect.width()));
		rect.right = (int) ((pair.first * rightRatio)/grid_rect.width());

		float bottomRatio = ((float)1.0f* (cell_rect.top - grid_rect.top + cell_rect.height()));
		rect.bottom = (int) ((pair.second * bottomRatio)/grid_rect.height());

		// Edges that map to negative pixels are clamped to 0.
		rect.left = rect.left < 0 ? 0 : rect.left;
		rect.top = rect.top < 0 ? 0 : rect.top;
		rect.right = rect.right < 0 ? 0 : rect.right;
		rect.bottom = rect.bottom < 0 ? 0 : rect.bottom;
		return rect;
	}
}
