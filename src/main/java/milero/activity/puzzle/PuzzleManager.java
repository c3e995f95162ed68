/*
 * Builds and drives the thumbnail panels and two seek bars of the collage editing screen, and
 * forwards every pick the user makes to one PuzzleListener. The constructor finds the views and
 * creates the panels, then loadResources collects the image path lists and works out the thumbnail
 * size. loadBitmapsAsync renders the thumbnails on a background thread, then binds every panel and
 * the seek bars on the UI thread. The inner list and the background list take turns: loading one
 * through loadInnerAsync or loadFreedomAsync recycles the other and sets it to null. release tears
 * everything down and leaves the object unusable.
 */
package milero.activity.puzzle;

import milero.activity.R;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;
import milero.activity.PuzzleActivity;
import milero.activity.puzzle.CollageBuilder.RatioIcon;
import milero.activity.puzzle.CollageBuilder.TileRenderer;

public class PuzzleManager {

	private Button original_colorMenu_toggleBtn;
	private PanelButton gridBtn;
	private PanelButton aspectButton;
	private PanelButton sideButton;
	private PanelButton innerButton;
	private PanelButton colorButton;
	private PanelButton backgroundButton;
	
	private NinePatchSeekBar seekBar1, seekBar2;
	/**
	 * Offset taken off seekBar1's progress before scaling. With base 16, progress 24 is reported
	 * as (24 - 16) / 8 = 1.0. setSeekProgress sets it to 8 * mode.
	 */
	private float seekScaleBase = 16;
	/**
	 * Shared by both seek bars. Setting it to false makes the next progress change of either bar
	 * skip the listener, so progress set from code is not sent back as a user change.
	 */
	private boolean seekRefreshed = false;
	private PuzzleListener listener;
	private PuzzleActivity activity;
	
	private ViewGroup layout_gallery_container;
	private ViewGroup layout_image_container;
	
	private ArrayList<String> sidePaths;
	private ArrayList<String> innerPaths;
	private ImageSize pageSize;
	private PuzzleToolbarController toolbarController;
	
	/**
	 * Four density-independent pixels in screen pixels. It is used as panel item padding and is
	 * taken off the page size for the generated background thumbnail.
	 */
	public static final float MARGIN = 4 * ApplicationUtils.getDensity();
	
	private PanelSwitcher panelSwitcher;
	private CollageBuilder imageCache;
	
	private ArrayList<TileRenderer> gridInfos;
	private ArrayList<RatioIcon> aspectInfos;
	/**
	 * Copy of colors. It outlives the colors array, which release sets to null separately.
	 */
	private int[] colorValues;
	private ArrayList<String> freedomPaths;
	private ArrayList<String> externalPaths;

	/**
	 * The grid, aspect, side, inner and color lists start as empty CopyOnWriteArrayLists but are
	 * replaced once loading runs. backgroundBitmaps starts as null, and a null inner or background
	 * list means that list still has to be loaded.
	 */
	private List<Bitmap> gridBitmaps;
	private List<Bitmap> aspectBitmaps;
	private List<Bitmap> colorBitmaps;
	private List<Bitmap> sideBitmaps;
	private List<Bitmap> innerBitmaps;
	private List<Bitmap> backgroundBitmaps;
	/**
	 * Panel shown by the last switchTab call. Its tag decides which way the next switch slides.
	 */
	private View oldView;

	/**
	 * Selection indexes recorded by the panel callbacks, and only while a listener is set.
	 */
	private int selectedBackgroundIndex;
	private int selectItemIndex;
	private int selectInnerIndex;
	private int selectGridIndex;
	private Bitmap mBackgroundBitmap;
	private int mode;
	
	/**
	 * Nine ARGB values. createColorBitmaps renders each one as a swatch, in the same order that
	 * getColor indexes them.
	 */
	private int[] colors = new int[] { 0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000,
			0xFFCCCCCC, 0xFFAEEEEE, 0xFF9932CC, 0xFF0000EE, 0xFF00FF00,
			0xFF000000 };
	
