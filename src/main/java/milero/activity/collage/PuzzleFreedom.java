/*
 * Lays out collage images freely on a frame, letting the user drag, pinch-scale and rotate each
 * cell, and draws the cells itself with shadows. onTouch hit-tests the finger against each cell's
 * rotated rectangle, picks the topmost hit by drawOrderList and forwards events to that cell,
 * whose callbacks come back through touchListener to move, scale or rotate it. cellMap holds each
 * cell's current rectangle keyed by position, and hit-testing, relayoutCellViews and removal all
 * read it. drawOrderList keeps positions from bottom to top and decides both hit priority and
 * paint order in onDraw. touchDown must run before drag or scale callbacks, because it sets
 * dragCell, parentParams and selectPosition, and updateMap writes under selectPosition.
 */
package milero.activity.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tools.WeakHandler;
import com.utils.BitmapHelper;
import com.utils.Pair;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import milero.activity.R;

public class PuzzleFreedom extends PuzzleBase implements View.OnTouchListener {

	/**
	 * Limits in pixels for the shorter side of a scaled cell; every relayoutCellViews call
	 * replaces cellMaxWidth with the screen width minus 10.
	 */
	private int cellMinWidth = (int) (40 * Utils.getPixelDensity()), cellMaxWidth = (int) (800 * Utils.getPixelDensity());
	/**
	 * The smallest span of a dragged cell that must stay inside this view on each axis, checked by
	 * canMove.
	 */
	private int cellMinSpace = (int) (60 * Utils.getPixelDensity());
	/**
	 * Angle of the touched cell when the touch or the last pointer-up began; the rotation delta of
	 * the current gesture, kept in preAngle, is added to it.
	 */
	private int cellAngle;
	private ImageView deleteBtn;
	private CollageCellFreedom dragCell;
	/**
	 * Index of the touched cell, set in touchDown; updateMap stores rectangles under this key and
	 * the delete button reports it.
	 */
	private Integer selectPosition;
	/**
	 * Cell positions from bottom to top: the last entry is drawn last and wins hit-tests. Entries
	 * are Float, so remove(Float) removes by value rather than by index.
	 */
	private ArrayList<Float> drawOrderList = new ArrayList<Float>();
	/**
	 * Each drag or scale step builds a fresh LayoutParams into one of these two fields,
	 * alternating by paramsUpdate, so the object captured as parentParams at touch-down is never
	 * mutated and drag offsets stay relative to the start position.
	 */
	private FrameLayout.LayoutParams params1;
	private FrameLayout.LayoutParams params2;
	private boolean paramsUpdate;
	private double preAngle;
	private boolean scaleMode = false;
	/**
	 * -1 means unset; the cell size at the first scale check of a gesture is captured here so
	 * every scale factor applies to the gesture's starting size, and touchUp resets it.
	 */
	private int touchOrgWidth = -1;
	private int touchOrgHeight = -1;
	/**
	 * Scale factor truncated to int, e.g. 1.7 becomes 1, and reported to the listener on touch up.
	 */
	private int scaleValue;
	/**
	 * True while the delete button's hide animation and removal delay run, so removeEditView does
	 * not start the hide twice.
	 */
	private boolean animFlag = false;

