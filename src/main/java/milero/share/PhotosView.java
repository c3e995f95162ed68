/*
 * A clickable strip that shows up to three stacked thumbnails of the newest photos, plus a count
 * and an empty placeholder; a click opens a drop-down popup with a four-column grid of all photos.
 * setPhotoPaths replaces the list, and refreshThumbs decodes the strip thumbnails synchronously,
 * reusing any bitmap the ImageLoader has cached. Grid cells load theirs through a lazily created
 * ImageLoader. Cell 0 is an add tile reported to the listener. The other cells have a remove
 * button that fades the cell and, 300 ms later, removes the path, notifies the listener and
 * refreshes the strip.
 */
package milero.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.exif.ExifHelper;
import app.util.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import milero.R;

public class PhotosView extends FrameLayout implements View.OnClickListener {
	/**
	 * The last entry counts as the newest and is shown first.
	 */
	private ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * Parallel to slotViews: index i in both refers to the same thumbnail.
	 */
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	private ArrayList<View> slotViews = new ArrayList<View>();

	private GridView gridView;
	private TextView countView;
	private View emptyView;
	private ImageLoader imageLoader;
	private int screenWidth;
	private int popupWidth;
	private PopupWindow popupWindow;
	/**
	 * Edge of a grid cell in pixels, (screen width - 10) / 4. For example, a width of 1080 gives
	 * 267. Also sets the empty view's size and the decode size for strip thumbnails.
	 */
	private int itemSize;
	private PhotoAdapter adapter;
	private Handler handler;
	private Animation fadeAnimation;
	private PhotosViewListener listener;

	public PhotosView(Context context) {
		this(context, null);
	}

