/*
 * Runs a horizontal strip of thumbnail items inside a HorizontalScrollView. The inner ImageView
 * subclass draws each bitmap fitted in, with an optional selection frame and a delete badge.
 * Callers set sizes and bitmaps (setBitmaps widens the container), then initView builds one item
 * per bitmap; each item's tag holds its index. Taps reach an OnBottomItemClickListener as click,
 * delete or long press. Selection moves with a sliding selector image added to the scroll view's
 * parent, which must be a FrameLayout. setSelect retries through a Handler until items exist, then
 * scrolls; shakeView toggles a wiggling delete mode.
 */
package milero.activity.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.utils.BitmapHelper;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import milero.activity.R;

public class HListView {

	/**
	 * Draws the content bitmap, then the frame over the whole item, then the delete badge in the
	 * top-right corner.
	 */
	private final class ItemView extends ImageView {

		private Bitmap content;
		private Bitmap frame;
		private Bitmap delete;
		private int padding;
		private Paint paint = new Paint();
		private boolean deleteFlag;

		public ItemView(Context context) {
			super(context);
		}

		public void setPadding(int padding) {
			this.padding = padding;
		}

		public void setContent(Bitmap content) {
			this.content = content;
			invalidate();
		}

		public void setFrame(Bitmap frame) {
			this.frame = frame;
			invalidate();
		}

		/**
		 * deleteFlag is true exactly when a badge bitmap is set, and it drives whether a tap means
		 * delete.
		 */
		public void setDelete(Bitmap delete) {
			this.delete = delete;
			deleteFlag = true;
			if (delete == null) deleteFlag = false;
			invalidate();
		}

		public boolean isDelete() {
			return deleteFlag;
		}

		public void release() {
			if (content != null) content.recycle();
			if (frame != null) frame.recycle();
			if (delete != null) delete.recycle();
		}

		private Rect createRect(int l, int t, int r, int b) {
			return new Rect(l, t, r, b);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = getWidth();
			int height = getHeight();
			// Skips drawing until the view has been laid out.
			if (width == 0 || height == 0) return;
			Rect dst;
			if (content != null && !content.isRecycled()) {
				// fullFlag is the outer list's field, so a single setting applies to every item;
				// when set, content is stretched to the padded box.
				if (fullFlag) {
					dst = createRect(padding, padding, width - padding, height - padding);
				} else {

					// Aspect fit: with padding 0, a 60x60 item and 200x100 content, 100*60 is not
					// greater than 200*60, so h = 100*60/200 = 30 and the content lands at
					// (0,15,60,45).
					int w = width - padding * 2;
					int h = height - padding * 2;
					if (content.getHeight() * w > content.getWidth() * h) {
						w = content.getWidth() * h / content.getHeight();
					} else {
						h = content.getHeight() * w / content.getWidth();
					}
					int deltaW = (width - w) / 2;
					int deltaH = (height - h) / 2;
					dst = createRect(deltaW, deltaH, width - deltaW, height - deltaH);
				}

				canvas.drawBitmap(content, null, dst, paint);
			}

			if (frame != null && !frame.isRecycled()) {
				dst = createRect(0, 0, width, height);
				canvas.drawBitmap(frame, null, dst, paint);
			}

			// The badge takes a third of each side at the top right; for a 60x60 item that is
			// (40,0,60,20).
			if (delete != null && !delete.isRecycled()) {
				int l = width / 3;
				int t = height / 3;
				int r = width;
				int b = t;
				dst = createRect(r - l, 0, r, b);
				canvas.drawBitmap(delete, null, dst, paint);
			}
		}
	}

	private List<Bitmap> viewBmps;
	private LinearLayout container;
	private HorizontalScrollView parent;
	private OnBottomItemClickListener onItemClickListener;