	/**
	 * Runs after the hide animation plus a 100 ms delay: it detaches the delete button and clears
	 * the flag so the button can be shown again.
	 */
	private Handler.Callback editHandlerCall = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			animFlag = false;
			removeView(deleteBtn);
			deleteBtn = null;
			return true;
		}
	};

	private Handler editHandler = new WeakHandler(editHandlerCall);

	private CollageCellListener touchListener = new CollageCellListener() {

		// Starts a gesture on a cell: remembers the cell and its current layout params, finds its
		// index, raises it to the top of the drawing order and takes its stored angle as the base
		// for rotation.
		@Override
		public void touchDown(View touchView) {
			if (cellViews == null)
				return;

			dragCell = (CollageCellFreedom) touchView;
			// Left unchanged during the drag; dragMove adds the total offset since touch-down to
			// these margins.
			parentParams = (FrameLayout.LayoutParams) dragCell.getLayoutParams();

			for (int i = 0; i < cellViews.size(); i++) {
				if (cellViews.get(i) == touchView) {
					selectPosition = i;
					break;
				}
			}

			bringCellToFront(dragCell);

			preAngle = 0;
			cellAngle = dragCell.getAngle();
		}

		// Ends the gesture; after a pinch it reports the truncated scale and re-applies the final
		// angle as a zero-length held rotation so the cell keeps showing its tilt.
		@Override
		public void touchUp(View touchView) {
			if (cellViews == null)
				return;

			dragCell = null;
			touchOrgWidth = -1;
			touchOrgHeight = -1;
			if (onPuzzleListener != null) {
				onPuzzleListener.baseAction(true);

				if (scaleMode) {
					scaleMode = false;
					onPuzzleListener.scaleAction(selectPosition, scaleValue);
					// 调整图片的角度
					rotateView(touchView, (int)(cellAngle + preAngle), (int)(cellAngle + preAngle), 0);
				}
			}
		};

		@Override
		public void dragView(float moveX, float moveY, float orgX, float orgY) {
			if (cellViews == null)
				return;

			isChange = true;
			dragMove(orgX, orgY);

			// orgX and orgY are the total offset since touch-down, so a movement under 3
			// density-scaled pixels on both axes leaves the delete button in place; at density 3
			// the limit is 9 px.
			if (Math.abs(orgX) > Utils.getPixelDensity() * 3 || Math.abs(orgY) > Utils.getPixelDensity() * 3)
				removeEditView();

			if (onPuzzleListener != null) {
				onPuzzleListener.baseAction(true);
			}
		}

		// Marks the gesture as a pinch so touchUp reports scaleValue, then resizes the cell about
		// its center.
		@Override
		public void scaleAction(View touchView, float scale) {
			if (cellViews == null)
				return;

			isChange = true;
			removeEditView();

			CollageCellBase curView = (CollageCellBase) touchView;

			scaleMode = true;
			scaleValue = (int) scale;
			scaleView(curView, scale);

			if (onPuzzleListener != null) {
				onPuzzleListener.baseAction(true);
			}

			invalidate();
		}

		@Override
		public void longClick(View touchView) {

		}

		@Override
		public void touchView(View touchView, float x, float y, float moveX, float moveY) {
			if (cellViews == null)
				return;

			scaleMode = false;
		}

		// angle is the rotation built up during this gesture: the cell animates over 10 ms from
		// its last shown angle to cellAngle plus angle and stores that sum, e.g. base 30 and angle
		// 15 give 45.
		@Override
		public void rotateAction(View touchView, double angle) {
			if (cellViews == null)
				return;

			isChange = true;
			removeEditView();

			rotateView(touchView, cellAngle + (int) preAngle, cellAngle + (int) angle, 10);
			preAngle = angle;
			CollageCellFreedom cellView = (CollageCellFreedom) touchView;
			cellView.setAngle(cellAngle + (int) angle);

			if (onPuzzleListener != null) {
				onPuzzleListener.baseAction(true);
			}
			invalidate();
		}

		// Classifies a proposed scale by the shorter side of the starting size times scale. With a
		// 200x300 start and scale 0.1 the shorter side is 20, below a 40 px limit at density 1, so
		// the result is TOO_SMALL. For TOO_LARGE, scaleAdjust is the factor that makes the shorter
		// side equal cellMaxWidth, e.g. 1070 / 200 = 5.35.
		@Override
		public ScaleCheckResult checkScaleSize(View touchView, float scale) {
			if (touchOrgWidth == -1 && touchOrgHeight == -1) {
				touchOrgWidth = touchView.getWidth();
				touchOrgHeight = touchView.getHeight();
			}

			int tmpWidth = (int) (touchOrgWidth * scale), tmpHeight = (int) (touchOrgHeight * scale);
			int min = tmpWidth < tmpHeight ? tmpWidth : tmpHeight;

			ScaleCheckResult rst;
			if (min < cellMinWidth) {
				rst = ScaleCheckResult.TOO_SMALL;
			} else if (min > cellMaxWidth) {
				float scaleAdjust = (float) cellMaxWidth / Math.min(touchOrgWidth, touchOrgHeight);
				rst = ScaleCheckResult.TOO_LARGE;
				rst.scaleAdjust = scaleAdjust;
			} else {
				rst = ScaleCheckResult.NORMAL;
			}
			return rst;
		}

	};

	/**
	 * Only adds cells up to count and never removes extras; each new cell gets its index as view
	 * id and is appended to the draw order, so later cells start on top.
	 */
	@Override
	public void createCellViews(int count) {
		if (cellViews.size() < count) {
			for (int i = cellViews.size(); i < count; i++) {
				CollageCellFreedom tmpView = new CollageCellFreedom(context);
				tmpView.setId(i);
				this.addView(tmpView);
				drawOrderList.add((float)i);
				cellViews.add(tmpView);
			}
		}
	}

	@Override
	public void removeView(int position) {
		// shift the stored rects of the following cells down by one
		if (cellMap != null) {
			// Example: with four cells and position 1, the rect under key 2 moves to key 1 and key
			// 3 moves to key 2. cellViews.size() still counts the removed cell here because
			// super.removeView runs afterward.
			cellMap.remove(position);
			for (int i = position + 1; i < cellViews.size(); i++) {
				Rect rect = cellMap.remove(i);
				cellMap.put(i - 1, rect);
			}
		}
		super.removeView(position);

		// renumber the draw order and drop the removed cell
		for (int i = 0; i < drawOrderList.size(); i++) {
			// Example: the order 2, 0, 1, 3 with position 1 becomes 1, 0, -1, 2 and then 1, 0, 2.
			float value = drawOrderList.get(i);
			if (value > position)
				value -= 1;
			else if (value == position)
				value = -1;
			drawOrderList.set(i, value);
		}
		// Float.valueOf makes this remove by value; positions are unique, so there is only one -1
		// entry.
		drawOrderList.remove(Float.valueOf(-1.0f));
	}

	/**
	 * Toggles the delete button for a cell. A visible button is hidden; otherwise, with at least
	 * two cells, a 40 dp button is centered on the cell's center, clamped inside this view, and
	 * popped in with a 200 ms scale animation.
	 */
	private void addEditView(View view, float x, float y) {
		if (deleteBtn != null) {
			removeEditView();
		} else {
			if (cellViews.size() >= 2) {
				deleteBtn = new ImageView(context);
				deleteBtn.setId(R.drawable.puzzle_edit_delete_other);
				deleteBtn.setBackgroundResource(R.drawable.btn_puzzle_edit_bg_red);
				deleteBtn.setImageResource(R.drawable.puzzle_edit_delete_other);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
				int deleteBtnSize = (int) (40 * Utils.getPixelDensity());
				FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(deleteBtnSize, deleteBtnSize);
				tmpParams.gravity = Gravity.TOP;
				// Example: a cell at left 100 with width 300 and a 120 px button gives leftMargin
				// 100 - 60 + 150 = 190.
				tmpParams.topMargin = params.topMargin - deleteBtnSize / 2 + params.height / 2;
				tmpParams.leftMargin = params.leftMargin - deleteBtnSize / 2 + params.width / 2;
				if (tmpParams.topMargin < 0) {
					tmpParams.topMargin = 0;
				}
				if (tmpParams.topMargin > getHeight() - deleteBtnSize) {
					tmpParams.topMargin = getHeight() - deleteBtnSize;
				}
				if (tmpParams.leftMargin < 0) {
					tmpParams.leftMargin = 0;
				}
				if (tmpParams.leftMargin > getWidth() - deleteBtnSize) {
					tmpParams.leftMargin = getWidth() - deleteBtnSize;
				}

				addView(deleteBtn, tmpParams);

				deleteBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						if (onPuzzleListener != null) {
							isChange = true;
							removeEditView();
							// Hides the button first, then passes action 1 and the selected index
							// to the listener.
							onPuzzleListener.editAction(1, selectPosition);
						}
					}
				});

				Animation tmpAnim = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				tmpAnim.setDuration(200);
				deleteBtn.startAnimation(tmpAnim);
			}
		}
	}

	/**
	 * Hides the delete button only if it exists, is still enabled and is not already animating
	 * out. Disabling it at once blocks clicks and re-entry; after the 200 ms shrink it turns
	 * invisible, and editHandler removes it 100 ms later.
	 */
	public void removeEditView() {
		if (deleteBtn != null && deleteBtn.isEnabled() && !animFlag) {
			animFlag = true;
			Animation tmpAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			tmpAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (deleteBtn != null)
						deleteBtn.setVisibility(View.INVISIBLE);
					editHandler.sendEmptyMessageDelayed(0, 100);
				}
			});
			tmpAnim.setDuration(200);
			deleteBtn.startAnimation(tmpAnim);
			deleteBtn.setEnabled(false);
		}
	}

	/**
	 * Shows a rotation about the view's center from angle1 to angle2 over time ms and holds it
	 * afterward with fillAfter; this is visual only and leaves the layout unchanged. It returns
	 * early only when both angles are zero, so equal non-zero angles still re-apply a fixed tilt,
	 * and time 0 jumps straight to it.
	 */
	private void rotateView(View view, int angle1, int angle2, long time) {
		if (view == null || (angle1 - angle2 == 0 && angle2 == 0))
			return;

		Animation tmpAnim = new RotateAnimation(angle1, angle2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		tmpAnim.setDuration(time);
		tmpAnim.setFillAfter(true);
		// Clearing first drops any held rotation so the new one starts from angle1.
		view.clearAnimation();
		view.startAnimation(tmpAnim);
	}

	/**
	 * Removes the shown rotations but keeps each cell's stored angle.
	 */
	public void clearRotateAnim() {
		for (View v : cellViews)
			v.clearAnimation();
	}

	/**
	 * Also zeroes each stored angle, which hit-testing and onDraw read.
	 */
	public void resetCellsAngle() {
		for (CollageCellBase cellView : cellViews) {
			cellView.clearAnimation();
			((CollageCellFreedom) cellView).setAngle(0);
		}
	}

	/**
	 * Recycles the cached shadow bitmaps and drops the list, so a later onDraw rebuilds it from
	 * scratch.
	 */
	@Override
	public void release() {
		super.release();
		if (tmpBitmap != null) {
			for (Bitmap b : tmpBitmap)
				BitmapHelper.recycle(b);
			tmpBitmap.clear();
			tmpBitmap = null;
		}
	}

	/**
	 * Handles its own touches for hit-testing. The fully transparent background still counts as a
	 * background, which lets this FrameLayout run onDraw.
	 */
	public PuzzleFreedom(Context context) {
		super(context);
		this.setOnTouchListener(this);
		this.setBackgroundColor(0x00FFFFFF);
	}

	@Override
	protected void initTouchListener() {
		for (CollageCellBase tmpView : cellViews) {
			tmpView.setCellListener(touchListener);
		}
	}

	/**
	 * Makes the next drawn frame rebuild the shadow bitmaps from the new images.
	 */
	@Override
	public void setImageBitmaps(List<Bitmap> bitmaps, List<String> paths, boolean cutFlag) {
		super.setImageBitmaps(bitmaps, paths, cutFlag);
		tmpUpdate = true;
	}

	private boolean showFlag;

	/**
	 * onDraw paints the cells only while this is true.
	 */
	public void setShowFlag(boolean isShow) {
		showFlag = isShow;
		invalidate();
	}

	/**
	 * Raises the cell both as a child view and in drawOrderList by moving its index to the end; an
	 * index that is not in the list is not added.
	 */
	private void bringCellToFront(CollageCellBase cellView) {
		cellView.bringToFront();
		// 改变cell绘制顺序
		int position = cellViews.indexOf(cellView);
		if (position >= 0 && drawOrderList.remove((float)position))
			drawOrderList.add((float)position);
		invalidate();
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later reorderings.
	 */
	public ArrayList<Float> getDrawOrder(){
		return drawOrderList;
	}

	/**
	 * x and y are the total offset since touch-down. The cell moves to parentParams' margins plus
	 * that offset; if canMove rejects the move, the cell stays at its last accepted place.
	 */
	private void dragMove(float x, float y) {
		if (!canMove(x, y))
			return;

		int width = parentParams.width, height = parentParams.height;
		int left = (int) (parentParams.leftMargin + x);
		int top = (int) (parentParams.topMargin + y);

		if (paramsUpdate) {
			params1 = new FrameLayout.LayoutParams(width, height);
			params1.gravity = parentParams.gravity;
			params1.leftMargin = left;
			params1.topMargin = top;
			updateViewLayout(dragCell, params1);
			// Keeps cellMap in step for hit-testing, under selectPosition.
			updateMap(params1);
		} else {
			params2 = new FrameLayout.LayoutParams(width, height);
			params2.gravity = parentParams.gravity;
			params2.leftMargin = left;
			params2.topMargin = top;
			updateViewLayout(dragCell, params2);
			updateMap(params2);
		}

		// 清除动画效果，模拟实际效果
		dragCell.clearAnimation();
		// The held rotation is cleared and re-applied at the gesture's current angle so the moved
		// cell keeps its tilt.
		rotateView(dragCell, (int) (cellAngle + preAngle), (int) (cellAngle + preAngle), 10);

		invalidate();
		// Flips the flag so the next step writes the other field.
		paramsUpdate = !paramsUpdate;
	}

	/**
	 * Example: with a 1080 px width and cellMinSpace 180 px at density 3, any left above 900 or
	 * any right edge below 180 is rejected, so at least 180 px of the cell stays inside; the
	 * vertical check works the same way.
	 */
	private boolean canMove(float x, float y) {
		int width = parentParams.width, height = parentParams.height;
		int left = (int) (parentParams.leftMargin + x), top = (int) (parentParams.topMargin + y);

		// 判断是否有效移动
		if (left > getWidth() - cellMinSpace || left + width < cellMinSpace)
			return false;

		if (top > getHeight() - cellMinSpace || top + height < cellMinSpace)
			return false;

		return true;
	}

	/**
	 * Resizes the cell to scaleRate times its gesture-start size, about its old center. The shadow
	 * border, four times the shadow size, is left out of the scaling so it stays fixed: a 200 px
	 * start with a border of 8 at scale 1.5 gives 192 * 1.5 + 8 = 296, not 300. A size whose
	 * shorter side falls outside the limits is ignored.
	 */
	private void scaleView(CollageCellBase cellView, float scaleRate) {
		if (touchOrgWidth == -1 && touchOrgHeight == -1) {
			touchOrgWidth = cellView.getWidth();
			touchOrgHeight = cellView.getHeight();
		}

		// accuracy correct
		int shadow = 4 * PuzzleBitmapHelper.getShadow();
		int tmpWidth = (int) ((touchOrgWidth - shadow) * scaleRate) + shadow;
		int tmpHeight = (int) ((touchOrgHeight - shadow) * scaleRate) + shadow;

		int min = tmpWidth < tmpHeight ? tmpWidth : tmpHeight;
		if (min < cellMinWidth || min > cellMaxWidth)
			return;

		Pair<Integer, Integer> loc = new Pair<Integer, Integer>(tmpWidth, tmpHeight);

		cellView.setLocation(loc);

		// before scaling
		FrameLayout.LayoutParams tmpParams = (FrameLayout.LayoutParams) cellView.getLayoutParams();
		// Center of the current layout, so the new margins keep the cell centered: a center at 300
		// with a new width of 296 gives leftMargin 152.
		int centerX = tmpParams.leftMargin + tmpParams.width / 2;
		int centerY = tmpParams.topMargin + tmpParams.height / 2;

		// after scaling
		if (paramsUpdate) {
			params1 = new FrameLayout.LayoutParams(tmpWidth, tmpHeight);
			params1.gravity = tmpParams.gravity;
			params1.leftMargin = centerX - tmpWidth / 2;
			params1.topMargin = centerY - tmpHeight / 2;

			cellView.setLayoutParams(params1);
			updateMap(params1);
		} else {
			params2 = new FrameLayout.LayoutParams(tmpWidth, tmpHeight);
			params2.gravity = tmpParams.gravity;
			params2.leftMargin = centerX - tmpWidth / 2;
			params2.topMargin = centerY - tmpHeight / 2;

			cellView.setLayoutParams(params2);
			updateMap(params2);
		}
		// A cell that ends wholly outside an edge is pulled back so that half of it shows.
		adjustView(cellView);

		paramsUpdate = !paramsUpdate;
		// Re-applies the gesture's current angle with no delay so the resized cell stays tilted.
		rotateView(cellView, (int) (cellAngle + preAngle), (int) (cellAngle + preAngle), 0);
	}

	/**
	 * Acts only on a cell wholly past an edge, which is then set half over that edge; e.g. width
	 * 200 with its right edge below 0 gets leftMargin -100. The params object is edited in place
	 * and written to the map and the view.
	 */
	private void adjustView(View view) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (params.leftMargin + params.width < 0)
			params.leftMargin = -params.width / 2;
		if (params.leftMargin > getWidth())
			params.leftMargin = getWidth() - params.width / 2;

		if (params.topMargin + params.height < 0)
			params.topMargin = -params.height / 2;
		if (params.topMargin > getHeight())
			params.topMargin = getHeight() - params.height / 2;

		updateMap(params);
		view.setLayoutParams(params);
	}

	/**
	 * Writes the rectangle of tmpParams under selectPosition, so the entry describes the selected
	 * cell.
	 */
	private void updateMap(FrameLayout.LayoutParams tmpParams) {
		int left = tmpParams.leftMargin, top = tmpParams.topMargin, right = left + tmpParams.width, bottom = top + tmpParams.height;
		Rect rect = new Rect(left, top, right, bottom);
		cellMap.put(selectPosition, rect);
	}

	/**
	 * Places the first cellCount cells. Without saveState, shown rotations and stored rects are
	 * dropped and each cell is raised in index order, so the listed indices end up ascending; with
	 * saveState the stored rects are kept this once and the flag is cleared.
	 */
	@Override
	public void relayoutCellViews(int cellCount, Rect parentRect, int templateId, Pair<Integer, Integer> screenSize) {
		cellMaxWidth = screenSize.first - 10;
		FreedomInfo location = new FreedomInfo();
		if (!saveState) {
			clearRotateAnim();
			cellMap.clear();
			for (CollageCellBase cell : cellViews)
				bringCellToFront(cell);
		} else {
			saveState = false;
		}

		// Template rects grow by twice the shadow size on each side for the shadow border; e.g.
		// shadow 4 turns left 100 and right 300 into 92 and 308, width 216.
		int margin = PuzzleBitmapHelper.getShadow() * 2;
		Pair<Integer, Integer> size;
		for (int i = 0; i < cellCount; i++) {
			boolean updateMap = false;
			CollageCellFreedom cell = (CollageCellFreedom) cellViews.get(i);
			// A stored rect from an earlier layout or gesture takes precedence over the template.
			Rect rect = cellMap.get(i);
			Rect showRect;
			if (rect == null) {// 重新生成
				String path = cell.getImagePath();
				if (path != null) {
					// The template list is chosen by the number of cell views, then by templateId,
					// then by cell index; the template also sets the cell's angle.
					FreedomInfo.Location freedomLocation = ((FreedomInfo.FreedomTemplate) location.getLocations(cellViews.size())
							.get(templateId)).locations.get(i);
					location.updateRect(freedomLocation.loction, path);
					showRect = location.getShowRect(freedomLocation.center, freedomLocation.loction, screenSize.first, screenSize.second);

					showRect.left -= margin;
					showRect.right += margin;
					showRect.top -= margin;
					showRect.bottom += margin;

					size = new Pair<Integer, Integer>(showRect.width(), showRect.height());
					cell.setAngle(freedomLocation.angle);
					updateMap = true;
				} else {
					// A cell with no image path gets a fixed 100 px square at 120, 120.
					size = new Pair<Integer, Integer>(100, 100);
					showRect = new Rect(120, 120, 220, 220);
					updateMap = true;
				}
			} else {
				size = new Pair<Integer, Integer>(rect.width(), rect.height());
				showRect = new Rect(rect);
			}

			// 定位
			cell.setLocation(size);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.first, size.second);
			params.gravity = Gravity.TOP;
			params.setMargins(showRect.left, showRect.top, showRect.right, showRect.bottom);
			cell.setLayoutParams(params);

			// New rects are saved so later relayouts and hit-tests reuse them.
			if (updateMap) {
				rect = new Rect(showRect);
				cellMap.put(i, rect);
			}
		}
	}

	/**
	 * doubleTouch is true while a second finger is down; touchPosition is the index of the cell
	 * that owns the current touch, or -1 when there is none.
	 */
	private boolean doubleTouch = false;
	private int touchPosition = -1;

	/**
	 * Turns the raw event stream into taps. onDown returns true so the detector keeps tracking; a
	 * double tap goes to the cell's doubleClickAction, and a confirmed single tap goes to the cell
	 * or, with no cell, reports baseAction(false).
	 */
	private GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (touchPosition != -1) {
				cellViews.get(touchPosition).doubleClickAction();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (touchPosition != -1) {
				cellViews.get(touchPosition).touchViewAction(e);
			} else {
				if (onPuzzleListener != null)
					onPuzzleListener.baseAction(false);
			}
			return true;
		}
	});

	// 锁定目标图片
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each event first hides the delete button. Events go to the cell chosen on ACTION_DOWN
		// until ACTION_UP resets touchPosition; a second finger switches that cell to touch mode
		// 2, and lifting it switches the cell back to 0.
		removeEditView();

		int x = (int) event.getX(), y = (int) event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Collects every cell whose rotated rectangle contains the touch, then walks
			// drawOrderList from its end so the topmost hit wins: hits 0 and 2 with the order 2,
			// 0, 1 give 0.
			ArrayList<Float> touchList = new ArrayList<Float>();
			for (int i = 0; i < cellViews.size(); i++) {
				Rect rect = cellMap.get(i);
				ArrayList<Point> points = getRealRect(rect, ((CollageCellFreedom) cellViews.get(i)).getAngle());
				Point p = new Point(x, y);
				if (inRect(rect, points, p))
					touchList.add((float)i);
			}

			if (!touchList.isEmpty()) {
				for (int i = drawOrderList.size() - 1; i >= 0; i--) {
					float layer = drawOrderList.get(i);
					if (touchList.contains(layer)) {
						touchPosition = (int) layer;
						break;
					}
				}
			}
			if (touchPosition != -1) {
				cellViews.get(touchPosition).touchViewDown(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchPosition != -1) {
				// During multi-touch the cell's size can change, so the shadow bitmaps are rebuilt
				// on the next draw.
				if (doubleTouch) {
					tmpUpdate = true;
				}
				cellViews.get(touchPosition).moveViewAction(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchPosition != -1) {
				cellViews.get(touchPosition).touchViewUp(event);
			} else {
				if (onPuzzleListener != null)
					onPuzzleListener.baseAction(false);
			}
			touchPosition = -1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (touchPosition != -1) {
				doubleTouch = true;
				cellViews.get(touchPosition).setTouchMode(2);
				cellViews.get(touchPosition).pointDownAction(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (touchPosition != -1) {
				doubleTouch = false;
				// Rebases rotation on the cell's current angle so the next rotate gesture adds to
				// it instead of to the old base.
				cellAngle = ((CollageCellFreedom) cellViews.get(touchPosition)).getAngle();
				preAngle = 0;
				cellViews.get(touchPosition).setTouchMode(0);
				cellViews.get(touchPosition).touchPointerUp(event);
			}
			break;
		}

		invalidate();
		// For ACTION_DOWN the detector returns true because onDown does, so the rest of the
		// gesture keeps arriving here.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Finds the rect's four corners after it is rotated by angle degrees about its center.
	 * raw_angle is the slope angle of a diagonal; adding the tilt gives the slopes of both rotated
	 * diagonals, and each diagonal is cut with the circle of half-diagonal radius r around the
	 * center. Example: 200x100 at angle 0 gives slopes 0.5 and -0.5, r of about 111.8, and corners
	 * at the center plus or minus 100 and 50.
	 */
	private ArrayList<Point> getRealRect(Rect rect, int angle) {
		ArrayList<Point> points = new ArrayList<Point>();
		int centerX = (rect.left + rect.right) / 2, centerY = (rect.top + rect.bottom) / 2;
		double bias_angle = angle * Math.PI / 180;
		double raw_angle = Math.atan((double) rect.height() / rect.width());
		// 以角度算斜率
		double k1 = Math.tan(raw_angle + bias_angle);
		double k2 = Math.tan(Math.PI - raw_angle + bias_angle);
		double r = Math.sqrt(Math.pow(rect.width() / 2, 2) + Math.pow(rect.height() / 2, 2));

		// 解焦点
		Rect p1 = solveEquation(k1, r, centerX, centerY);
		Rect p2 = solveEquation(k2, r, centerX, centerY);

		Point lt_point = new Point(p1.left, p1.top);
		Point rb_point = new Point(p1.right, p1.bottom);
		Point rt_point = new Point(p2.left, p2.top);
		Point lb_point = new Point(p2.right, p2.bottom);

		points.add(lt_point);
		points.add(rb_point);
		points.add(rt_point);
		points.add(lb_point);
		return points;
	}

	// 解焦点
	private Rect solveEquation(double k, double r, int x, int y) {
		// Substituting the line Y = k(X - x) + y into the circle of radius r around (x, y) gives
		// (1+k²)X² - 2x(1+k²)X + (1+k²)x² - r² = 0, whose roots are X = x ± r/√(1+k²). Both points
		// come back packed into a Rect as X1, Y1, X2, Y2, truncated to int; this Rect holds a pair
		// of points, not a rectangle.
		Rect rect = null;
		double a = 1 + Math.pow(k, 2);
		double b = -2 * x - 2 * Math.pow(k, 2) * x;
		double c = Math.pow(x, 2) + Math.pow(k * x, 2) - Math.pow(r, 2);
		double k1 = (-b + Math.sqrt(Math.pow(b, 2) - 4 * a * c)) / (2 * a);
		double b1 = k * k1 + y - k * x;
		double k2 = (-b - Math.sqrt(Math.pow(b, 2) - 4 * a * c)) / (2 * a);
		double b2 = k * k2 + y - k * x;
		rect = new Rect((int) k1, (int) b1, (int) k2, (int) b2);
		return rect;
	}

	// 判断是否在矩形内
	private boolean inRect(Rect rect, ArrayList<Point> points, Point p) {
		// Accepts p when its distances to the four corners add up to no more than they do at a
		// corner, which is w + h + diagonal; width and height do not change under rotation, so the
		// unrotated rect supplies them. That sum is convex, so the whole rotated rect passes, and
		// points just past an edge can pass too. For 200x100 the limit is about 523.6 and the
		// center sums to about 447.2. r_sum is an int, so each addition truncates the running
		// total.
		boolean flag = false;
		double sum = rect.width() + rect.height() + Math.sqrt(Math.pow(rect.width(), 2) + Math.pow(rect.height(), 2));
		int r_sum = 0;
		for (Point s_p : points) {
			r_sum += getDistance(p, s_p);
		}
		if (r_sum <= sum)
			flag = true;
		return flag;
	}

	// 得到两点距离
	private double getDistance(Point p1, Point p2) {
		return Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
	}

	/*** draw part ***/
	private ArrayList<Bitmap> tmpBitmap;
	private Matrix matrix;
	private PaintFlagsDrawFilter filter;
	private Paint paint;
	/**
	 * Layout params of the dragged cell at touch-down; touchDown sets them, and dragMove and
	 * canMove read them.
	 */
	FrameLayout.LayoutParams parentParams = null;
	/**
	 * When true, the next onDraw with showFlag set rebuilds every cell's shadow bitmap instead of
	 * using the tmpBitmap cache.
	 */
	private boolean tmpUpdate = false;

	/**
	 * Paints each cell's image with a shadow from the bottom to the top of drawOrderList, scaled
	 * to its layout size, placed at its margins and rotated by its stored angle about its center.
	 * Shadow bitmaps are cached per cell index and rebuilt only when tmpUpdate is set.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (matrix == null)
			matrix = new Matrix();
		if (paint == null)
			paint = new Paint();
		if (filter == null) {
			filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		}

		canvas.setDrawFilter(filter);

		// The cache is created lazily and padded with nulls up to the cell count; any growth
		// forces a rebuild.
		if (tmpBitmap == null) {
			tmpUpdate = true;
			tmpBitmap = new ArrayList<Bitmap>();
			for (int i = 0; i < cellViews.size(); i++)
				tmpBitmap.add(null);
		}
		
		while (tmpBitmap.size() < cellViews.size()) {
			tmpBitmap.add(null);
			tmpUpdate = true;
		}

		paint.setAntiAlias(true);
		if (showFlag) {
			for (int i = 0; i < drawOrderList.size(); i++) {
				int index = (int) (float) drawOrderList.get(i);
				Bitmap bitmap = imageBitmaps.get(index);
				CollageCellFreedom cell = (CollageCellFreedom) cellViews.get(index);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cell.getLayoutParams();

				Bitmap tmp = null;
				if (tmpUpdate) {
					tmp = PuzzleBitmapHelper.getShadowBitmap(bitmap, params.width, params.height, false);
					tmpBitmap.set(index, tmp);
				} else {
					tmp = tmpBitmap.get(index);
				}

				// A cell whose shadow bitmap comes back null is skipped.
				if (tmp == null)
					continue;

				matrix.reset();
				matrix.postScale((params.width * 1.0f / tmp.getWidth()), (params.height * 1.0f / tmp.getHeight()));
				matrix.postTranslate(params.leftMargin, params.topMargin);
				// (width + 2 * left) / 2 is the layout center, left + width / 2 in integer math;
				// e.g. left 100 and width 301 give 250.
				matrix.postRotate(cell.getAngle(), (params.width + params.leftMargin + params.leftMargin) / 2,
						(params.height + params.topMargin + params.topMargin) / 2);
				canvas.drawBitmap(tmp, matrix, paint);
			}
			// Cleared only when drawing ran, so a pending rebuild waits for the next visible draw.
			tmpUpdate = false;
		}
	}
}