	public PhotosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.photos_view, this, true);
		initViews();
		setOnClickListener(this);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Becoming visible shows the enabled slots, or the empty state when there are no photos.
		// Any other visibility hides every slot and stops its animation.
		if (visibility == View.VISIBLE) {
			if (photoPaths.size() > 0) {
				showThumbs();
			} else showEmptyState();
		} else {
			for (View v : slotViews) {
				v.clearAnimation();
				v.setVisibility(GONE);
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}

	public void setPhotoPaths(ArrayList<String> photos) {
		photoPaths.clear();
		photoPaths.addAll(photos);
		refreshThumbs();
	}

	public void setPhotosViewListener(PhotosViewListener listener) {
		this.listener = listener;
	}
	private void showEmptyState() {
		for (View v : slotViews) v.setVisibility(View.GONE);
		emptyView.setVisibility(VISIBLE);
		FrameLayout.LayoutParams lp = (LayoutParams) emptyView.getLayoutParams();
		if (lp != null) {
			lp.gravity = Gravity.TOP;
			lp.height = lp.width = itemSize;
			emptyView.setLayoutParams(lp);
		}
	}
	private void initViews() {
		handler = new Handler();
		findViews();
		// Must run before setupGrid, which derives itemSize from screenWidth; the loop below then
		// sizes the thumbnails from itemSize.
		readScreenWidth();
		setupGrid();
		for (View v : imageViews) {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// The 4-pixel inset matches the size given to grid cells in getView.
			params.width = itemSize - 4;
			params.height = itemSize - 4;
			v.setLayoutParams(params);
		}
	}
	private void setupGrid() {
		View view = View.inflate(getContext(), R.layout.photo_grid_view, null);
		gridView = (GridView) view.findViewById(R.id.photo_gridview);
		gridView.setHorizontalSpacing(2);
		gridView.setVerticalSpacing(2);
		gridView.setNumColumns(4);

		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the add tile reacts to clicks. The popup is dismissed before the listener
				// runs.
				if (position == 0 && listener != null) {
					popupWindow.dismiss();
					listener.onAddPhotoClicked();
				}
			}
		});

		popupWidth = screenWidth;
		itemSize = (popupWidth - 10) / 4;

		// The popup spans the full screen width, and its height follows the grid.
		popupWindow = new PopupWindow(view, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Closing the popup only stops queued decodes. The loader and its cache are kept
				// for the next opening.
				if (imageLoader != null) imageLoader.stopLoading();
			}
		});

		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the popup content dismisses it. Returning false leaves the event
				// unconsumed.
				if (popupWindow.isShowing()) popupWindow.dismiss();
				return false;
			}
		});
		view.findViewById(R.id.photo_gridview_wrapper).setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (popupWindow.isShowing()) popupWindow.dismiss();
				return false;
			}
		});
	}
	private void readScreenWidth() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
	}

	private void findViews() {
		// Each thumbnail is inserted at the front, so the lists end up in reverse lookup order.
		ImageView iv = (ImageView) findViewById(R.id.photo_thumb1);
		imageViews.add(0, iv);
		slotViews.add(0, iv);

		iv = (ImageView) findViewById(R.id.photo_thumb2);
		imageViews.add(0, iv);
		slotViews.add(0, iv);

		iv = (ImageView) findViewById(R.id.photo_thumb3);
		imageViews.add(0, iv);
		// For the third thumbnail, visibility and the enabled flag are toggled on its wrapper
		// slot, while imageViews holds the inner image.
		View slot = findViewById(R.id.photo_slot3);
		slotViews.add(0, slot);

		countView = (TextView) findViewById(R.id.photo_thumb_count);
		emptyView = findViewById(R.id.photo_empty);
	}

	/**
	 * Runs from the last index down, so index 0 is raised last and ends up on top. With three
	 * photos, thumb1 is raised first and the slot-3 wrapper last, which puts the newest photo
	 * above the others.
	 */
	private void showThumbs() {
		for (int i = slotViews.size() - 1; i > -1; i--) {
			View v = slotViews.get(i);
			// The enabled flag marks slots that hold a photo. refreshThumbs sets and clears it.
			if (v.isEnabled()) {
				v.setVisibility(VISIBLE);
				v.bringToFront();
			}
		}
	}

	/**
	 * Fills slot i with the i-th newest path. With paths [a, b, c, d], slots 0, 1 and 2 get d, c
	 * and b, and a appears only in the grid. With one photo, slots 1 and 2 are hidden and
	 * disabled.
	 */
	private void refreshThumbs() {
		int count = imageViews.size();
		int photoCount = photoPaths.size();
		countView.setText(String.valueOf(photoCount));
		if (photoCount != 0) {
			emptyView.setVisibility(View.GONE);
		} else if (photoCount == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}

		// Thumbnails show the most recently added photos first.
		int position = photoPaths.size() - 1;
		for (int i = 0; i < count; i++) {
			if (i < photoCount) {
				String path = photoPaths.get(position--);
				Bitmap cache = null;
				if (imageLoader != null) cache = imageLoader.getCachedBitmap(path);
				// Records that the bitmap belongs to the loader's cache, so this method must not
				// recycle it.
				boolean shared = cache != null;
				if (cache == null) {
					// Without a cached copy, the thumbnail is decoded at itemSize on the calling
					// thread.
					cache = BitmapHelper.decodeCenterCrop(path, itemSize, itemSize, Bitmap.Config.ARGB_8888);
				}
				Bitmap orientated = BitmapHelper.applyExifOrientation(cache, ExifHelper.getOrientation(path));
				BitmapDrawable drawable;
				if (orientated != null && cache != orientated) {
					drawable = new BitmapDrawable(orientated);
					// Only a bitmap decoded here is recycled once its rotated copy replaces it.
					if (!shared) cache.recycle();
				} else {
					drawable = new BitmapDrawable(cache);
				}
				ImageView v = imageViews.get(i);
				drawable.setAntiAlias(true);
				v.setTag(path);
				v.setImageDrawable(drawable);
				slotViews.get(i).setEnabled(true);
			} else if (i < slotViews.size()) {
				// Slots beyond the photo count are hidden and disabled, so showThumbs leaves them
				// hidden.
				View slot = slotViews.get(i);
				slot.clearAnimation();
				slot.setVisibility(View.GONE);
				slot.setEnabled(false);
			}
		}
		invalidate();
	}

	/**
	 * Removes the grid's child views and empties the list without notifying the adapter.
	 */
	public void clearPhotos() {
		gridView.removeAllViewsInLayout();
		photoPaths.clear();
		for (ImageView v : imageViews) {
			Drawable d = v.getDrawable();
			// The image is detached before its bitmap is recycled, so the view is not left holding
			// a recycled bitmap.
			v.setImageBitmap(null);
			if (d instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
			}
		}
		if (imageLoader != null) {
			imageLoader.stopLoading();
			// The field is nulled, so the next grid cell that needs a thumbnail creates a fresh
			// loader.
			imageLoader.release();
			imageLoader = null;
		}
	}

	@Override
	public void onClick(View v) {
		popupWindow.showAsDropDown(this);
	}

	private class PhotoAdapter extends BaseAdapter implements View.OnTouchListener {
		@Override
		public int getCount() {
			// One extra cell for the add tile. Position p > 0 shows photoPaths[p - 1].
			return photoPaths.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return photoPaths.get(position) + "1";
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.photo_grid_item, null);
			}
			ImageView iv = (ImageView) view.findViewById(R.id.photo_thumb);
			// Cells are reused, so the previous image is cleared first.
			iv.setImageBitmap(null);
			Button removeBtn = (Button) view.findViewById(R.id.photo_remove);

			// The first cell is the "add photo" tile.
			if (position == 0) {
				iv.setTag(null);
				// Clearing the loader tag makes a pending load for the cell's former path stop at
				// its tag check.
				iv.setTag(R.id.imageloader_tag, null);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setBackgroundResource(R.drawable.photo_gridview_item_add_bg);
				removeBtn.setTag(null);
				view.setTag(null);
				removeBtn.setVisibility(View.GONE);
				removeBtn.setOnTouchListener(null);
				view.setLayoutParams(new AbsListView.LayoutParams(itemSize - 4, itemSize - 4));
			} else {
				removeBtn.setVisibility(View.VISIBLE);
				removeBtn.setOnTouchListener(this);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				final String path = photoPaths.get(position - 1);
				removeBtn.setTag(path);
				// The path tag lets onTouch and removePhotoWithAnimation find this cell with
				// findViewWithTag.
				view.setTag(path);
				iv.setPadding(5, 5, 5, 5);
				iv.setBackgroundResource(R.drawable.photo_gridview_item_bg);
				// Placeholder shown until the loader delivers the thumbnail.
				iv.setImageResource(R.drawable.default_phone_feature);
				if (imageLoader == null) imageLoader = new ImageLoader(handler);
				// The new PhotoTarget retags the view with this path, so a result still pending
				// for an earlier path no longer matches the tag.
				imageLoader.load(new PhotoTarget(iv, path));
				view.setLayoutParams(new AbsListView.LayoutParams(itemSize - 4, itemSize - 4));
			}
			return view;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts only on release of the touch. One fade animation is shared by all cells, and
			// fill-after keeps a cell faded until it is removed.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (fadeAnimation == null) {
					fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
					fadeAnimation.setFillAfter(true);
				}
				final String path = v.getTag().toString();
				View view = gridView.findViewWithTag(path);
				if (view != null) view.startAnimation(fadeAnimation);

				// The 300 ms delay lets the fade play. DelayedRemover holds this view weakly, so a
				// pending removal does not keep it alive.
				handler.postDelayed(new DelayedRemover(PhotosView.this, path), 300);
				return true;
			}
			return false;
		}
	}

	/**
	 * Clears the fade before removal so the cell, once reused, does not stay faded.
	 */
	private void removePhotoWithAnimation(String path) {
		if (gridView != null) {
			View view = gridView.findViewWithTag(path);
			if (view != null) {
				view.clearAnimation();
			}
		}
		removePhoto(path);
	}
	/**
	 * Removes the first entry equal to the path. The grid and the listener are updated before the
	 * strip is rebuilt.
	 */
	private void removePhoto(String path) {
		photoPaths.remove(path);
		if (adapter != null) adapter.notifyDataSetChanged();
		if (listener != null) listener.onPhotoRemoved(path);
		refreshThumbs();
	}

	public interface PhotosViewListener {
		void onPhotoRemoved(String path);
		void onAddPhotoClicked();
	}

	private static class DelayedRemover implements Runnable {
		WeakReference<PhotosView> viewRef;
		String path;
		public DelayedRemover(PhotosView view, String path) {
			viewRef = new WeakReference<PhotosView>(view);
			this.path = path;
		}
		@Override
		public void run() {
			PhotosView v = viewRef.get();
			if (v != null) {
				v.removePhotoWithAnimation(path);
			}
		}
	}
}