	private ArrayList<ItemView> childViews = new ArrayList<ItemView>();
	private Activity activity;
	private Bitmap selector;
	/**
	 * Last position tapped that started a selector slide; a tap on the same position skips the
	 * slide.
	 */
	private int unselectPosition = -1;
	/**
	 * Temporary copy of the selector image that slides in the FrameLayout above the strip during
	 * selectAnim.
	 */
	private ImageView selectorTmp;
	private Bitmap delete;
	private boolean fullFlag = true;
	/**
	 * Sizes are dp times density; the selector and delete bitmaps are built in the constructor at
	 * these defaults, so setItemSize called later doesn't resize them.
	 */
	private int itemWidth = (int) (60 * Utils.getPixelDensity());
	private int itemHeight = (int) (60 * Utils.getPixelDensity());
	private int itemMargin = (int) (10 * Utils.getPixelDensity());
	private int itemPadding = (int) (0 * Utils.getPixelDensity());
	private int selectPosition = -1;
	/**
	 * Scrolls so the selected item has two items before it; with 60px items, 10px margins and
	 * selectPosition 5 it scrolls to 210.
	 */
	private Handler scrollHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int scrollPosition = selectPosition - 2;
			if (scrollPosition < 0) scrollPosition = 0;
			parent.scrollTo((itemWidth + itemMargin) * scrollPosition, 0);
			return true;
		}
	});

	String tag = null;

	/**
	 * The container is looked up inside the scroll view, and the shared selector and delete
	 * bitmaps are decoded once here.
	 */
	public HListView(Activity activity, int hScrollViewId, int containerId) {
		this.activity = activity;
		parent = (HorizontalScrollView) activity.findViewById(hScrollViewId);

		container = (LinearLayout) parent.findViewById(containerId);
		selector = getSelector();
		delete = getDelete();
	}

	public void setTag(String t) {
		tag = t;
	}

	public void setFullFlag(boolean fullFlag) {
		this.fullFlag = fullFlag;
	}

	/**
	 * @param unselectPosition the unselectPosition to set
	 */
	public void setUnselectPosition(int unselectPosition) {
		this.unselectPosition = unselectPosition;
	}

	/**
	 * Decodes the selector frame, fits it to the item size and copies it, recycling the scaled
	 * source only when createBitmap returned a different object.
	 */
	private Bitmap getSelector() {

		Bitmap tmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.collage_bottom_edit_item_seletor);
		tmp = BitmapHelper.resizeFitIn(tmp, itemWidth, itemHeight);
		Bitmap b = Bitmap.createBitmap(tmp);
		if (b != tmp) {
			tmp.recycle();
		}
		return b;
	}

	private Bitmap getDelete() {

		Bitmap tmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pic_selected_delete);
		tmp = BitmapHelper.resizeFitIn(tmp, itemWidth / 3, itemHeight / 3);
		Bitmap b = Bitmap.createBitmap(tmp);
		if (b != tmp) {
			tmp.recycle();
		}
		return b;
	}

	public void setVisibility(int visibility) {
		parent.setVisibility(visibility);
	}

	/**
	 * Gives the container room for every item, e.g. 5 items of 60 plus 10 makes 350; a null or
	 * empty list leaves it unchanged.
	 */
	private void initParent() {
		if (viewBmps == null || viewBmps.isEmpty()) return;
		ViewGroup.LayoutParams params = container.getLayoutParams();
		int width = (itemWidth + itemMargin) * viewBmps.size();
		params.width = width;
		container.setLayoutParams(params);
	}

	/**
	 * Position -1 clears every frame; a position at or past the end leaves the frames as they are
	 * but is still recorded.
	 */
	private void setSelectItem(int position) {
		if (!childViews.isEmpty() && position < childViews.size()) {
			for (int i = 0; i < childViews.size(); i++) {
				ItemView v = childViews.get(i);
				if (i == position) {
					v.setFrame(selector);
				} else {
					v.setFrame(null);
				}
			}
		}
		selectPosition = position;
	}

	// retries until the item views exist
	private Handler selectHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// msg.what carries the position; once items exist it selects that item and scrolls 200
			// ms later, otherwise it reposts itself after 100 ms.
			if (!childViews.isEmpty()) {
				setSelectItem(msg.what);
				scrollHandler.sendEmptyMessageDelayed(0, 200);
			} else {
				selectHandler.sendEmptyMessageDelayed(msg.what, 100);
			}
			return true;
		}
	});

	/**
	 * Places a selector copy over the new item, offset by the current scroll, and slides it in
	 * from the old one. With 60 width, 10 margin, no scroll, pre 1 and cur 3: marginPre is 70 and
	 * marginCur 210, so it starts (70-210)/60 ≈ -2.33 widths to the left.
	 */
	private void selectAnim(int positionPre, final int positionCur) {
		if (positionCur == -1) return;

		// Removes a copy left over from an earlier slide that hasn't ended yet.
		if (selectorTmp != null) {
			FrameLayout layout = (FrameLayout) parent.getParent();
			layout.removeView(selectorTmp);
		}
		// With no previous selection the slide starts from item 0.
		if (positionPre == -1) positionPre = 0;
		int scrol = parent.getScrollX();
		int marginPre = (itemWidth + itemMargin) * positionPre - scrol;
		int marginCur = (itemWidth + itemMargin) * positionCur - scrol;

		selectorTmp = new ImageView(activity);
		selectorTmp.setImageBitmap(selector);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, itemWidth);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = marginCur;
		FrameLayout layout = (FrameLayout) parent.getParent();
		layout.addView(selectorTmp, lp);
		Animation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, ((float)
				(marginPre - marginCur) / (float) itemWidth), TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
		anim.setDuration(500);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// animFlag blocks taps during the slide, and clearing all frames leaves only the
				// moving copy visible.
				animFlag = true;
				setSelectItem(-1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				FrameLayout layout = (FrameLayout) parent.getParent();
				layout.removeView(selectorTmp);
				selectorTmp = null;
				// Swaps the moving copy for the real frame on the target item.
				setSelectItem(positionCur);
				animFlag = false;
			}
		});
		selectorTmp.startAnimation(anim);
	}

	public int getSelectPosition() {
		return selectPosition;
	}

	public void setItemSize(int itemWidth, int itemHeight) {
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
	}

	public void setItemMargin(int itemMargin) {
		this.itemMargin = itemMargin;
	}

	public void setItemPadding(int padding) {
		this.itemPadding = padding;
	}

	public void setBitmaps(List<Bitmap> bmps) {
		this.viewBmps = bmps;
		initParent();
	}

	public void setOnItemClickListener(OnBottomItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Goes through the handler, so it can be called before initView has built the items.
	 */
	public void setSelect(int position) {
		selectHandler.sendEmptyMessage(position);
	}

	private boolean shakeFlag = false;

	private boolean animFlag = false;

	/**
	 * First strips badges and animations from every item. If delete mode was off and [start, end)
	 * is valid, those items get a badge and an endless small wiggle. The mode flag flips at the
	 * end; an invalid range returns with it off, so shakeView(-1, 0) always ends with the mode off
	 * when items exist.
	 */
	public void shakeView(int start, int end) {
		if (!childViews.isEmpty()) {
			Iterator<ItemView> itr = childViews.iterator();
			while (itr.hasNext()) {
				ItemView item = itr.next();
				item.setDelete(null);
				item.clearAnimation();
			}
			if (!shakeFlag) {
				if (start > end || start < 0 || end > childViews.size()) {
					shakeFlag = false;
					return;
				}
				for (int i = start; i < end; i++) {
					ItemView item = childViews.get(i);
					item.setDelete(delete);
					// Rotates 0 to 2 degrees about the center, and CycleInterpolator(2) swings
					// back and forth twice per 300 ms.
					Animation rotateAnim = new RotateAnimation(0.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					rotateAnim.setDuration(300L);
					rotateAnim.setRepeatCount(Animation.INFINITE);
					rotateAnim.setInterpolator(new CycleInterpolator(2));
					item.startAnimation(rotateAnim);
				}
			}
		}
		shakeFlag = !shakeFlag;

	}

	/**
	 * Leaves delete mode, drops the item from the strip and renumbers later tags so each tag still
	 * equals the list index; viewBmps is left as it is.
	 */
	public void removeView(int index) {
		Iterator<ItemView> itr = childViews.iterator();
		while (itr.hasNext()) {
			ItemView v = itr.next();
			v.setDelete(null);
			v.clearAnimation();
		}
		shakeFlag = false;

		ItemView deleteItem = childViews.remove(index);
		container.removeView(deleteItem);
		for (int i = index; i < childViews.size(); i++) {
			View view = childViews.get(i);
			view.setTag(i);
		}
	}

	/**
	 * viewBmps must already be set through setBitmaps; the old items are dropped first, and every
	 * item after the first gets a left margin.
	 */
	public void initView() {
		releaseView();
		for (int i = 0; i < viewBmps.size(); i++) {
			Bitmap bmp = viewBmps.get(i);
			ItemView child = new ItemView(activity);
			child.setTag(i);
			child.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			child.setPadding(itemPadding);
			child.setContent(bmp);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			if (i != 0) {
				params.leftMargin = itemMargin;
			}
			container.addView(child, params);
			child.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Taps are ignored while the selector slides or when there is no listener.
					if (animFlag || onItemClickListener == null) return;
					boolean deleteFlag = false;
					if (view instanceof ItemView) {
						ItemView item = (ItemView) view;
						deleteFlag = item.isDelete();
					}

					// The tag holds the index, which removeView keeps current. A badge tap reports
					// itemDelete; a tap on a new position reports itemClick, slides unless it was
					// the last slid position, then leaves delete mode. Tapping the selected item
					// does nothing.
					int position = Integer.parseInt(view.getTag().toString());
					if (deleteFlag) {
						onItemClickListener.itemDelete(position, view);
					} else {
						if (position != selectPosition) {
							onItemClickListener.itemClick(position, view);
							if (position != unselectPosition) {
								unselectPosition = position;
								selectAnim(selectPosition, position);
							}
							shakeView(-1, 0);
						}
					}

				}

			});

			child.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// Returning true consumes the long press, so no click follows it.
					if (onItemClickListener != null) {
						int position = Integer.parseInt(view.getTag().toString());
						onItemClickListener.itemLong(position, view);
					}
					return true;
				}
			});
			childViews.add(child);

		}
	}

	/**
	 * Returns null when there are no items; an index out of range makes ArrayList.get throw.
	 */
	public View getView(int index) {
		if (childViews == null || childViews.isEmpty()) return null;
		return childViews.get(index);
	}

	public View getView() {
		return parent;
	}

	/**
	 * Also recycles the shared selector and delete bitmaps, so the strip can't be rebuilt
	 * afterwards.
	 */
	public void release() {
		releaseBitmap();
		BitmapHelper.recycle(selector);
		BitmapHelper.recycle(delete);
	}

	/**
	 * releaseView empties childViews first, so the bitmaps get recycled through viewBmps.
	 */
	public void releaseBitmap() {
		releaseView();
		releaseBmp();
	}

	private void releaseView() {
		if (childViews != null) {
			childViews.clear();
		}
		container.removeAllViews();
	}

	/**
	 * viewBmps is the list object passed to setBitmaps, so the caller's list is cleared here.
	 */
	private void releaseBmp() {
		if (childViews != null) {
			Iterator<ItemView> iterator = childViews.iterator();
			while (iterator.hasNext()) {
				iterator.next().release();
			}
			childViews.clear();
		}
		if (viewBmps != null) {
			Iterator<Bitmap> itr = viewBmps.iterator();
			while (itr.hasNext()) {
				Bitmap bmp = itr.next();
				BitmapHelper.recycle(bmp);
			}
			viewBmps.clear();
		}
	}

}