	/**
	 * Needs the activity's content view to already contain every id used here. loadResources runs
	 * last because it reads the window's display metrics through the activity.
	 */
	public PuzzleManager(PuzzleActivity activity, int mode){
		this.activity = activity;
		this.mode = mode;
		layout_gallery_container = (ViewGroup)activity.findViewById(R.id.puzzle_gallery_container);
		layout_image_container = (ViewGroup)activity.findViewById(R.id.puzzle_image_container);
		original_colorMenu_toggleBtn = (Button) activity
				.findViewById(R.id.puzzle_panel_toggle);
		// Makes the gallery visible, then starts the hide animation, whose end hides the image
		// container.
		original_colorMenu_toggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_gallery_container.setVisibility(View.VISIBLE);
				animateHide(layout_gallery_container);
			}
		});
		gridBtn = new PanelButton(activity,
				R.id.puzzle_grid_scroll, R.id.puzzle_grid_list);
		aspectButton = new PanelButton(activity,
				R.id.puzzle_aspect_scroll,
				R.id.puzzle_aspect_list);
		sideButton = new PanelButton(activity,
				R.id.puzzle_side_scroll,
				R.id.puzzle_side_list);
		colorButton = new PanelButton(activity,
				R.id.puzzle_color_scroll,
				R.id.puzzle_color_list);
		innerButton = new PanelButton(activity,
				R.id.puzzle_inner_scroll,
				R.id.puzzle_inner_list);
		backgroundButton = new PanelButton(activity,
				R.id.puzzle_background_scroll,
				R.id.puzzle_background_list);
		// The background panel starts disabled.
		backgroundButton.setEnabled(false);
		
		panelSwitcher = new PanelSwitcher(activity);
		
		toolbarController = new PuzzleToolbarController(activity, this);
		
		loadResources();
	}
	
	/**
	 * pageSize must be computed before the CollageBuilder is created, because the builder receives
	 * it. Each path list starts with the builder's own names, and files found in a hidden folder
	 * on external storage are appended after them, so the built-in entries keep the lowest
	 * indexes. Each list is locked while it grows, the same way release locks it while clearing.
	 */
	private void loadResources(){
		String sdcardDir = Environment.getExternalStorageDirectory().getPath();
		pageSize = computePageSize(activity);
		imageCache = new CollageBuilder(activity, pageSize);
		gridInfos = imageCache.buildGridTiles(mode);
		aspectInfos = imageCache.createRatioIcons();
		
		sidePaths = imageCache.getSideImageNames();
		if (sidePaths != null) {
			synchronized (sidePaths) {
				String path = sdcardDir + "/MileRo/.side";
				ArrayList<String> sideList = imageCache.listImageFiles(path);
				sidePaths.addAll(sideList);
			}
		}
		
		innerPaths = imageCache.getInnerImageNames();
		if (innerPaths != null) {
			synchronized (innerPaths) {
				String path = sdcardDir + "/MileRo/.inner";
				ArrayList<String> innerList = imageCache.listImageFiles(path);
				innerPaths.addAll(innerList);
			}
		}
		
		colorValues = colors.clone();
		
		freedomPaths = imageCache.getFreedomImageNames();
		if (freedomPaths != null) {
			synchronized (freedomPaths) {
				String path = sdcardDir + "/MileRo/.freedom";
				ArrayList<String> freedomList = imageCache.listImageFiles(path);
				freedomPaths.addAll(freedomList);
			}
		}
		
		// backgroundBitmaps is deliberately not created here. It stays null until loadBitmapsAsync
		// or loadFreedomAsync fills it.
		gridBitmaps = new CopyOnWriteArrayList<Bitmap>();
		aspectBitmaps = new CopyOnWriteArrayList<Bitmap>();
		sideBitmaps = new CopyOnWriteArrayList<Bitmap>();
		innerBitmaps = new CopyOnWriteArrayList<Bitmap>();
		colorBitmaps = new CopyOnWriteArrayList<Bitmap>();
	}
	
	/**
	 * Highlights the background items that come after the freedom paths: the external thumbnails
	 * and the generated background. With 5 freedom paths and 8 background bitmaps, indexes 5 to 7
	 * are highlighted.
	 */
	private void updateFreedomRange() {
		final int firstIndex = freedomPaths.size();
		final int lastIndex = backgroundBitmaps.size() - 1;
		backgroundButton.highlightRange(firstIndex, lastIndex);
	}

	/**
	 * Wires the side, inner, color and background panels to the listener. setupPanel skips any
	 * panel whose bitmap list is null, so only whichever of inner or background has been loaded
	 * gets bound here.
	 */
	private void bindSidePanels() {
		setupPanel(sideButton, pageSize, sideBitmaps,
				new ThumbnailListener() {
					@Override
					public void onItemSelected(int position, View view) {
						if (listener != null) {
							listener.onSideSelected(position);
							selectItemIndex = position;
						}
					}
				});
		
		setupPanel(innerButton, pageSize, innerBitmaps,
				new ThumbnailListener() {
					@Override
					public void onItemSelected(int position, View view) {
						if (listener != null) {
							listener.onInnerSelected(position);
							selectInnerIndex = position;
						}
					}
				});
		
		setupPanel(colorButton, pageSize, colorBitmaps,
				new ThumbnailListener() {
					@Override
					public void onItemSelected(int position, View view) {
						if (listener != null) {
							listener.onColorSelected(position);
							selectGridIndex = position;
						}
					}
				});
		
		setupPanel(backgroundButton, pageSize, backgroundBitmaps,
				new ThumbnailListener() {
					@Override
					public void onItemSelected(int position, View view) {
						if (listener != null) {
							listener.onFreedomSelected(position);
							selectedBackgroundIndex = position;
						}
					}

					@Override
					public void onItemRemoved(int pos, View view) {
						// Removing an item shifts the indexes after it, so removeFreedomAt also
						// recomputes the highlighted range.
						removeFreedomAt(pos);
					}

					@Override
					public void onItemBound(int pos, View view) {
						// Only items past the freedom paths trigger a range update.
						if (pos >= freedomPaths.size()) {
							updateFreedomRange();
						}
					}
				});
		
		// Index of the last bitmap, which is the generated background whenever that bitmap has
		// been appended.
		if(backgroundBitmaps != null && backgroundButton != null)
			backgroundButton.setLastIndex(backgroundBitmaps.size() - 1);
	}
	
	/**
	 * Creates each seek bar at most once and adds it to its container. On later calls the existing
	 * bars are kept unchanged.
	 */
	private void setupSeekBars() {
		if (seekBar1 == null) {
			if (activity == null)
				return;

			LinearLayout linear = (LinearLayout) activity
					.findViewById(R.id.puzzle_seek_margin);
			seekBar1 = new NinePatchSeekBar(activity);
			seekBar1.setMax(100);
			seekBar1.setThumb(R.drawable.collage_seek_thumb);
			seekBar1.setProgressResource(R.drawable.collage_seek_progress);
			seekBar1.setProgress2Resource(R.drawable.collage_seek_track);
			if (linear != null)
				linear.addView(seekBar1);
			// The initial progress is set before the change listener is attached, so it produces
			// no callback.
			seekBar1.setProgress(0);
			seekBar1.setSecondaryProgress(0);
			seekBar1.adjustLayoutHeight();
			// Thumb offset of 10 dp, plus 5 extra pixels of padding above and below.
			seekBar1.setThumbOffset((int) (10 * ApplicationUtils.getDensity()));
			seekBar1.setPadding(seekBar1.getPaddingLeft(),
					seekBar1.getPaddingTop() + 5, seekBar1.getPaddingRight(),
					seekBar1.getPaddingBottom() + 5);

			seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// A change that follows progress set from code is skipped, and only later
					// changes are reported. With base 16, progress 32 reports 2.0 and progress 0
					// reports -2.0.
					if (listener != null && seekRefreshed) {
						listener.onSeekScaled((progress - seekScaleBase) / 8);
					}
					seekRefreshed = true;
				}

			});
		}

		if (seekBar2 == null) {
			if (activity == null)
				return;

			LinearLayout linear = (LinearLayout) activity
					.findViewById(R.id.puzzle_seek_round);
			seekBar2 = new NinePatchSeekBar(activity);
			seekBar2.setMax(100);
			seekBar2.setProgress(0);
			seekBar2.setThumb(R.drawable.collage_seek_thumb);
			seekBar2.setProgressResource(R.drawable.collage_seek_progress);
			seekBar2.setProgress2Resource(R.drawable.collage_seek_track);
			if (linear != null)
				linear.addView(seekBar2);
			seekBar2.adjustLayoutHeight();
			seekBar2.setThumbOffset((int) (10 * ApplicationUtils.getDensity()));
			seekBar2.setPadding(seekBar2.getPaddingLeft(),
					seekBar2.getPaddingTop() + 5, seekBar2.getPaddingRight(),
					seekBar2.getPaddingBottom() + 5);

			seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (listener != null && seekRefreshed) {
						// seekBar2 reports its raw progress, from 0 to 100.
						listener.onSeekChanged(progress);
					}
					seekRefreshed = true;
				}
			});

		}
	}

	/**
	 * Runs on the UI thread from onPostExecute, after the bitmap lists have been filled. It binds
	 * the grid and aspect panels first, then the remaining panels, then the seek bars.
	 */
	private void bindThumbPanels() {

		setupPanel(gridBtn, pageSize, gridBitmaps, new ThumbnailListener() {
			@Override
			public void onItemSelected(int position, View view) {
				if (listener != null) {
					listener.onThumbSelected(position);
				}
			}
		});
		
		setupPanel(aspectButton, pageSize, aspectBitmaps,
				new ThumbnailListener() {
					@Override
					public void onItemSelected(int position, View view) {
						if (listener != null) {
							listener.onPageChosen(position);
						}
					}
				});

		bindSidePanels();
		setupSeekBars();
		
	}
	
	private void removeFreedomAt(int position) {
		// Notify the listener, then drop the thumbnail from the panel and the bitmap list
		if (listener != null) {
			listener.onSideRemoved(position);
		}
		// position indexes backgroundBitmaps and the panel items alike, so both are removed at the
		// same index. freedomPaths is left unchanged, so the start of the highlighted range stays
		// put.
		backgroundButton.removeItem(position);
		backgroundBitmaps.remove(position);
		updateFreedomRange();
	}
	
	/**
	 * Callbacks for selections made in the puzzle panels and seek bars.
	 */
	public interface PuzzleListener {
		void onThumbSelected(int position);

		void onPageChosen(int position);
		
		void onSideRemoved(int position);
		void onSideSelected(int position);
		void onInnerSelected(int position);
		void onColorSelected(int position);
		void onFreedomSelected(int position);
		
		/**
		 * Receives (progress - seekScaleBase) / 8 from seekBar1.
		 */
		void onSeekScaled(float scale);
		void onSeekChanged(int position);
	}
	
	/**
	 * Empty implementation, so the anonymous subclasses below only need to override
	 * onAnimationEnd.
	 */
	public static class EmptyAnimationListener implements
			Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}
	}
	
	/**
	 * Moves the color panel's selection without touching the stored selection index.
	 */
	public void selectColor(int position) {
		if (colorButton != null)
			colorButton.selectIndex(position);
	}
	
	/**
	 * Shows the toolbar panel for the given tab, sliding between the old and
	 * the new panel.
	 * @param position 0 -> style, 1 -> filter, 2 -> frame
	 */
	public void switchTab(int position) {
		View newView = null;
		
		switch (position) {
		case 0:
			newView = toolbarController.getStylePanel();
			break;
		case 1:
			newView = toolbarController.getFilterPanel();
			break;
		case 2:
			newView = toolbarController.getFramePanel();
			break;
		default:
			break;
		}
		
		// Integer.MIN_VALUE means "no animation". On the first switch, or when either panel has no
		// tag, both panels change without animating.
		int oldAnimationResId = Integer.MIN_VALUE;
		int newAnimationResId = Integer.MIN_VALUE;
		if (oldView != null) {
			String newTag = (String) newView.getTag();
			String oldTag = (String) oldView.getTag();
			if (newTag != null && oldTag != null) {
				// Tags are compared as strings. A larger new tag uses the main pair of animations;
				// a smaller or equal tag uses the alt pair.
				if (newTag.compareTo(oldTag) > 0) {
					newAnimationResId = R.anim.hint_sub_in;
				} else {
					newAnimationResId = R.anim.hint_sub_in_alt;
				}

				if (newTag.compareTo(oldTag) > 0) {
					oldAnimationResId = R.anim.hint_main_in;
				} else {
					oldAnimationResId = R.anim.hint_main_in_alt;
				}
			}
		}
		oldView = newView;
		// The animation is set on the panel currently shown, just before it is removed.
		if (layout_gallery_container.getChildCount() > 0) {
			View cur = layout_gallery_container.getChildAt(0);
			if (cur != null && oldAnimationResId != Integer.MIN_VALUE) {
				cur.setAnimation(AnimationUtils.loadAnimation(activity, oldAnimationResId));
			}
		}
		if (newAnimationResId != Integer.MIN_VALUE) {
			newView.setAnimation(AnimationUtils.loadAnimation(activity, newAnimationResId));
		}
		// The container holds only one panel at a time.
		layout_gallery_container.removeAllViews();
		layout_gallery_container.addView(newView);
	}

	/**
	 * doInBackground fills the bitmap fields off the UI thread. onPostExecute then binds the
	 * panels on the UI thread, and it runs even when doInBackground returns early.
	 */
	public void loadBitmapsAsync() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Decoded but used by nothing else here except recycleBitmaps, which releases it.
				mBackgroundBitmap = BitmapFactory.decodeResource(
						activity.getResources(), 
						R.drawable.collage_background_tile);
				gridBitmaps = toThumbBitmaps(gridInfos);
				aspectBitmaps = toPageBitmaps(aspectInfos);
				
				if (imageCache != null) {
					sideBitmaps = imageCache.loadBitmaps(0, sidePaths);
				}
				
				colorBitmaps = createColorBitmaps(colors);
				// Panel switcher mode 1 loads the background list instead of the inner list. The
				// list not loaded is null, so the later loadInnerAsync or loadFreedomAsync loads it.
				if (imageCache != null && panelSwitcher != null
						&& panelSwitcher.getMode() != 1)
				{
					innerBitmaps = imageCache.loadBitmaps(1, innerPaths);
				}
				else {
					innerBitmaps = null;
					if (imageCache != null) {
						backgroundBitmaps = imageCache.loadBitmaps(3, freedomPaths);
						if (externalPaths != null) {
							for (String path : externalPaths) {
								// External thumbnails are three quarters of the page width and the
								// full page height. A 90 x 90 page gives 67 x 90.
								Bitmap bitmap = imageCache.createThumbnail(path, 
										pageSize.width * 3 / 4, pageSize.height);
								if (backgroundBitmaps == null) return null;
								backgroundBitmaps.add(bitmap);
							}
						}
					}
					
					// With no background list, this returns before appending the generated
					// background.
					if (backgroundBitmaps == null)
						return null;
					
					if (imageCache != null && pageSize != null) {
						// The generated background is appended last, so it always sits at the
						// final index of the list.
						Bitmap bitmap = imageCache.createBackground(
								pageSize.width - (int) MARGIN,
								pageSize.height - (int) MARGIN);
						backgroundBitmaps.add(bitmap);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				bindThumbPanels();
			}
		};
		task.execute();
	}
	
	/**
	 * Renders one bitmap per tile and returns an empty list when infos is null. toPageBitmaps does
	 * the same for ratio icons.
	 */
	private List<Bitmap> toThumbBitmaps(
			ArrayList<TileRenderer> infos) {
		List<Bitmap> thumbs = new ArrayList<Bitmap>();
		if (infos != null) {
			for (TileRenderer info : infos) {
				thumbs.add(info.render());
			}
		}
		return thumbs;
	}
	
	private List<Bitmap> toPageBitmaps(
			ArrayList<RatioIcon> infos) {

		List<Bitmap> thumbs = new ArrayList<Bitmap>();
		if (infos != null) {
			for (RatioIcon info : infos) {
				thumbs.add(info.render());
			}
		}
		return thumbs;
	}
	
	/**
	 * Forwards the flag to the toolbar's rotate selection.
	 */
	public void setToolbarEnabled(boolean enabled) {
		toolbarController.setRotateSelected(enabled);
	}
	
	/**
	 * Works from the shorter screen side. The number of columns is that side divided by 60 dp in
	 * pixels, with a minimum of 5. One column's width times 3/4 gives the square thumbnail size.
	 * On a 1080 x 1920 screen at density 3: 1080 / 180 = 6 columns, 1080 / 6 = 180, and 180 * 3 /
	 * 4 = 135, giving 135 x 135.
	 */
	private ImageSize computePageSize(Activity activity) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;

		if (screenWidth > screenHeight) {
			screenWidth = screenHeight;
		}
		
		int columnCount = screenWidth / (int) (ApplicationUtils.getDensity() * 60);
		if (columnCount < 5) columnCount = 5;
		
		int captureWidth = screenWidth / columnCount;
		int captureHeight = captureWidth * 3 / 4;
		return new BitmapHelper.ImageSize(captureHeight, captureHeight);
	}
	
	/**
	 * Also hands the listener to the panel switcher. The panel callbacks check for null, so picks
	 * made before this call are dropped and no index is recorded.
	 */
	public void setListener(PuzzleListener listener) {
		this.listener = listener;

		if(panelSwitcher!=null)
		this.panelSwitcher.setListener(listener);
	}

	/**
	 * @param externalPaths
	 *            the externalPaths to set
	 */
	public void setExternalPaths(ArrayList<String> externalPaths) {
		this.externalPaths = externalPaths;
	}

	/**
	 * Returns the selectable color values.
	 */
	public int[] getColorValues() {
		return colorValues;
	}
	
	/**
	 * An index outside the array falls back to the first color. With nine colors, index 9 or -1
	 * returns colorValues[0].
	 */
	public int getColor(int index) {
		if (index < 0 || index > colorValues.length - 1) {
			index = 0;
		}
		return colorValues[index];
	}
	
	/**
	 * Each swatch is a page-sized ARGB_4444 bitmap filled with one color, then given rounded
	 * corners of radius 4. When rounding returns a different bitmap, the square one is recycled.
	 * When it returns null or the same bitmap, the square one is kept.
	 */
	private List<Bitmap> createColorBitmaps(int[] values) {
		List<Bitmap> colorBitmaps = new ArrayList<Bitmap>();
		if (values != null) {
			ImageSize size = pageSize;
			int width = size.width;
			int height = size.height;
			for (int value : values) {
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(bitmap);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				canvas.drawColor(value);
				canvas.save();
				Bitmap rounded = BitmapHelper.roundCorners(bitmap, 4);
				if (rounded != null && rounded != bitmap) {
					bitmap.recycle();
					bitmap = rounded;
				}
				colorBitmaps.add(bitmap);
			}
		}
		return colorBitmaps;
	}
	
	/**
	 * Unlike the other select methods, this also stores the index.
	 */
	public void selectFreedom(int position) {
		selectedBackgroundIndex = position;
		if (backgroundButton != null)
			backgroundButton.selectIndex(position);
	}
	
	public void selectSide(int position) {
		if (sideButton != null)
			sideButton.selectIndex(position);
	}
	
	public void selectInner(int position) {
		if (innerButton != null)
			innerButton.selectIndex(position);
	}
	
	/**
	 * Does nothing if the panel, the bitmaps or the size is null. Size, bitmaps and padding are
	 * set before buildItems, and the listener is attached afterwards.
	 */
	private void setupPanel(PanelButton panel,
			ImageSize size, List<Bitmap> bitmaps,
			ThumbnailListener listener) {
		
		if (panel != null && bitmaps != null && size != null) {
			panel.setSize(size.width, size.height);
			panel.setBitmaps(bitmaps);
			panel.setItemPadding((int) MARGIN);
			panel.buildItems();
			panel.setListener(listener);
		}
	}

	/**
	 * Recycles every bitmap, then empties the list. The list object itself stays usable.
	 */
	private void recycleList(List<Bitmap> list) {
		if (list != null) {
			for (Bitmap bitmap : list) {
				BitmapHelper.recycleBitmap(bitmap);
			}
			list.clear();
		}
	}

	/**
	 * The end of the animation hides the image container, not the view that was animated.
	 * animateShow does the reverse.
	 */
	private void animateHide(final View view) {
		Animation anim = AnimationUtils.loadAnimation(activity,
				R.anim.hint_sub_in_alt);
		anim.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				layout_image_container.setVisibility(View.INVISIBLE);
			}
		});
		view.setAnimation(anim);
	}

	private void animateShow(View view) {
		Animation anim = AnimationUtils.loadAnimation(activity,
				R.anim.hint_main_in);
		anim.setAnimationListener(new EmptyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				layout_image_container.setVisibility(View.VISIBLE);
			}
		});
		view.setAnimation(anim);
	}
	
	/**
	 * The position also becomes the switcher mode. Mode 1 decides which tiles reloadThumbs builds
	 * and which list loadBitmapsAsync loads.
	 */
	public void onTabSelected(int position) {
		switchTab(position);
		showColorContainer();
		
		if (panelSwitcher != null) {
			panelSwitcher.setMode(position);
		}
	}

	public void showColorContainer() {
		layout_gallery_container.setVisibility(View.VISIBLE);
		layout_image_container.setVisibility(View.INVISIBLE);
	}

	/**
	 * The gallery is hidden at once. The animation set on it shows the image container when it
	 * ends.
	 */
	public void hideWithAnimation(int position) {
		layout_gallery_container.setVisibility(View.INVISIBLE);
		animateShow(layout_gallery_container);
		
		if (panelSwitcher != null) {
			panelSwitcher.selectPanel(position);
		}
	}
	
	/**
	 * Runs on the calling thread. It recycles the old grid bitmaps, rebuilds the tiles (puzzle
	 * tiles in switcher mode 1 or without a switcher, grid tiles otherwise) and rebinds the grid
	 * panel. Returns the number of tiles.
	 */
	public int reloadThumbs(int mode) {
		this.mode = mode;
		recycleList(gridBitmaps);
		if (imageCache != null) {
			if (panelSwitcher != null &&
					panelSwitcher.getMode() != 1) {
				gridInfos = imageCache.buildGridTiles(mode);
			}
			else {
				gridInfos = imageCache.buildPuzzleTiles(mode);
			}
		}
		
		gridBitmaps = toThumbBitmaps(gridInfos);
		setupPanel(gridBtn, pageSize, gridBitmaps, 
				new ThumbnailListener() {
					@Override
					public void onItemSelected(int position, View view) {
						if (listener != null) {
							listener.onThumbSelected(position);
						}
					}
		});
		
		return gridInfos.size();
	}

	/**
	 * Sets the seekBar1 offset to 8 * mode, so mode 2 gives 16, and moves both bars to 0 with the
	 * listener suppressed.
	 */
	public void setSeekProgress(int mode) {
		if (seekBar1 != null) {
			seekRefreshed = false;
			seekScaleBase = 8 * mode;
			seekBar1.setProgress(0);
		}
		if (seekBar2 != null) {
			seekRefreshed = false;
			seekBar2.setProgress(0);
		}
	}

	/**
	 * Inverse of seekBar1's scaling. With base 16, position 1 sets progress 24, which maps back to
	 * (24 - 16) / 8 = 1.
	 */
	public void setSeekValueScaled(int position) {
		seekRefreshed = false;
		if (seekBar1 != null) {
			int scale = 8 * position;
			int index = (int) seekScaleBase + scale;
			seekBar1.setProgress(index);
		}
	}

	public void setSeekValue(int position) {
		seekRefreshed = false;
		if (seekBar2 != null) {
			seekBar2.setProgress(position);
		}
	}

	public ArrayList<String> getFreedomPaths() {
		return freedomPaths;
	}

	public void selectThumb(int position) {
		if (gridBtn != null)
			gridBtn.selectIndex(position);
	}
	
	public void selectPage(int position) {
		if (aspectButton != null)
			aspectButton.selectIndex(position);
	}
	
	/**
	 * Recycles the background bitmap and all thumbnail bitmaps.
	 */
	public void recycleBitmaps() {
		if (mBackgroundBitmap != null) {
			synchronized (mBackgroundBitmap) {
				mBackgroundBitmap.recycle();
				mBackgroundBitmap = null;
			}
		}
		
		recycleList(gridBitmaps);
		gridBitmaps = null;
		
		recycleList(aspectBitmaps);
		aspectBitmaps = null;
		
		recycleList(sideBitmaps);
		sideBitmaps = null;
		
		recycleList(innerBitmaps);
		innerBitmaps = null;
		
		recycleList(colorBitmaps);
		colorBitmaps = null;
		
		recycleList(backgroundBitmaps);
		backgroundBitmaps = null;
	}

	public ArrayList<String> getSidePaths() {
		return sidePaths;
	}

	public ArrayList<String> getInnerPaths() {
		return innerPaths;
	}

	/**
	 * A position outside the list falls back to the first path. getInnerPath and getFreedomPath do
	 * the same.
	 */
	public String getSidePath(int position) {
		int which = position;
		if (which < 0 || which > sidePaths.size() - 1) {
			which = 0;
		}
		return sidePaths.get(which);
	}

	public String getInnerPath(int position) {
		int which = position;
		if (which < 0 || which > innerPaths.size() - 1) {
			which = 0;
		}
		return innerPaths.get(which);
	}

	/**
	 * The seek bars are detached before activity is set to null, because their containers are
	 * looked up through the activity. The path lists are locked the same way loadResources locks
	 * them while filling.
	 */
	public void release() {
		if (gridBtn != null) {
			gridBtn.release();
			gridBtn = null;
		}
		
		if (aspectButton != null) {
			aspectButton.release();
			aspectButton = null;
		}
		
		if (sideButton != null) {
			sideButton.release();
			sideButton = null;
		}
		
		if (innerButton != null) {
			innerButton.release();
			innerButton = null;
		}
		
		if (colorButton != null) {
			colorButton.release();
			colorButton = null;
		}
		
		if (backgroundButton != null) {
			backgroundButton.release();
			backgroundButton = null;
		}
		
		if (seekBar1 != null) {
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.puzzle_seek_margin);
			layout.removeView(seekBar1);
			seekBar1.recycleBitmaps();
			seekBar1 = null;
		}
		
		if (seekBar2 != null) {
			LinearLayout layout2 = (LinearLayout) activity.findViewById(R.id.puzzle_seek_round);
			layout2.removeView(seekBar2);
			seekBar2.recycleBitmaps();
			seekBar2 = null;
		}
		
		recycleBitmaps();
		
		seekRefreshed = false;
		oldView = null;
		layout_gallery_container.removeAllViews();
		layout_gallery_container = null;
		
		if (imageCache != null) {
			imageCache.release();
			imageCache = null;
		}
		
		if (panelSwitcher != null) {
			panelSwitcher.reset();
			panelSwitcher = null;
		}
		
		activity = null;
		
		layout_image_container.removeAllViews();
		layout_image_container = null;
		
		if (externalPaths != null) {
			externalPaths.clear();
			externalPaths = null;
		}
		gridInfos.clear();
		gridInfos = null;
		aspectInfos.clear();
		aspectInfos = null;
		synchronized (sidePaths) {
			sidePaths.clear();
			sidePaths = null;
		}
		synchronized (innerPaths) {
			innerPaths.clear();
			innerPaths = null;
		}
		colors = null;
		
		synchronized (freedomPaths) {
			freedomPaths.clear();
			freedomPaths = null;
		}
		
		if (toolbarController != null) {
			toolbarController.release();
			toolbarController = null;
		}
		
		pageSize = null;
		colorValues = null;
		original_colorMenu_toggleBtn = null;
	}

	/**
	 * Returns null when there are no icons. Otherwise the position is not clamped, unlike the path
	 * getters.
	 */
	public RatioIcon getPageInfo(int position) {
		if (aspectInfos == null || aspectInfos.isEmpty())
			return null;
		return aspectInfos.get(position);
	}

	/**
	 * Returns the freedom path at the given position, or the first one when
	 * the position is out of range.
	 */
	public String getFreedomPath(int position) {
		int which = position;
		if (which < 0 || which > freedomPaths.size() - 1) {
			which = 0;
		}
		return freedomPaths.get(which);
	}
	
	/**
	 * Starts only while innerBitmaps is null. The empty list set at once stops a second call from
	 * starting another task. The background list is recycled and set to null, so a later
	 * loadFreedomAsync reloads it.
	 */
	public void loadInnerAsync() {
		if (innerBitmaps == null) {
			innerBitmaps = new ArrayList<Bitmap>();
			innerButton.reset();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					recycleList(backgroundBitmaps);
					backgroundBitmaps = null;
					
					if (imageCache != null) {
						innerBitmaps = imageCache.loadBitmaps(1, innerPaths);
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					setupPanel(innerButton, pageSize, innerBitmaps,
							new ThumbnailListener() {
								@Override
								public void onItemSelected(int position, View view) {
									if (listener != null) {
										listener.onInnerSelected(position);
										selectInnerIndex = position;
									}
								}
					});
				}
			}.execute();
		}
	}
	
	/**
	 * Mirrors loadInnerAsync. The placeholder list blocks repeated calls, and the inner list is
	 * recycled and set to null in the background.
	 */
	public void loadFreedomAsync() {
		
		if (backgroundBitmaps == null) {
			backgroundBitmaps = new CopyOnWriteArrayList<Bitmap>();
			backgroundButton.reset();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					recycleList(innerBitmaps);
					innerBitmaps = null;
					backgroundBitmaps.clear();
					
					if (imageCache != null) {
						backgroundBitmaps = imageCache.loadBitmaps(3, freedomPaths);
						if (externalPaths != null) {
							for (String path : externalPaths) {
								Bitmap bitmap = imageCache.createThumbnail(path, 
										pageSize.width * 3 / 4, pageSize.height);
								backgroundBitmaps.add(bitmap);
							}
						}
					
						// The generated background is appended after the freedom and external
						// thumbnails, so setLastIndex below points at it.
						Bitmap bitmap = imageCache.createBackground(
								pageSize.width - (int) MARGIN,
								pageSize.height - (int) MARGIN);
						backgroundBitmaps.add(bitmap);

					}

					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					setupPanel(backgroundButton, pageSize, backgroundBitmaps,
							new ThumbnailListener() {
								@Override
								public void onItemSelected(int position, View view) {
									if (listener != null) {
										listener.onFreedomSelected(position);
										selectedBackgroundIndex = position;
									}
								}

								@Override
								public void onItemRemoved(int pos, View view) {
									removeFreedomAt(pos);
								}

								@Override
								public void onItemBound(int pos, View view) {
									if (pos >= freedomPaths.size()) {
										updateFreedomRange();
									}
								}
					});
					if(backgroundBitmaps != null){
						backgroundButton.setLastIndex(backgroundBitmaps.size() - 1);
					}
					
				}
			}.execute();
		}
	}
}
