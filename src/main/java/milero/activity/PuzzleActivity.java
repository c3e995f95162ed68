/*
 * Runs a photo collage editor that lays up to seven chosen images into one of three modes: a
 * template grid, a freeform arrangement over a background picture, or a vertical strip in a scroll
 * view. Users can swap, delete, replace, rotate and flip the cells, and the result is saved as an
 * image. Image paths from the intent feed the parallel path and bitmap lists, setupMode builds the
 * cell view for the mode, and MSG_REFRESH_LAYOUT drives resize, updateLayoutViews and
 * applyFrameSize. The background ImageLoadThread then fills the bitmaps and applyCellsToView shows
 * them. Panel picks are stored as pending indexes and committed by syncSelectionIndexes on the
 * next refresh. Saving runs through checkTaskId, a progress dialog and a SaveThread whose id in
 * saveThreadId lets the main thread cancel it; a done message then drives handleDialogResult.
 */
package milero.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.advertisement.AdManager2;
import animation.AnimationFrames;
import animation.LayoutFactory;
import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.handler.ActivityHandler;
import app.share.popup.SharePopup;
import app.share.popup.SharePopup2;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MediaStorage;
import app.util.Pair;
import app.util.PrefsUtil;

import camera.device.DeviceHelper;

import com.talmetec.AnalyticsUtil;
import com.ui.DetectView;
import com.ui.collage.CollageBuilder;
import com.ui.collage.CollageImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import milero.activity.puzzle.BitmapUtils;
import milero.activity.puzzle.CanvasInfo;
import milero.activity.puzzle.CellAnimator;
import milero.activity.puzzle.CellDragController;
import milero.activity.puzzle.CollageCellView;
import milero.activity.puzzle.CollageDrawer;
import milero.activity.puzzle.CompositionGuide;
import milero.activity.puzzle.CropImageView;
import milero.activity.puzzle.DrawOrderCollage;
import milero.activity.puzzle.FlipImageView;
import milero.activity.puzzle.JsonUtil2;
import milero.activity.puzzle.PanelCallback;
import milero.activity.puzzle.PuzzleLayout;
import milero.activity.puzzle.PuzzleManager;
import milero.activity.puzzle.PuzzleMarker;
import milero.activity.puzzle.PuzzleTemplateView;
import milero.activity.puzzle.ScrollPuzzleLayout;
import milero.activity.puzzle.RotatedCollageDrawer;
import milero.activity.puzzle.RoundCornerRenderer;
import milero.activity.puzzle.RoundedCollageDrawer;
import milero.activity.puzzle.SizeUtils;
import milero.activity.puzzle.CollageBuilder.RatioIcon;
import milero.gallery.NewGalleryActivity;

public class PuzzleActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback, PuzzleMarker {

	/**
	 * Template grid mode, drawn by a PuzzleTemplateView; the activity starts in this mode.
	 */
	private static final int FRAME_PUZZLE_MORE = 0;

	/**
	 * Freeform mode, drawn by a DrawOrderCollage over a background picture chosen from built-in
	 * paths or user-added images.
	 */
	private static final int FRAME_PUZZLE_LAYOUT = 1;

	/**
	 * Strip mode: cells stack vertically in a ScrollPuzzleLayout inside the scroll view, so the
	 * collage can be taller than the screen.
	 */
	private static final int FRAME_PUZLE_NORMAL = 2;

	/**
	 * Cap on how many photos are kept from the intent, and on how many cells updateCellLayout
	 * places.
	 */
	private static final int MAX_PHOTOS = 7;

	/**
	 * Message codes for progressHandler: SEEKTO0 applies the margin seek value and SEEKTO1 applies
	 * the corner-round seek value.
	 */
	private static final int MESSAGE_SEEKTO0 = 0;

	private static final int MESSAGE_SEEKTO1 = 1;

	/**
	 * mainHandler codes. The TASK_ values double as dialog ids for onCreateDialog and as the what
	 * of saveTaskHandler messages, and each has a matching DONE code sent when its save ends.
	 */
	private static final int MSG_REFRESH_LAYOUT = 1600;

	private static final int MSG_APPLY_FRAME_SIZE = 1601;

	private static final int TASK_OPEN_GALLERY = 1602;

	private static final int MSG_OPEN_GALLERY_DONE = 1603;

	private static final int TASK_SHARE = 1604;

	private static final int MSG_SHARE_DONE = 1605;

	private static final int MSG_IMAGES_LOADED = 1606;

	private static final int MSG_RESET_FRAMES = 1607;

	private static final int DIALOG_EXIT = 1608;

	private static final int TASK_SAVE_AND_EXIT = 1609;

	private static final int MSG_SAVE_AND_EXIT_DONE = 1610;

	private static final int MSG_SAVE_FINISHED = 1611;

	/**
	 * Handled by giving the share popup the saved image path and triggering its action.
	 */
	private static final int MSG_SHARE_POPUP_READY = 9999;

	/**
	 * Working order of the photos. Swaps, deletes and replacements edit it, and the thumbnails and
	 * bitmaps lists are kept index-aligned with it.
	 */
	private ArrayList<String> imagePaths;

	/**
	 * Order that recycleDeletedBitmaps copies back into imagePaths. Deletes and replacements
	 * update it, but swaps do not.
	 */
	private ArrayList<String> originalPaths;

	/**
	 * Small bitmaps shown in the cells while the full-size bitmaps load; a null or recycled slot
	 * is reloaded by reloadBitmaps.
	 */
	private ArrayList<Bitmap> thumbnails;

	private SharePopup shareHelper;

	/**
	 * Full-size cell bitmaps, one slot per path. A null or recycled slot marks an image that
	 * ImageLoadThread still has to decode.
	 */
	private ArrayList<Bitmap> bitmaps;

	private AdManager2 adManager;

	private FrameLayout frameContainer;

	private CollageImageView collageView;

	private ImageView collageBackground;

	private DetectView detectView;

	private ScrollView scrollView;

	private FrameLayout scrollContainer;

	private CollageImageView scrollCollageView;

	private ImageView scrollBackground;

	private ImageView snapshotView;

	/**
	 * Latest margin from the seek bar. It is kept here and applied only when the delayed
	 * progressHandler message runs.
	 */
	private float cellMargin;

	/**
	 * Latest corner-round value from the seek bar, applied by progressHandler after its 100 ms
	 * delay.
	 */
	private int cellProgress;

	/**
	 * Index of the chosen cell arrangement for the current photo count. It starts at -1 and is
	 * clamped by clampSelectedIndex when the count shrinks.
	 */
	private int selectedIndex;

	/**
	 * Output canvas geometry in saved-image pixels: width, height and the bounds rectangle the
	 * cells fill. frameWidth and frameHeight are its on-screen scale.
	 */
	private AnimationFrames.Frame canvasLayout;

	/**
	 * Path of the last image written by SaveThread. Share, gallery and the pending-change check
	 * all test that this file still exists.
	 */
	private String savedPath;

	private CellDragController touchHelper;

	private Handler mainHandler;

	private int draggingCellIndex;

	private Canvas drawCanvas;

	private Paint drawPaint;

	/**
	 * Tells applyFrameSize whether to rebuild and reload the cells through refreshAfterChange
	 * (true) or only re-enable the save button (false).
	 */
	private boolean needsRefresh;

	private int layoutMode;

	/**
	 * True while the collage has edits not yet saved. SaveThread sets it false after a good save,
	 * and handleDialogResult and openGallery act on the saved file only when it is false.
	 */
	private boolean canSave;

	/**
	 * Mode the canvas was last built for. buildCanvasLayout updates it, so setupMode still sees
	 * the previous mode before the rebuild.
	 */
	private int lastLayoutMode;

	/**
	 * Stops ImageLoadThread between images. It is set before the first resume and on release in
	 * onPause.
	 */
	private boolean isPaused;

	private boolean cellsChanged;

	private FrameLayout cellContainer;

	private Dialog progressDialog;

	private CollageDrawer rendererTask;

	/**
	 * A task id queued while a SaveThread is already running; that thread reposts it when it ends.
	 */
	private boolean pendingDialogTask;

	private CellAnimator puzzleAnimator;

	private int pendingDialogId;

	/**
	 * On-screen size of the collage, derived from the canvas aspect by fitFrameSize and stored in
	 * prefs packed as width << 16 | height.
	 */
	private int frameWidth;

	private int frameHeight;

	private Button saveButton;

	private View loadingView;

	/**
	 * Elapsed milliseconds counted by animHandler in 50 ms steps; reset to 0 when a redraw run
	 * ends.
	 */
	private long animStartTime;

	private View progressView;

	private View toolbarView;

	/**
	 * True when the last save still matches the collage. SaveThread sets it from the save result,
	 * and nearly every edit clears it, so isSavingPending can skip a second save.
	 */
	private boolean hasPendingChange;

	/**
	 * Canvas bounds before applyCropOffset shifts them, kept so the crop can be reapplied for
	 * another side frame.
	 */
	private Rect layoutRect;

	/**
	 * Bounds the cells were last laid out in. updateCellLayout scales and offsets the cells from
	 * it to the new bounds, then replaces it.
	 */
	private Rect lastCropRect;

	private PuzzleLayout puzzleView;

	private BitmapHelper.ImageSize frameSize;

	private PuzzleManager templateManager;

	/**
	 * Aligned frame size from before a template page change. applyFrameSize2 grows the new size
	 * when the two match.
	 */
	private BitmapHelper.ImageSize previousFrameSize;

	/**
	 * JSON form of extraPaths, stored under the "extendsPath" preference so user-added backgrounds
	 * survive restarts.
	 */
	private String extendsPath;

	private int savedPathIndex;

	/**
	 * Fill bitmap behind the cells. In grid and strip modes it is an inner texture or a solid
	 * color; in freeform mode it is the background picture made by createFrameBitmap.
	 */
	private Bitmap frameBitmap;

	private SharePopup2 templatePicker;

	/**
	 * Side frame bitmap drawn over the fill in grid and strip modes. In freeform mode it is
	 * released and not used.
	 */
	private Bitmap frameOverlayBitmap;

	private ViewGroup rootLayout;

	/**
	 * Set by panel picks so loadFrameBitmaps reloads the frame bitmaps on the next pass; cleared
	 * there.
	 */
	private boolean frameDirty;

	private View middleView;

	private boolean forceRecompute;

	private PaintFlagsDrawFilter drawFilter;

	private View bannerView;

	private final CollageBuilder collageRenderer = CollageBuilder.getInstance();

	// layout index kept while the free layout mode is shown
	private int savedLayoutIndex = -1;

	private boolean firstLoad = true;

	private boolean forceSave = false;

	private boolean imageThreadRunning = false;

	/**
	 * Persisted as "shortFlag"; when set, applyCropOffset moves the cell bounds 4 units less
	 * outward.
	 */
	private boolean shortFrameFlag = false;

	/**
	 * Cell rectangles captured just before a rebuild; the animator moves the cells from them into
	 * the new layout.
	 */
	private final ArrayList<Rect> cellRects = new ArrayList<Rect>();

	private String extendsPathUnused;

	/**
	 * User-added background images. In the freeform panel their indexes follow the built-in
	 * freedom paths, so combined index minus the freedom count gives a position here.
	 */
	private final ArrayList<String> extraPaths = new ArrayList<String>();

	/**
	 * Tells onActivityResult that a code-255 result is a new background image rather than a cell
	 * replacement; applyCellsToView clears it.
	 */
	private boolean pickingExtraImage = false;

	private int sharePopupDelay = 20000;

	private String imageFolder = "";

	/**
	 * While false, the next onPause releases bitmaps and the next onResume reloads everything. It
	 * is set false before leaving for a picker or the gallery; the first resume sets it true.
	 */
	private boolean activityResumed = false;

	/**
	 * Each selectedX is the value in use and each pendingX the value last picked in a panel; -1
	 * means nothing is pending. syncSelectionIndexes copies pending into selected.
	 */
	private int selectedTemplate = 0;

	private int selectedBorder = 0;

	private int pendingBorder = -1;

	private int selectedStyle = 0;

	private int pendingStyle = -1;

	private int selectedFrame = 0;

	private int pendingFrame = -1;

	/**
	 * Starts at -2 so the first randomizeLayout pick of 0 to 3 is never rejected as a repeat.
	 */
	private int selectedExtra = -2;

	private int pendingExtra = -1;

	/**
	 * Debounces the two seek bars. Only one message of each kind is queued at a time, and it
	 * applies the latest stored value. Both are ignored in freeform mode.
	 */
	private final Handler progressHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			hasPendingChange = false;
			if (layoutMode != FRAME_PUZZLE_LAYOUT) {
				int what = msg.what;
				if (what == MESSAGE_SEEKTO0) {
					// Margin changes are applied at a 1:1 ratio, so the value is used as is.
					puzzleView.setRatio(1.0F, 1.0F);
					puzzleView.setMargin((int) cellMargin);
				} else if (what == MESSAGE_SEEKTO1) {
					// The round value is scaled from canvas pixels to screen pixels; with
					// frameWidth 720 and a canvas width 1440 the factor is 0.5.
					puzzleView.applyRound(cellProgress,
							frameWidth * 1.0F / canvasLayout.width);
				}
			}
			return true;
		}
	});

	/**
	 * Receives picks from the PuzzleManager panels. A background or frame pick records a pending
	 * index, marks the frame dirty, hands the animator a bitmap drawn from the current look, and
	 * posts MSG_REFRESH_LAYOUT, which commits the pick.
	 */
	private final PuzzleManager.PuzzleListener managerListener = new PuzzleManager.PuzzleListener() {

		@Override
		public void onFreedomSelected(int index) {
			// Picking the built-in background that is already selected does nothing; added images
			// are always re-applied.
			if (index < templateManager.getFreedomPaths().size() && index == selectedExtra) {
				return;
			}
			frameDirty = true;
			hasPendingChange = false;
			int extra = extraPaths != null ? extraPaths.size() : 0;
			// indexes past the frames and the extra images open the picture chooser
			if (index >= templateManager.getFreedomPaths().size()
					&& (extraPaths == null || index >= templateManager.getFreedomPaths().size() + extra)) {
				openPictureChooser();
			} else {
				pendingExtra = index;
				// The preview is drawn before the refresh commits pendingExtra, so it shows the
				// background still in use.
				Bitmap bitmap = createPreviewBitmap();
				needsRefresh = false;
				mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
				mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
				puzzleAnimator.showBackgroundBitmap(bitmap);
			}
			updateSaveLabel();
		}

		@Override
		public void onSideSelected(int index) {
			// currentSource records which panel set the look: 0 inner texture, 1 solid color, 2
			// side frame. setupMode uses 3 while freeform mode is active. previousSource keeps the
			// prior value.
			previousSource = currentSource;
			currentSource = 2;
			if (index == selectedFrame) {
				return;
			}
			// Keeps the bounds before the new frame's crop offset, so updateCellLayout can scale
			// the cells from them.
			lastCropRect = new Rect(canvasLayout.bounds);
			frameDirty = true;
			hasPendingChange = false;
			Bitmap bitmap = createPreviewBitmap();
			pendingFrame = index;
			needsRefresh = false;
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
			puzzleAnimator.showBackgroundBitmap(bitmap);
			updateSaveLabel();
		}

		// sidePosition is in the combined index; for example, with 10 built-in paths position 12
		// removes extraPaths[2]. If an added image was selected, the selection moves back by one
		// and is re-applied.
		@Override
		public void onSideRemoved(int sidePosition) {
			int freedomSize = templateManager.getFreedomPaths().size();
			int offset = sidePosition - freedomSize;
			if (offset >= 0 && offset < extraPaths.size()) {
				extraPaths.remove(offset);
				extendsPath = JsonUtil2.toJsonString(extraPaths);
				PrefsUtil.putString("extendsPath", extendsPath);
			}
			if (selectedExtra >= freedomSize) {
				pendingExtra = selectedExtra - 1;
				templateManager.selectFreedom(pendingExtra);
				Bitmap bitmap = createPreviewBitmap();
				needsRefresh = false;
				mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
				mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
				puzzleAnimator.showBackgroundBitmap(bitmap);
				updateSaveLabel();
			}
		}

		// Picks another cell arrangement. The current cells are snapshotted and hidden, and
		// MSG_APPLY_FRAME_SIZE rebuilds them with needsRefresh set. isAnimating keeps the tabs
		// locked until the animator reports it has started.
		@Override
		public void onThumbSelected(int index) {
			hasPendingChange = false;
			puzzleView.needsLayout = false;
			isAnimating = true;
			cellsChanged = true;
			updateCellsState();
			showOneCell();
			setCellsVisibility(View.INVISIBLE);
			needsRefresh = true;
			mainHandler.removeMessages(MSG_APPLY_FRAME_SIZE);
			mainHandler.sendEmptyMessage(MSG_APPLY_FRAME_SIZE);
			// This runs before the posted message is handled on the same thread, so the rebuild
			// sees the new index.
			selectedIndex = index;
			updateSaveLabel();
		}

		@Override
		public void onColorSelected(int color) {
			previousSource = currentSource;
			currentSource = 1;
			pendingSource = 1;
			// Comparing sources too means a color index equal to the current one still applies
			// when the last pick was a texture or frame.
			if (color == selectedStyle && currentSource == previousSource) {
				return;
			}
			frameDirty = true;
			hasPendingChange = false;
			Bitmap bitmap = createPreviewBitmap();
			pendingStyle = color;
			needsRefresh = false;
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
			puzzleAnimator.showBackgroundBitmap(bitmap);
			updateSaveLabel();
		}

		@Override
		public void onSeekChanged(int value) {
			cellProgress = value;
			// Only the first change in each 100 ms window posts a message; later values only
			// update cellProgress and are picked up when the message runs.
			if (!progressHandler.hasMessages(MESSAGE_SEEKTO1)) {
				progressHandler.sendEmptyMessageDelayed(MESSAGE_SEEKTO1, 100L);
				updateSaveLabel();
			}
		}

		// Template pages only exist in grid mode. The page's width and height give the new aspect
		// ratio, and the cell container is animated from the old screen size; for example, going
		// from 720 to 600 wide gives scaleW 1.2.
		@Override
		public void onPageChosen(int page) {
			hasPendingChange = false;
			if (layoutMode == FRAME_PUZZLE_MORE) {
				previousFrameSize = new BitmapHelper.ImageSize(frameSize.width,
						frameSize.height);
				int lastWidth = frameWidth;
				int lastHeight = frameHeight;
				selectedTemplate = page;
				RatioIcon templateObj = templateManager.getPageInfo(page);
				resize(templateObj.getWidth(), templateObj.getHeight(), false);
				cellsChanged = true;
				updateCellsState();
				float scaleW = lastWidth * 1.0F / frameWidth;
				float scaleH = lastHeight * 1.0F / frameHeight;
				puzzleAnimator.animateScale(cellContainer, scaleW, scaleH);
				updateSaveLabel();
			}
		}

		@Override
		public void onInnerSelected(int index) {
			previousSource = currentSource;
			currentSource = 0;
			pendingSource = 0;
			// As in onColorSelected, the same index still applies after a switch from another
			// source.
			if (index == selectedBorder && currentSource == previousSource) {
				return;
			}
			frameDirty = true;
			hasPendingChange = false;
			Bitmap bitmap = createPreviewBitmap();
			pendingBorder = index;
			needsRefresh = false;
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
			puzzleAnimator.showBackgroundBitmap(bitmap);
			updateSaveLabel();
		}

		@Override
		public void onSeekScaled(float value) {
			cellMargin = value;
			if (!progressHandler.hasMessages(MESSAGE_SEEKTO0)) {
				progressHandler.sendEmptyMessageDelayed(MESSAGE_SEEKTO0, 100L);
				updateSaveLabel();
			}
		}
	};

	private int replacingCellIndex = -1;

	private final ArrayList<Integer> swappedCells = new ArrayList<Integer>();

	/**
	 * Callbacks from the cell view: swap after a drop, per-cell menu actions, drag start and menu
	 * toggles.
	 */
	private final PanelCallback puzzleListener = new PanelCallback() {

		@Override
		public void onValueChanged(int cellIndex, int swapIndex) {
			swapCells(cellIndex, swapIndex);
			updateSaveLabel();
			// The toolbar is shown again only when the base class's 600 ms click-interval check
			// passes.
			if (isClickIntervalPassed(600L)) {
				hideEditMenus();
				toolbarView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onUnsupported(int action, int cellIndex) {
			onCellAction(action, cellIndex);
			updateSaveLabel();
		}

		@Override
		public void onChanged(int cellIndex, int expandMode) {
			if (isClickIntervalPassed(600L)) {
				updateSaveLabel();
				hideEditMenus();
				toolbarView.setVisibility(View.VISIBLE);
			}
		}

		// A drag moving over a cell either closes an existing drag overlay or starts one for that
		// cell. The start point is kept at least 20 dp inside the cell; at density 2 that is 40
		// px, so x 290 in a 300 px cell becomes 260.
		@Override
		public void onTouchMove(int cellIndex, View cellView, float x, float y) {
			hideEditMenus();
			if (touchHelper != null) {
				if (touchHelper.hasOverlay()) {
					setTouchHelperEnabled(true);
				} else {
					draggingCellIndex = cellIndex;
					(layoutMode == FRAME_PUZLE_NORMAL ? scrollContainer : cellContainer).getWidth();
					int scrollHeight = (layoutMode == FRAME_PUZLE_NORMAL ? scrollContainer : cellContainer)
							.getHeight();
					int inset = (int) (ApplicationUtils.getDensity() * 20.0F);
					int cellWidth = frameContainer.getWidth() - inset;
					int cellHeight = (frameHeight < frameContainer.getHeight()
							? frameContainer.getHeight() : scrollHeight) - inset;
					// Offsets place the touch point in container space, assuming puzzleView is
					// centred in the inset area.
					int offsetX = (cellWidth - puzzleView.getWidth()) / 2;
					int offsetY = (cellHeight - puzzleView.getHeight()) / 2;
					if (x > cellView.getWidth() - inset) {
						x = cellView.getWidth() - inset;
					} else if (x < inset) {
						x = inset;
					}
					if (y > cellView.getHeight() - inset) {
						y = cellView.getHeight() - inset;
					} else if (y < inset) {
						y = inset;
					}
					float dragX = x + offsetX;
					float dragY = y + offsetY;
					// In strip mode the scroll position is passed so the overlay lines up with the
					// scrolled content.
					int topVisible = layoutMode == FRAME_PUZLE_NORMAL ? scrollView.getScrollY() : 0;
					touchHelper.startDrag(cellView, dragX, dragY, topVisible);
				}
			}
		}

		@Override
		public void onToggle(boolean hasExtras) {
			if (isClickIntervalPassed(600L)) {
				if (hasExtras) {
					hideEditMenus();
				}
				// In freeform mode the toolbar appears only when the cell has extras; other modes
				// show it on every toggle.
				if (layoutMode == FRAME_PUZZLE_LAYOUT) {
					if (hasExtras) {
						toolbarView.setVisibility(View.VISIBLE);
					}
				} else {
					toolbarView.setVisibility(View.VISIBLE);
				}
				updateSaveLabel();
			}
		}
	};

	/**
	 * Lets the CollageDrawer decode each cell's image with the same mode-dependent rules used for
	 * on-screen loading.
	 */
	private final CollageDrawer.DrawCallback layoutListenerImpl = new CollageDrawer.DrawCallback() {

		@Override
		public Bitmap loadBitmap(String path, BitmapHelper.ImageSize size, int maxSize, int strategy) {
			return BitmapUtils.decodeForMode(layoutMode, path, size, maxSize, strategy);
		}

		@Override
		public void onDrawStart() {
		}

		@Override
		public void onCellDrawn() {
		}

		@Override
		public void onDrawEnd() {
		}
	};

	private Bitmap previewBitmap = null;

	private boolean switchingMode = false;

	private boolean isAnimating = false;

	private boolean resultHandled = false;

	// msg.what holds the duration in milliseconds to keep redrawing
	private final Handler animHandler = new Handler(new Handler.Callback() {
		// Invalidates puzzleView every 50 ms until animStartTime reaches msg.what; a what of 700
		// gives 14 redraws.
		@Override
		public boolean handleMessage(Message msg) {
			if (puzzleView != null) {
				puzzleView.invalidate();
			}
			animStartTime = animStartTime + 50L;
			if (animStartTime < msg.what) {
				animHandler.sendEmptyMessageDelayed(msg.what, 50L);
			} else {
				animStartTime = 0L;
			}
			return true;
		}
	});

	/**
	 * Starts the cell rebuild animation from the message loop rather than inside
	 * refreshAfterChange.
	 */
	private final Handler dismissHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			showSaveProgress();
			return true;
		}
	});

	private boolean firstFocus = true;

	private long lastClickTime = 0L;

	private boolean editModeOn = false;

	private boolean needsLayoutReset = false;

	private int currentSource = 0;

	private int previousSource = 0;

	private int pendingSource = 0;

	/**
	 * Posted by applyCellsToView when cells are shown. It unlocks the tabs unless a mode switch or
	 * animation still runs, re-checks the tab for the mode and ends the first-load state.
	 */
	private final Handler modeSwitchedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!switchingMode && !isAnimating) {
				setButtonsEnabled(true);
			}
			checkStyleButton(layoutMode);
			if (firstLoad && !switchingMode || forceSave || lastLayoutMode == FRAME_PUZLE_NORMAL) {
				forceSave = false;
			}
			firstLoad = false;
			return true;
		}
	});

	// id of the running save thread, 0 when none runs
	private long saveThreadId = 0L;

	/**
	 * Starts a SaveThread whose task id is the message's what. It does nothing and returns false
	 * when the base class reports too little storage.
	 */
	private final Handler.Callback saveTaskCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!hasEnoughStorage()) {
				return false;
			}
			new SaveThread(msg.what).start();
			return true;
		}
	};

	private final Handler saveTaskHandler = new ActivityHandler(saveTaskCallback);

	/**
	 * Top bar clicks. Save runs the save-then-open-gallery task when there are unsaved edits,
	 * otherwise opens the gallery at once. The toolbar button posts a refresh with arg1 1, which
	 * resizes without keeping the cells' edit state.
	 */
	public void baseClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			confirmExit();
			break;
		case R.id.puzzle_save:
			hideEditMenus();
			if (canSave) {
				mainHandler.removeMessages(TASK_OPEN_GALLERY);
				mainHandler.sendEmptyMessage(TASK_OPEN_GALLERY);
			} else {
				openGallery();
			}
			logEventMap("PuzzleSave", null);
			break;
		case R.id.puzzle_toolbar:
			AnalyticsUtil.logAnalyticsGroupEvent("Collage", "save");
			hideEditMenus();
			hasPendingChange = false;
			needsRefresh = true;
			forceSave = true;
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			Message refreshMsg = new Message();
			refreshMsg.what = MSG_REFRESH_LAYOUT;
			refreshMsg.arg1 = 1;
			mainHandler.sendMessage(refreshMsg);
			toolbarView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	public void bottomClick(View v) {
		// Taps within 200 ms of the last are ignored, and the tab check is reset to the last mode
		// because the radio button has already changed. onClick sends every click here, so any
		// click restarts this timer.
		if (System.currentTimeMillis() - lastClickTime < 200L) {
			checkStyleButton(lastLayoutMode);
			return;
		}
		lastClickTime = System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.puzzle_tab_join:
			logEventMap("PuzzleJoin", null);
			hideEditMenus();
			if (layoutMode == FRAME_PUZLE_NORMAL) {
				break;
			}
			// Each tab follows the same order: flag the switch, point the panel manager at the
			// tab, build the mode's view, then load and show the cells.
			switchingMode = true;
			templateManager.onTabSelected(2);
			setupMode(FRAME_PUZLE_NORMAL);
			refreshAfterChange();
			updateSaveLabel();
			break;
		case R.id.puzzle_tab_freedom:
			hideEditMenus();
			if (layoutMode == FRAME_PUZZLE_LAYOUT) {
				break;
			}
			switchingMode = true;
			templateManager.onTabSelected(1);
			setupMode(FRAME_PUZZLE_LAYOUT);
			refreshAfterChange();
			updateSaveLabel();
			break;
		case R.id.puzzle_tab_template:
			logEventMap("PuzzleTemplate", null);
			hideEditMenus();
			if (layoutMode == FRAME_PUZZLE_MORE) {
				break;
			}
			switchingMode = true;
			templateManager.onTabSelected(0);
			setupMode(FRAME_PUZZLE_MORE);
			refreshAfterChange();
			updateSaveLabel();
			break;
		default:
			break;
		}
	}

	public void editClick(View v) {
		if (v.getId() == R.id.collage_view) {
			hideEditMenus();
		}
	}

	/**
	 * Main-thread dispatcher for mainHandler. It drives layout refreshes, save tasks and their
	 * results, and the end of image loading.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHARE_POPUP_READY:
			shareHelper.setImagePath(savedPath);
			shareHelper.performAction();
			break;
		case MSG_REFRESH_LAYOUT: {
			RatioIcon layoutInfo = templateManager.getPageInfo(selectedTemplate);
			// arg1 1 comes only from the toolbar button; it rebuilds the layout and clears the
			// cells' kept state instead of keeping it.
			boolean keepCells = msg.arg1 != 1;
			resize(layoutInfo.getWidth(), layoutInfo.getHeight(), keepCells);
			if (!keepCells) {
				toolbarView.setVisibility(View.GONE);
				puzzleView.setKeepCellsState(false);
				break;
			}
			cellsChanged = true;
			updateCellsState();
			break;
		}
		case MSG_APPLY_FRAME_SIZE:
			// A frame-size pass is skipped while a save dialog is up, so the layout does not
			// change under a running save.
			if (progressDialog != null && progressDialog.isShowing()) {
				break;
			}
			applyFrameSize();
			break;
		case TASK_OPEN_GALLERY:
			checkTaskId(TASK_OPEN_GALLERY);
			break;
		case MSG_OPEN_GALLERY_DONE:
			handleDialogResult(msg, TASK_OPEN_GALLERY);
			break;
		case TASK_SHARE:
			checkTaskId(TASK_SHARE);
			break;
		case MSG_SHARE_DONE:
			handleDialogResult(msg, TASK_SHARE);
			break;
		// ImageLoadThread finished without interruption; full bitmaps replace the thumbnails and
		// the tabs are unlocked.
		case MSG_IMAGES_LOADED:
			imageThreadRunning = false;
			applyCellsToView();
			setButtonsEnabled(true);
			break;
		case MSG_RESET_FRAMES:
			collageView.setFrame(null, null);
			scrollCollageView.setFrame(null, null);
			if (layoutMode != FRAME_PUZLE_NORMAL) {
				setCollageFrames(collageView);
				break;
			}
			setCollageFrames(scrollCollageView);
			break;
		case TASK_SAVE_AND_EXIT:
			checkTaskId(TASK_SAVE_AND_EXIT);
			break;
		case MSG_SAVE_AND_EXIT_DONE:
			handleDialogResult(msg, TASK_SAVE_AND_EXIT);
			break;
		// Posted after every SaveThread run: cells are refreshed, the path is shown in a toast,
		// and the layout is rebuilt.
		case MSG_SAVE_FINISHED:
			puzzleView.refreshCells();
			Toast.makeText(this, getResources().getString(R.string.edit_save_ok) + savedPath, Toast.LENGTH_LONG).show();
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
			break;
		default:
			break;
		}
		return true;
	}

	public void middleToolClick(View v) {
		v.getId();
	}

	/**
	 * Request 255 comes from the picture chooser, addImages and cell replacement.
	 * RESULT_FIRST_USER brings one image, for a cell or as a new background depending on
	 * pickingExtraImage. Result code 2 brings a new image list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			String folder = data.getStringExtra("image_folder");
			if (folder != null) {
				imageFolder = folder;
			}
			if (requestCode == 255) {
				if (resultCode == RESULT_FIRST_USER) {
					if (!pickingExtraImage) {
						// a cell image was replaced
						String newImage = data.getStringExtra("newImage");
						// Paths and thumbnail are replaced at the cell chosen in onCellAction;
						// applyCellsToView later clears replacingCellIndex.
						imagePaths.set(replacingCellIndex, newImage);
						originalPaths.set(replacingCellIndex, newImage);
						Bitmap bitmap = BitmapUtils.loadBitmap(getApplicationContext(), newImage);
						thumbnails.set(replacingCellIndex, bitmap);
					} else {
						String newImage = data.getStringExtra("newImage");
						if (newImage != null && new File(newImage).exists()) {
							// An image that was already added is selected, not added again: with
							// 10 built-in paths and a match at position 1, pendingExtra becomes
							// 11. The early return skips saving the list.
							if (extraPaths.contains(newImage)) {
								int index = 0;
								for (int i = 0; i < extraPaths.size(); i++) {
									if (newImage.equals(extraPaths.get(i))) {
										index = i;
										break;
									}
								}
								pendingExtra = templateManager.getFreedomPaths().size() + index;
								return;
							}
							extraPaths.add(newImage);
							extendsPath = JsonUtil2.toJsonString(extraPaths);
							// The new image is last in the combined index: 10 built-in paths and 3
							// added images give 12.
							pendingExtra = templateManager.getFreedomPaths().size() + extraPaths.size() - 1;
							templateManager.setExternalPaths(extraPaths);
							PrefsUtil.putString("extendsPath", extendsPath);
						}
					}
				} else if (resultCode == 2) {
					// images were added
					firstLoad = true;
					pendingFrame = -1;
					// Rebuilding the lists also rebuilds the view for the current mode through
					// setupMode.
					loadImagePaths(data);
					initBitmapLists();
				}
			} else if (requestCode == 256 && data != null) {
				pendingExtra = templateManager.getFreedomPaths().size();
				String newImage = getRealPath(data.getData());
				if (newImage != null && new File(newImage).exists()) {
					extraPaths.add(newImage);
					extendsPath = JsonUtil2.toJsonString(extraPaths);
					templateManager.setExternalPaths(extraPaths);
					PrefsUtil.putString("extendsPath", extendsPath);
				}
			}
		}
	}

	/**
	 * Each click goes to all four handlers; each one ignores ids it does not handle.
	 */
	@Override
	public void onClick(View v) {
		baseClick(v);
		middleToolClick(v);
		bottomClick(v);
		editClick(v);
	}

	/**
	 * The order matters: imagePaths must be loaded before createTemplatePager and the random picks
	 * read its size, and mainHandler must exist before initBitmapLists builds the first view.
	 * Frame bitmaps are loaded early for the first canvas.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle);
		rootLayout = (ViewGroup) findViewById(R.id.dlg_button_bar);
		adManager = new AdManager2(this, new AdManager2.AdCallback() {
			@Override
			public void onReady() {
				bannerView = adManager.createBannerView(new AdManager2.CloseListener() {
					@Override
					public void close() {
						if (bannerView != null) {
							bannerView.setVisibility(View.GONE);
						}
					}
				});
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.top_bar);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (bannerView != null) {
					rootLayout.addView(bannerView, lp);
				}
			}
		});
		AnalyticsUtil.logAnalyticsGroupEvent("CollageAct", null);
		templatePicker = new SharePopup2(rootLayout, this);
		templatePicker.setAnimationStyle(R.style.PopupBottomAnimation);
		templatePicker.setListener(new SharePopup2.ShareListener() {
			@Override
			public void onOptionSelected(int index) {
				savedPathIndex = index;
				if (canSave) {
					mainHandler.removeMessages(TASK_SHARE);
					mainHandler.sendEmptyMessage(TASK_SHARE);
				} else {
					if (!FileUtils.exists2(savedPath)) {
						return;
					}
					startCollageAction(savedPath, savedPathIndex);
				}
			}

			@Override
			public void onCanceled() {
			}
		});
		ApplicationUtils.setRepeatTileBackground(rootLayout);
		middleView = findViewById(R.id.puzzle_middle);
		middleView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Logger.debug("dev", "middleView ontouch");
				hideEditMenus();
				return false;
			}
		});
		frameContainer = (FrameLayout) findViewById(R.id.puzzle_frame_container);
		cellContainer = (FrameLayout) findViewById(R.id.puzzle_cell_container);
		collageView = (CollageImageView) findViewById(R.id.collage_view);
		collageBackground = (ImageView) findViewById(R.id.collage_background);
		saveButton = (Button) findViewById(R.id.puzzle_save);
		loadingView = findViewById(R.id.puzzle_loading);
		progressView = findViewById(R.id.puzzle_progress);
		toolbarView = findViewById(R.id.puzzle_toolbar);
		snapshotView = (ImageView) findViewById(R.id.puzzle_snapshot);
		scrollView = (ScrollView) findViewById(R.id.puzzle_scroll_view);
		scrollContainer = (FrameLayout) findViewById(R.id.puzzle_scroll_container);
		scrollCollageView = (CollageImageView) findViewById(R.id.puzzle_scroll_collage);
		scrollBackground = (ImageView) findViewById(R.id.puzzle_scroll_background);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setTouchHelperEnabled(false);
				return false;
			}
		});
		loadImagePaths(getIntent());
		AnimationFrames.setProviderType(2);
		selectedIndex = -1;
		selectedTemplate = 1;
		shortFrameFlag = PrefsUtil.getBoolean("shortFlag", false);
		extendsPath = PrefsUtil.getString("extendsPath", null);
		// Stored background paths whose files no longer exist are dropped, and the cleaned list is
		// written back; an empty or unreadable list clears the preference.
		if (extendsPath != null) {
			ArrayList<String> list = JsonUtil2.parseStringArray(extendsPath);
			if (list != null && !list.isEmpty()) {
				for (String string : list) {
					if (new File(string).exists()) {
						extraPaths.add(string);
					}
				}
				extendsPath = JsonUtil2.toJsonString(extraPaths);
				PrefsUtil.putString("extendsPath", extendsPath);
			} else {
				PrefsUtil.putString("extendsPath", null);
			}
		}
		templateManager = createTemplatePager();
		randomizeFrameIndexes();
		randomizeTemplateIndex();
		loadFrameBitmaps();
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
		canSave = true;
		mainHandler = new ActivityHandler(this);
		int preferredFrameSize = PrefsUtil.getInt("frame_show_size", 0);
		// 0 means no size was stored. Otherwise, for example, (720 << 16) | 1280 unpacks to 720 by
		// 1280.
		if (preferredFrameSize != 0) {
			frameWidth = (preferredFrameSize >> 16) & 0xFFFF;
			frameHeight = preferredFrameSize & 0xFFFF;
		}
		// puzzleView is not built yet here; resetForLayout gives the animator the current cell
		// view each time a mode is set up.
		puzzleAnimator = new CellAnimator(puzzleView);
		puzzleAnimator.setCallback(new CellAnimator.Callback() {

			// The animator reports the start of a rebuild. Cells become visible, freeform drawing
			// is re-enabled, and the switching and animation flags are cleared so the tabs can
			// unlock.
			@Override
			public void onStarted() {
				setCellsVisibility(View.VISIBLE);
				if (layoutMode == FRAME_PUZZLE_LAYOUT) {
					((DrawOrderCollage) puzzleView).setShowFlag(true);
				}
				if (!imageThreadRunning) {
					setButtonsEnabled(true);
				}
				isAnimating = false;
				switchingMode = false;
				resultHandled = false;
			}

			@Override
			public void onFinished() {
				hideSnapshot();
			}
		});
		lastLayoutMode = FRAME_PUZZLE_MORE;
		layoutMode = FRAME_PUZZLE_MORE;
		// isPaused stays true until onResume, so no image loading starts from the first build.
		isPaused = true;
		needsLayoutReset = true;
		initBitmapLists();
		imageFolder = getIntent().getStringExtra("image_folder");
		Logger.debug("PuzzleActivity", "onCreate");
	}

	/**
	 * The three save tasks share a progress dialog whose Back key cancels the running save;
	 * returning false leaves the key to the dialog as well. The exit dialog's first action saves
	 * then exits, and the second leaves without saving.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == TASK_OPEN_GALLERY || id == TASK_SHARE || id == TASK_SAVE_AND_EXIT) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						cancelSaving();
					}
					return false;
				}
			});
			return progressDialog;
		}
		if (id == DIALOG_EXIT) {
			MessageDialog dialog = new MessageDialog(this, R.style.ChoiceDialogTheme);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(R.string.edit_save_dialog);
			dialog.setFirstButtonText(R.string.collage_view_middle_save);
			dialog.setSecondButtonText(R.string.edit_nosave);
			dialog.setListener(new BaseDialog.BaseListener() {
				@Override
				public void onResult(int action, Dialog dialog) {
					dialog.dismiss();
					if (action == 0) {
						mainHandler.removeMessages(TASK_SAVE_AND_EXIT);
						mainHandler.sendEmptyMessage(TASK_SAVE_AND_EXIT);
					} else if (action == 1) {
						// On leaving, an ad is shown if the ad manager's config and readiness
						// checks pass; otherwise the activity finishes.
						if (adManager.loadConfig("PuzzleActivity")
								&& adManager.isAdReady(AdManager2.AdTrigger.autoReview)) {
							adManager.showAd(true, AdManager2.AdTrigger.autoReview);
						} else {
							finish();
						}
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Nulling mainHandler stops the worker threads, which check it before posting results.
		if (mainHandler != null) {
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			mainHandler.removeMessages(MSG_APPLY_FRAME_SIZE);
			mainHandler = null;
		}
		collageView.setFrame(null, null);
		scrollCollageView.setFrame(null, null);
		releaseFrameBitmaps();
		releaseBitmaps();
		if (puzzleView != null) {
			puzzleView.release();
			puzzleView = null;
		}
		bannerView = null;
		if (adManager != null) {
			adManager.release();
			adManager = null;
		}
		templateManager.release();
		if (progressDialog != null) {
			progressDialog.setOnKeyListener(null);
			progressDialog.dismiss();
		}
		progressDialog = null;
		templatePicker.setListener(null);
		templatePicker.release();
		templatePicker = null;
		rootLayout.removeAllViews();
		rootLayout = null;
		// Both lists are recycled slot by slot and then hold nulls, so a late access finds an
		// unloaded slot rather than a recycled bitmap.
		recycleBitmaps(thumbnails);
		recycleBitmaps(bitmaps);
		if (shareHelper != null) {
			shareHelper.dismissWithAnimation();
			shareHelper.clearReferences();
			shareHelper = null;
		}
		if (collageRenderer != null) {
			collageRenderer.releaseAll();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		hideEditMenus();
		confirmExit();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Bitmaps are released only after activityResumed was cleared for a picker or gallery visit.
	 * isPaused also makes a running ImageLoadThread stop between images.
	 */
	@Override
	public void onPause() {
		Logger.debug("PuzzleActivity", "onPause");
		if (adManager != null) {
			adManager.pauseBanner();
		}
		if (!activityResumed) {
			puzzleView.markLayoutDirty();
			isPaused = true;
			hideEditMenus();
			releaseBitmaps();
			setCollageFrames(collageView);
			setCollageFrames(scrollCollageView);
			collageRenderer.releaseAll();
			imageThreadRunning = false;
			templateManager.recycleBitmaps();
		}
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == TASK_OPEN_GALLERY || id == TASK_SHARE || id == TASK_SAVE_AND_EXIT) {
			dialog.setContentView(R.layout.puzzle_progress_dialog);
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Reload only after activityResumed was cleared. The activity finishes if any photo file has
	 * gone, and the tabs stay locked until the scheduled refresh has loaded the images.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (adManager != null) {
			adManager.resumeBanner();
		}
		System.gc();
		if (!activityResumed) {
			activityResumed = true;
			if (imagePaths != null && !FileUtils.allExist(imagePaths)) {
				finish();
				return;
			}
			templateManager.loadBitmapsAsync();
			needsRefresh = true;
			isPaused = false;
			progressView.setVisibility(View.VISIBLE);
			setButtonsEnabled(false);
			scheduleRefresh();
		}
		Logger.debug("PuzzleActivity", "onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The first focus schedules another refresh, by which time the container views have
		// usually been measured for fitFrameSize.
		if (firstFocus) {
			firstFocus = false;
			scheduleRefresh();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Runs once per rebuild, guarded by resultHandled, which the animator's start callback resets.
	 * The cells move from the rectangles in cellRects to the new layout, and in freeform mode each
	 * photo is first drawn as a shadowed bitmap at its cell size. Redrawing runs for 700 ms.
	 */
	private void showSaveProgress() {
		if (resultHandled) {
			return;
		}
		setButtonsEnabled(false);
		resultHandled = true;
		if (layoutMode == FRAME_PUZZLE_LAYOUT) {
			((DrawOrderCollage) puzzleView).setShowFlag(false);
		}
		if (layoutMode != FRAME_PUZZLE_LAYOUT) {
			puzzleAnimator.animateCells(imagePaths.size(), cellRects, false);
		} else {
			ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
			int i = 0;
			for (Bitmap bitmap : bitmaps) {
				ImageView cell = puzzleView.getCell(i);
				i++;
				frames.add(BitmapUtils.createShadowedBitmap(bitmap, cell.getWidth(), cell.getHeight(), true));
			}
			puzzleAnimator.animateCellsWithBitmaps(imagePaths.size(), cellRects, frames, false);
		}
		animHandler.sendEmptyMessage(700);
	}

	/**
	 * Clearing saveThreadId makes the running SaveThread fail its id checks, so it deletes its
	 * file and reports failure. The collage is marked unsaved and rebuilt.
	 */
	private void cancelSaving() {
		if (saveThreadId != 0L) {
			saveThreadId = 0L;
			canSave = true;
			needsRefresh = true;
			hideSnapshot();
			progressView.setVisibility(View.VISIBLE);
			setButtonsEnabled(false);
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
		}
	}

	/**
	 * Recycles the snapshot taken by captureLayoutBitmap and turns off the drawing caches that
	 * captureLayoutBitmap enabled.
	 */
	private void hideSnapshot() {
		if (snapshotView != null) {
			snapshotView.setImageBitmap(null);
			if (previewBitmap != null) {
				previewBitmap.recycle();
				previewBitmap = null;
			}
		}
		snapshotView.setVisibility(View.GONE);
		cellContainer.setDrawingCacheEnabled(false);
		scrollView.setDrawingCacheEnabled(false);
	}

	private Bitmap createPreviewBitmap() {
		// Returns null when the frame area reaches the given threshold, so no preview is built for
		// very large frames.
		return frameWidth * frameHeight < 4410000 ? createFrameBitmap(frameWidth, frameHeight) : null;
	}

	/**
	 * Builds a fresh canvas for the photo count. The base frame is scaled up 1.5 or 2 times on
	 * screens whose area passes the two thresholds, and devices whose id's top byte matches the
	 * given value get 1.5 instead of 2. Outside freeform mode it is then fitted to the frame
	 * bitmaps and the crop offset is applied.
	 */
	private AnimationFrames.Frame buildCanvasLayout() {
		needsLayoutReset = false;
		lastCropRect = null;
		AnimationFrames.Frame frame = AnimationFrames.getFrame(imagePaths.size());
		if (ApplicationUtils.getScreenShortSide() * ApplicationUtils.getScreenLongSide() >= 849600) {
			if ((DeviceHelper.deviceId & 0xFF000000) == 0x9000000) {
				AnimationFrames.scale(frame, 1.5F, 1.5F);
			} else {
				AnimationFrames.scale(frame, 2.0F, 2.0F);
			}
		} else if (ApplicationUtils.getScreenShortSide() * ApplicationUtils.getScreenLongSide() >= 384000) {
			AnimationFrames.scale(frame, 1.5F, 1.5F);
		}
		Bitmap template = frameBitmap;
		if (template != null && frameOverlayBitmap != null && layoutMode != FRAME_PUZZLE_LAYOUT) {
			int oldWidth = frame.width;
			int oldHeight = frame.height;
			// Fits the canvas to the fill and overlay bitmap sizes. The bounds are rescaled by the
			// same ratio: a width going from 1000 to 1100 moves a left edge of 50 to 55.
			frameSize = CollageBuilder.alignPosition(oldWidth, oldHeight,
					template.getWidth(), frameBitmap.getHeight(),
					frameOverlayBitmap.getWidth(), frameOverlayBitmap.getHeight());
			int newWidth = frameSize.width;
			frame.width = newWidth;
			int newHeight = frameSize.height;
			frame.height = newHeight;
			Rect oldBounds = frame.bounds;
			oldBounds.left = oldBounds.left * newWidth / oldWidth;
			oldBounds.right = oldBounds.right * newWidth / oldWidth;
			oldBounds.top = oldBounds.top * newHeight / oldHeight;
			oldBounds.bottom = oldBounds.bottom * newHeight / oldHeight;
		}
		layoutRect = new Rect(frame.bounds);
		// The crop offset is reapplied unless a pick is pending for the frame already selected,
		// the previous mode was not freeform, and no side frame was just picked.
		if (pendingFrame == -1 || lastLayoutMode == FRAME_PUZZLE_LAYOUT || pendingFrame != selectedFrame
				|| currentSource == 2 || forceRecompute) {
			applyCropOffset(frame, layoutRect, templateManager.getSidePath(selectedFrame));
		}
		lastLayoutMode = layoutMode;
		lastCropRect = new Rect(frame.bounds);
		return frame;
	}

	/**
	 * Loads the frame bitmaps for the current selection. Paths outside external storage are read
	 * as assets, others are decoded from file. Any exception is logged and leaves whatever bitmaps
	 * were already set.
	 */
	private void loadFrameBitmaps() {
		try {
			String rootPath = Environment.getExternalStorageDirectory().getPath();
			if (layoutMode != FRAME_PUZZLE_LAYOUT) {
				if (frameOverlayBitmap == null || frameOverlayBitmap.isRecycled()
						|| currentSource == 2 && frameDirty || forceRecompute) {
					BitmapHelper.recycleBitmap(frameOverlayBitmap);
					frameOverlayBitmap = null;
					String path = templateManager.getSidePath(selectedFrame);
					if (!path.contains(rootPath)) {
						frameOverlayBitmap = BitmapUtils.loadAsset(this, path);
					} else {
						frameOverlayBitmap = BitmapUtils.decodeFitted(path, 0, 0);
					}
				}
				if (frameBitmap == null || frameBitmap.isRecycled() || forceRecompute || frameDirty) {
					// When neither the current nor the pending source is the texture panel, the
					// fill is a solid color sized like the overlay; that happens only when color
					// is involved and an overlay exists. Otherwise the inner texture is loaded.
					if (currentSource != 0 && pendingSource != 0 && !forceRecompute) {
						if ((currentSource == 1 || pendingSource == 1) && frameOverlayBitmap != null) {
							BitmapHelper.recycleBitmap(frameBitmap);
							frameBitmap = null;
							int color = templateManager.getColor(selectedStyle);
							frameBitmap = BitmapUtils.createSolidBitmap(frameOverlayBitmap.getWidth(),
									frameOverlayBitmap.getHeight(), color);
						}
					} else {
						BitmapHelper.recycleBitmap(frameBitmap);
						frameBitmap = null;
						String path = templateManager.getInnerPath(selectedBorder);
						if (!path.contains(rootPath)) {
							frameBitmap = BitmapUtils.loadAsset(this, path);
						} else {
							frameBitmap = BitmapUtils.decodeFitted(path, 0, 0);
						}
					}
				}
				frameDirty = false;
				if (canvasLayout != null) {
					BitmapHelper.ImageSize size = collageRenderer.layout(canvasLayout.width,
							canvasLayout.height, frameBitmap, frameOverlayBitmap);
					if (size != null) {
						// The renderer can return a taller size for the frame. The bounds are
						// shifted down by half the growth to stay centred: height 1000 to 1040
						// moves them 20.
						int delta = (size.height - canvasLayout.height) / 2;
						canvasLayout.height = size.height;
						canvasLayout.bounds.top += delta;
						canvasLayout.bounds.bottom += delta;
					}
				}
			} else {
				collageRenderer.releaseAll();
				releaseFrameBitmaps();
				// Freeform mode draws no side frame; the fill becomes the background picture at
				// the on-screen size.
				frameBitmap = createFrameBitmap(frameWidth, frameHeight);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fits the canvas aspect inside the container, falling back to the stored size before layout.
	 * Wider canvases fill the width. For a taller canvas of 1000 by 1500 in a 720 by 1000
	 * container, strip mode keeps width 720 with height 1080 (scrolled), while other modes keep
	 * height 1000 with width 666. Returns false when no size is known so the caller can retry.
	 */
	private boolean fitFrameSize() {
		// These locals shadow the fields; the fields and the stored preference change only when
		// the result differs.
		int frameHeight = frameContainer.getHeight();
		int frameWidth = frameContainer.getWidth();
		if (frameHeight == 0 || frameWidth == 0) {
			frameWidth = this.frameWidth;
			frameHeight = this.frameHeight;
		}
		if (frameWidth * frameHeight != 0) {
			if (canvasLayout.width * frameHeight >= canvasLayout.height * frameWidth) {
				PrefsUtil.putBoolean("shortFlag", false);
				frameHeight = canvasLayout.height * frameWidth / canvasLayout.width;
				shortFrameFlag = false;
			} else {
				if (!shortFrameFlag && ApplicationUtils.getScreenSizeInches() < 4.0F) {
					PrefsUtil.putBoolean("shortFlag", true);
					shortFrameFlag = true;
				} else {
					PrefsUtil.putBoolean("shortFlag", false);
					shortFrameFlag = false;
				}
				if (layoutMode == FRAME_PUZLE_NORMAL) {
					frameHeight = canvasLayout.height * frameWidth / canvasLayout.width;
				} else {
					frameWidth = canvasLayout.width * frameHeight / canvasLayout.height;
				}
			}
			if (this.frameWidth != frameWidth || this.frameHeight != frameHeight) {
				this.frameWidth = frameWidth;
				this.frameHeight = frameHeight;
				PrefsUtil.putInt("frame_show_size", this.frameWidth << 16 | this.frameHeight);
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens the gallery only when a saved file exists and nothing changed since. Any gallery
	 * activities already open are finished first, and activityResumed is cleared so returning
	 * reloads the bitmaps.
	 */
	private void openGallery() {
		if (FileUtils.exists2(savedPath) && !canSave) {
			activityResumed = false;
			ActivityHelper.finishActivitiesOfClass(NewGalleryActivity.class);
			Intent intent = new Intent(this, NewGalleryActivity.class);
			intent.putExtra("comeMode", "Capture");
			startActivity(intent);
		}
	}

	private void openPictureChooser() {
		pickingExtraImage = true;
		Intent intent = new Intent();
		activityResumed = false;
		intent.setClass(this, LoadPictureActivity.class);
		intent.putExtra("fromPuzzle", true);
		intent.putExtra("selectOne", true);
		startActivityForResult(intent, 255);
	}

	/**
	 * True only when the last save matched the collage, its file still exists, and the cell view
	 * reports no change through consumeChanged; any other outcome clears hasPendingChange.
	 */
	private boolean isSavingPending() {
		if (!hasPendingChange) {
			return false;
		}
		if (!FileUtils.exists2(savedPath)) {
			hasPendingChange = false;
			return false;
		}
		hasPendingChange = !puzzleView.consumeChanged();
		return hasPendingChange;
	}

	private PuzzleManager createTemplatePager() {
		PuzzleManager manager = new PuzzleManager(this, imagePaths.size());
		manager.selectPage(selectedTemplate);
		manager.setExternalPaths(extraPaths);
		manager.setListener(managerListener);
		manager.switchTab(0);
		if (layoutMode == FRAME_PUZZLE_LAYOUT) {
			manager.loadFreedomAsync();
		}
		return manager;
	}

	/**
	 * The drag overlay sits on the scroll container only in strip mode when the collage is taller
	 * than the visible frame. Strip mode hides the overlay's edit tools. Overlay actions apply to
	 * the cell recorded when the drag began.
	 */
	private void initTouchHelper() {
		FrameLayout viewGroup = layoutMode == FRAME_PUZLE_NORMAL && frameHeight > frameContainer.getHeight()
				? scrollContainer : frameContainer;
		touchHelper = new CellDragController(viewGroup, puzzleView,
				cellContainer.getWidth(), cellContainer.getHeight());
		if (layoutMode == FRAME_PUZLE_NORMAL) {
			touchHelper.setEditable(View.GONE);
		}
		touchHelper.setListener(new PanelCallback() {
			@Override
			public void onUnsupported(int action, int cellIndex) {
				onCellAction(action, draggingCellIndex);
				if (action != 0) {
					updateSaveLabel();
				}
			}
		});
	}

	/**
	 * Both lists are filled with nulls so set by index works and every slot reads as unloaded;
	 * then the view for the current mode is built.
	 */
	private void initBitmapLists() {
		if (imagePaths != null) {
			int numberOfBitmaps = imagePaths.size();
			thumbnails = new ArrayList<Bitmap>(numberOfBitmaps);
			bitmaps = new ArrayList<Bitmap>(numberOfBitmaps);
			for (int i = 0; i < numberOfBitmaps; i++) {
				bitmaps.add(null);
				thumbnails.add(null);
			}
			setupMode(layoutMode);
		}
	}

	private boolean hasUnloadedBitmap() {
		boolean flag = false;
		for (int i = 0; i < bitmaps.size(); i++) {
			Bitmap bp = bitmaps.get(i);
			if (bp == null || bp.isRecycled()) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Decodes missing thumbnails on the main thread so the cells show something while
	 * ImageLoadThread decodes the full bitmaps.
	 */
	private void reloadBitmaps() {
		for (int i = 0; i < imagePaths.size(); i++) {
			Bitmap bp = thumbnails.get(i);
			if (bp == null || bp.isRecycled()) {
				bp = BitmapUtils.loadBitmap(getApplicationContext(), imagePaths.get(i));
				thumbnails.set(i, bp);
			}
		}
		puzzleView.setPhotos(thumbnails, imagePaths, true);
		puzzleView.invalidate();
	}

	/**
	 * Lays out the cells, starts the rebuild animation if a switch or animation is in progress,
	 * then either starts a loader for missing bitmaps or shows the loaded ones at once.
	 */
	private void refreshAfterChange() {
		updateCellsState();
		updateCellLayout();
		if (!switchingMode && !isAnimating) {
			if (layoutMode == FRAME_PUZZLE_LAYOUT) {
				((DrawOrderCollage) puzzleView).setShowFlag(true);
			}
		} else {
			dismissHandler.sendEmptyMessage(0);
		}
		if (hasUnloadedBitmap()) {
			reloadBitmaps();
			isPaused = false;
			if (!imageThreadRunning) {
				new ImageLoadThread().start();
			}
		} else {
			applyCellsToView();
		}
	}

	/**
	 * Picks a random side frame, texture and color that each differ from the current one. Each
	 * loop repeats until a different index comes up.
	 */
	private void randomizeFrameIndexes() {
		int frameCount = templateManager.getSidePaths().size();
		int borderCount = templateManager.getInnerPaths().size();
		int colorCount = templateManager.getColorValues().length;
		int selection;
		do {
			selection = new Random().nextInt(frameCount);
		} while (selection == selectedFrame);
		int innerSelection;
		do {
			innerSelection = new Random().nextInt(borderCount);
		} while (innerSelection == selectedBorder);
		int colorSelection;
		do {
			colorSelection = new Random().nextInt(colorCount);
		} while (colorSelection == selectedStyle);
		selectedFrame = selection;
		selectedBorder = innerSelection;
		selectedStyle = colorSelection;
	}

	/**
	 * Picks a random freeform layout that differs from the current one when more than one exists,
	 * and one of four background indexes different from selectedExtra.
	 */
	private void randomizeLayout() {
		int cellCount = imagePaths.size();
		int layoutCount = new CompositionGuide().getLayout(cellCount).size();
		int selection;
		do {
			selection = new Random().nextInt(layoutCount);
		} while (selection == selectedIndex && layoutCount != 1);
		int sideSelection;
		do {
			sideSelection = new Random().nextInt(4);
		} while (sideSelection == selectedExtra);
		selectedIndex = selection;
		selectedExtra = sideSelection;
	}

	/**
	 * LayoutFactory.cellCounts is indexed by photo count, so counts above MAX_PHOTOS are clamped
	 * first.
	 */
	private void randomizeTemplateIndex() {
		int cellCount = imagePaths.size();
		if (cellCount > MAX_PHOTOS) {
			cellCount = MAX_PHOTOS;
		}
		int selection;
		do {
			selection = new Random().nextInt(LayoutFactory.cellCounts[cellCount]);
		} while (selection == selectedIndex && LayoutFactory.cellCounts[cellCount] != 1);
		selectedIndex = selection;
	}

	private void releaseBitmaps() {
		if (puzzleView != null) {
			puzzleView.applyPaths();
		}
		recycleBitmaps(bitmaps);
	}

	private void releaseFrameBitmaps() {
		BitmapHelper.recycleBitmap(frameOverlayBitmap);
		frameOverlayBitmap = null;
		BitmapHelper.recycleBitmap(frameBitmap);
		frameBitmap = null;
	}

	/**
	 * Swaps in grid mode change only imagePaths, so on a mode switch the bitmaps at swapped
	 * indexes are recycled and the original order is restored; the loader then decodes them again
	 * in that order.
	 */
	private void recycleDeletedBitmaps() {
		if (!swappedCells.isEmpty()) {
			for (Integer index : swappedCells) {
				// indexes past a deleted cell no longer exist
				if (index.intValue() > imagePaths.size() - 1) {
					continue;
				}
				Bitmap thumb = thumbnails.get(index);
				Bitmap map = bitmaps.get(index);
				if (thumb != null && !thumb.isRecycled()) {
					thumb.recycle();
					thumbnails.set(index, null);
				}
				if (map != null && !map.isRecycled()) {
					map.recycle();
					bitmaps.set(index, null);
				}
			}
			swappedCells.clear();
			imagePaths = new ArrayList<String>(originalPaths);
		}
	}

	/**
	 * Coalesces refresh requests: a new one is queued only when none is pending.
	 */
	private void scheduleRefresh() {
		if (!mainHandler.hasMessages(MSG_REFRESH_LAYOUT)) {
			mainHandler.sendEmptyMessageDelayed(MSG_REFRESH_LAYOUT, 100L);
		}
	}

	/**
	 * Copies the visible collage from the drawing cache into a 4444 bitmap and shows it centred in
	 * snapshotView, so the user sees a still image while the cells are rebuilt or saved. The cache
	 * bitmap is recycled once copied.
	 */
	private void captureLayoutBitmap() {
		if (layoutMode != FRAME_PUZLE_NORMAL) {
			cellContainer.setDrawingCacheEnabled(true);
			Bitmap bitmap = cellContainer.getDrawingCache();
			if (bitmap != null) {
				BitmapHelper.recycleBitmap(previewBitmap);
				try {
					previewBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				if (bitmap != previewBitmap) {
					bitmap.recycle();
				}
			}
			cellContainer.setDrawingCacheEnabled(false);
		} else {
			scrollView.setDrawingCacheEnabled(true);
			Bitmap bitmap = scrollView.getDrawingCache();
			if (bitmap != null) {
				BitmapHelper.recycleBitmap(previewBitmap);
				try {
					previewBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, true);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				if (bitmap != previewBitmap) {
					bitmap.recycle();
				}
			}
			scrollView.setDrawingCacheEnabled(false);
		}
		snapshotView.setVisibility(View.VISIBLE);
		snapshotView.setImageBitmap(previewBitmap);
		snapshotView.setScaleType(ImageView.ScaleType.CENTER);
	}

	/**
	 * Leaving a mode resets the template page to 1, forces a new canvas and frame bitmaps, and
	 * rebuilds the layout views and drag helper before posting a refresh.
	 */
	private void resetForLayout() {
		if (selectedTemplate != 1) {
			selectedTemplate = 1;
			templateManager.selectPage(selectedTemplate);
		}
		needsLayoutReset = true;
		frameDirty = true;
		hasPendingChange = false;
		cellsChanged = false;
		puzzleAnimator.setCellLayout(puzzleView);
		needsRefresh = true;
		updateLayoutViews();
		initTouchHelper();
		mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
	}

	/**
	 * reloadThumbs gives the number of arrangements for the photo count; with 3 arrangements, a
	 * selectedIndex of 5 becomes 2.
	 */
	private void clampSelectedIndex() {
		if (templateManager != null) {
			int maxIndex = templateManager.reloadThumbs(imagePaths.size());
			if (selectedIndex >= maxIndex) {
				selectedIndex = maxIndex - 1;
				templateManager.selectThumb(selectedIndex);
			}
		}
	}

	/**
	 * Frames are cleared and saving blocked first. The canvas is rebuilt only when
	 * needsLayoutReset is set, and pending picks are committed before the new size is applied.
	 */
	private void updateLayoutViews() {
		collageView.setFrame(null, null);
		scrollCollageView.setFrame(null, null);
		setSaveClickable(false);
		if (needsLayoutReset) {
			canvasLayout = buildCanvasLayout();
		}
		updateCropRect();
		syncSelectionIndexes();
		applyFrameSize();
	}

	/**
	 * Freeform mode uses the whole canvas. Strip mode sums each photo's height at the common image
	 * width, with a margin of SIX_DP in canvas pixels and photos taller than 2:1 capped. For
	 * example, canvas width 1000, left 40 and margin 12 give width 896, and a 1000 by 3000 photo
	 * counts as 2000, adding 1792 + 12.
	 */
	private void updateCropRect() {
		if (layoutMode == FRAME_PUZZLE_LAYOUT) {
			canvasLayout.bounds = new Rect(0, 0, canvasLayout.width, canvasLayout.height);
		} else if (layoutMode == FRAME_PUZLE_NORMAL) {
			Rect rect = canvasLayout.bounds;
			int canvasWidth = canvasLayout.width;
			int margin = SizeUtils.SIX_DP * canvasWidth / frameWidth;
			int imageWidth = canvasWidth - rect.left * 2 - margin * 2;
			int imageHeight = rect.top + margin;
			for (String path : imagePaths) {
				BitmapHelper.ImageSize size = BitmapUtils.rotatedSize(path, BitmapHelper.getImageSize(path));
				int width = size.width;
				int height = size.height;
				if (height * 1.0F / width > 2.0F) {
					height = width * 2;
				}
				imageHeight += height * imageWidth / width + margin;
			}
			int top = rect.top;
			canvasLayout.height = imageHeight + top;
			int left = rect.left;
			canvasLayout.bounds = new Rect(left, top, canvasLayout.width - left, canvasLayout.height - top);
		}
	}

	/**
	 * Retries every 200 ms until fitFrameSize knows a size. It then sizes the collage and
	 * background views from the canvas aspect (the scroll views in strip mode) and either rebuilds
	 * the cells or just re-enables saving.
	 */
	private void applyFrameSize() {
		if (imagePaths != null && imagePaths.size() != 0) {
			setSaveClickable(false);
			if (!fitFrameSize()) {
				mainHandler.sendEmptyMessageDelayed(MSG_APPLY_FRAME_SIZE, 200L);
				return;
			}
			loadFrameBitmaps();
			int width = frameWidth;
			if (width == 0) {
				width = frameContainer.getWidth();
			}
			int height;
			if (frameHeight == 0) {
				height = frameContainer.getHeight();
			} else {
				height = frameWidth * canvasLayout.height / canvasLayout.width;
			}
			if (layoutMode != FRAME_PUZLE_NORMAL) {
				setViewSize(collageView, width, height);
				setViewSize(collageBackground, width, height);
				setCollageFrames(collageView);
			} else {
				int scrollHeight = canvasLayout.height * width / canvasLayout.width;
				setViewSize(scrollCollageView, width, scrollHeight);
				setViewSize(scrollBackground, width, scrollHeight);
				setCollageFrames(scrollCollageView);
			}
			if (needsRefresh) {
				refreshAfterChange();
			} else {
				setSaveClickable(true);
			}
		}
	}

	/**
	 * Commits pending picks. In freeform mode the background index must fall in the combined
	 * built-in and added range. Otherwise a changed side frame, or an active frame source,
	 * reapplies the crop offset, and the texture or color pick is committed according to
	 * currentSource.
	 */
	private void syncSelectionIndexes() {
		if (layoutMode == FRAME_PUZZLE_LAYOUT) {
			int total = templateManager.getFreedomPaths().size() + extraPaths.size();
			if (pendingExtra > -1 && pendingExtra < total && pendingExtra != selectedExtra
					&& pendingExtra != -1) {
				selectedExtra = pendingExtra;
			}
		} else {
			if ((pendingFrame != selectedFrame || currentSource == 2) && pendingFrame > -1
					&& selectedFrame < templateManager.getSidePaths().size()) {
				if (pendingFrame != selectedFrame && pendingFrame != -1) {
					selectedFrame = pendingFrame;
				}
				applyCropOffset(canvasLayout, layoutRect, templateManager.getSidePath(selectedFrame));
			}
			if (currentSource == 0) {
				if (pendingBorder > -1 && pendingBorder < templateManager.getInnerPaths().size()) {
					if (pendingBorder != selectedBorder && pendingBorder != -1) {
						selectedBorder = pendingBorder;
					}
				}
			} else if (currentSource == 1) {
				if (pendingStyle > -1 && pendingStyle < templateManager.getColorValues().length) {
					if (pendingStyle != selectedStyle && pendingStyle != -1) {
						selectedStyle = pendingStyle;
					}
				}
			}
		}
	}

	/**
	 * Sizes puzzleView to the bounds' share of the screen frame: frameWidth 720 on a 1440 canvas
	 * with 1340 wide bounds gives 670. It also updates frameHeight from the canvas aspect. Grid
	 * mode is told how far the bounds moved and scaled since lastCropRect, so edited cells follow.
	 */
	private void updateCellLayout() {
		Rect bounds = canvasLayout.bounds;
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) puzzleView.getLayoutParams();
		float xs = 1.0F;
		if (layoutParams != null) {
			int width = frameWidth;
			frameHeight = canvasLayout.height * width / canvasLayout.width;
			layoutParams.width = (int) (width * 1.0F * bounds.width() / canvasLayout.width);
			layoutParams.height = (int) (frameHeight * 1.0F * bounds.height() / canvasLayout.height);
			puzzleView.setLayoutParams(layoutParams);
		}
		Pair cellSize = new Pair<>(layoutParams.width, layoutParams.height);
		int i = imagePaths.size();
		if (i > 0) {
			int offsetX = 0;
			int offsetY;
			float ys;
			if (lastCropRect != null) {
				xs = canvasLayout.bounds.width() * 1.0F / lastCropRect.width();
				ys = canvasLayout.bounds.height() * 1.0F / lastCropRect.height();
				Rect current = canvasLayout.bounds;
				offsetX = current.left - lastCropRect.left;
				offsetY = current.top - lastCropRect.top;
				lastCropRect = new Rect(current);
			} else {
				ys = 1.0F;
				offsetY = 0;
			}
			if (layoutMode == FRAME_PUZZLE_MORE) {
				((PuzzleTemplateView) puzzleView).setRatio(xs, ys);
				((PuzzleTemplateView) puzzleView).setGridSize(offsetX, offsetY);
			}
			int count = i >= MAX_PHOTOS ? MAX_PHOTOS : i;
			puzzleView.onCellPlaced(count, bounds, selectedIndex, cellSize);
		}
	}

	/**
	 * Last step of a load: full bitmaps go into the cells, the refresh flags are cleared, and
	 * modeSwitchedHandler is posted to unlock the tabs. After the first load, the cells keep their
	 * edit state.
	 */
	private void applyCellsToView() {
		if (puzzleView == null) {
			return;
		}
		if (!firstLoad) {
			puzzleView.setKeepCellsState(true);
		}
		puzzleView.setPhotos(bitmaps, imagePaths, false);
		if (replacingCellIndex != -1) {
			updateCellsState();
			replacingCellIndex = -1;
		}
		canSave = true;
		needsRefresh = false;
		forceRecompute = false;
		cellsChanged = true;
		pickingExtraImage = false;
		setSaveClickable(true);
		modeSwitchedHandler.sendEmptyMessageDelayed(0, 0L);
		if (!PrefsUtil.getBoolean("guideFirst", false)) {
			PrefsUtil.putBoolean("guideFirst", true);
			Message message = new Message();
			message.obj = this;
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					return true;
				}
			}).sendMessageDelayed(message, 400L);
		}
	}

	/**
	 * When the last save still matches, the layout is marked dirty first. Grid and strip cells
	 * then either keep their state, except for a cell being replaced, or drop it.
	 */
	private void updateCellsState() {
		if (isSavingPending()) {
			puzzleView.markLayoutDirty();
		}
		if (cellsChanged && !switchingMode) {
			if (layoutMode != FRAME_PUZZLE_LAYOUT) {
				puzzleView.setCellsExcept(true, replacingCellIndex);
			}
		} else if (layoutMode != FRAME_PUZZLE_LAYOUT) {
			puzzleView.setKeepCellsState(false);
		}
	}

	/**
	 * Records each cell's rectangle from its layout params as the start of the rebuild animation,
	 * then shows the snapshot over the cells.
	 */
	private void showOneCell() {
		loadingView.setVisibility(View.VISIBLE);
		cellRects.clear();
		for (int i = 0; i < imagePaths.size(); i++) {
			CropImageView view = puzzleView.getCell(i);
			cellRects.add(getCellRect(view));
		}
		captureLayoutBitmap();
	}

	public void hideEditMenus() {
		setTouchHelperEnabled(true);
		setEditMode(false);
		templateManager.setToolbarEnabled(false);
	}

	/**
	 * Every edit path calls this to mark the collage as unsaved.
	 */
	public void updateSaveLabel() {
		saveButton.setText(getResources().getString(R.string.collage_view_middle_save));
		canSave = true;
	}

	public void showEditMenus() {
		setTouchHelperEnabled(false);
		setEditMode(true);
	}

	/**
	 * Sends the current paths to the picker in add mode; its result code 2 reloads the list in
	 * onActivityResult.
	 */
	public void addImages() {
		hideEditMenus();
		getIntent().getStringExtra("folderName");
		Intent intent = new Intent();
		activityResumed = false;
		intent.setClass(this, LoadPictureActivity.class);
		intent.putExtra("fromPuzzle", true);
		intent.putExtra("imagesAdd", true);
		if (imageFolder != null) {
			intent.putExtra("intoMileRo", true);
			intent.putExtra("image_folder", getIntent().getStringExtra("folderName"));
		}
		intent.putExtra("image_paths", imagePaths);
		startActivityForResult(intent, 255);
		logEventMap("PuzzleAddPicture", null);
	}

	/**
	 * Pushes the selections in use back into the panel manager so its panels show them.
	 */
	public void saveTemplateState() {
		templateManager.selectInner(selectedBorder);
		templateManager.selectColor(selectedStyle);
		templateManager.selectSide(selectedFrame);
		templateManager.selectFreedom(selectedExtra);
		templateManager.selectThumb(selectedIndex);
		if (layoutMode == FRAME_PUZZLE_MORE) {
			templateManager.selectPage(selectedTemplate);
			templateManager.setSeekProgress(((PuzzleTemplateView) puzzleView).getDefaultMargin());
		} else {
			templateManager.setSeekProgress(SizeUtils.SIX_DP / 2);
		}
		int margin = puzzleView.getMargin();
		templateManager.setSeekValueScaled(margin);
		templateManager.setSeekValue(puzzleView.getCellRound());
	}

	/**
	 * Leaves at once when the collage matches its last save (through an ad or finish); otherwise
	 * asks whether to save.
	 */
	public void confirmExit() {
		if (!isSavingPending()) {
			showDialog(DIALOG_EXIT);
		} else {
			hideEditMenus();
			if (adManager.loadConfig("PuzzleActivity")
					&& adManager.isAdReady(AdManager2.AdTrigger.autoReview)) {
				adManager.showAd(true, AdManager2.AdTrigger.autoReview);
			} else {
				finish();
			}
		}
	}

	/**
	 * Keeps at most MAX_PHOTOS paths: a list of 9 keeps its first 7, and the intent's list is
	 * cleared. imagePaths is always a separate copy of originalPaths.
	 */
	private void loadImagePaths(Intent data) {
		ArrayList<String> temp = data.getStringArrayListExtra("image_paths");
		if (temp != null) {
			if (temp.size() <= MAX_PHOTOS) {
				originalPaths = temp;
			} else {
				originalPaths = new ArrayList<String>(temp.subList(0, MAX_PHOTOS));
				temp.clear();
			}
			imagePaths = new ArrayList<String>(originalPaths);
		}
	}

	/**
	 * Locks or unlocks the three mode tabs. Locking shows the loading view; unlocking hides both
	 * progress views.
	 */
	private void setButtonsEnabled(boolean enabled) {
		Button templateTab = (Button) findViewById(R.id.puzzle_tab_template);
		Button freedomTab = (Button) findViewById(R.id.puzzle_tab_freedom);
		Button joinTab = (Button) findViewById(R.id.puzzle_tab_join);
		if (templateTab == null) {
			return;
		}
		templateTab.setClickable(enabled);
		freedomTab.setClickable(enabled);
		joinTab.setClickable(enabled);
		if (!enabled) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.INVISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}

	private void animateCellSwap(int index1, int index2) {
		CropImageView cell1 = puzzleView.getCell(index1);
		CropImageView cell2 = puzzleView.getCell(index2);
		puzzleAnimator.animateSwap(cell1, cell2);
		animHandler.sendEmptyMessage(500);
	}

	/**
	 * Creates the drawer that renders the saved image for the mode, with the canvas size, screen
	 * size and bounds copied. SaveThread calls it at the start of every save.
	 */
	private void createZoomAnimator(int mode) {
		if (canvasLayout == null) {
			return;
		}
		CanvasInfo info = new CanvasInfo();
		info.width = canvasLayout.width;
		info.height = canvasLayout.height;
		info.baseWidth = frameWidth;
		info.baseHeight = frameHeight;
		info.bounds = new Rect(canvasLayout.bounds);
		if (mode == FRAME_PUZZLE_LAYOUT) {
			rendererTask = new RotatedCollageDrawer(info, puzzleView, imagePaths);
		} else if (mode == FRAME_PUZLE_NORMAL) {
			rendererTask = new RoundedCollageDrawer(info, puzzleView, imagePaths);
		} else {
			rendererTask = new RoundCornerRenderer(info, puzzleView, imagePaths);
		}
		rendererTask.setCallback(layoutListenerImpl);
	}

	private void checkStyleButton(int layoutMode) {
		RadioButton templateTab = (RadioButton) findViewById(R.id.puzzle_tab_template);
		RadioButton freedomTab = (RadioButton) findViewById(R.id.puzzle_tab_freedom);
		RadioButton joinTab = (RadioButton) findViewById(R.id.puzzle_tab_join);
		if (layoutMode == FRAME_PUZZLE_MORE) {
			if (templateTab != null) {
				templateTab.setChecked(true);
			}
		} else if (layoutMode == FRAME_PUZZLE_LAYOUT) {
			if (freedomTab != null) {
				freedomTab.setChecked(true);
			}
		} else if (layoutMode == FRAME_PUZLE_NORMAL && joinTab != null) {
			joinTab.setChecked(true);
		}
	}

	/**
	 * Tears down the old cell view. When switching, the cells are snapshotted first for the
	 * animation; the view is removed from whichever container holds it and the original photo
	 * order is restored.
	 */
	private void switchMode(int newMode) {
		progressView.setVisibility(View.VISIBLE);
		setButtonsEnabled(false);
		setTouchHelperEnabled(false);
		if (puzzleView != null && switchingMode) {
			showOneCell();
		}
		layoutMode = newMode;
		if (puzzleView != null) {
			if (puzzleView instanceof ScrollPuzzleLayout) {
				scrollContainer.removeView(puzzleView);
			} else {
				cellContainer.removeView(puzzleView);
			}
			puzzleView.clearCells();
		}
		recycleDeletedBitmaps();
		// Entering or leaving strip mode recycles the bitmaps of photos wider than 2:1, so the
		// loader decodes them again with the new mode's scaling.
		if (newMode == FRAME_PUZLE_NORMAL || lastLayoutMode == FRAME_PUZLE_NORMAL) {
			for (int i = 0; i < imagePaths.size(); i++) {
				BitmapHelper.ImageSize size = BitmapHelper.getImageSize(imagePaths.get(i));
				if (size.width * 1.0F / size.height > 2.0F) {
					Bitmap lastBitmap = bitmaps.get(i);
					if (lastBitmap != null) {
						lastBitmap.recycle();
					}
				}
			}
		}
		toolbarView.setVisibility(View.GONE);
	}

	private void setCellsVisibility(int visibility) {
		for (int i = 0; i < imagePaths.size(); i++) {
			puzzleView.getCell(i).setVisibility(visibility);
		}
	}

	/**
	 * Builds the cell view for the mode and puts it in the scroll container for strip mode or the
	 * cell container otherwise. It keeps the grid's arrangement index across freeform mode, and
	 * sets up the frame bitmaps, layout and selection for it.
	 */
	private void setupMode(int mode) {
		switchMode(mode);
		if (mode == FRAME_PUZZLE_LAYOUT) {
			templateManager.loadFreedomAsync();
			puzzleView = new DrawOrderCollage(this);
			savedLayoutIndex = selectedIndex;
			randomizeLayout();
			puzzleAnimator.setBackgroundViews(collageView, collageBackground);
		} else if (mode == FRAME_PUZLE_NORMAL) {
			templateManager.loadInnerAsync();
			puzzleView = new ScrollPuzzleLayout(this);
			if (savedLayoutIndex != -1) {
				selectedIndex = savedLayoutIndex;
			}
			((ScrollPuzzleLayout) puzzleView).setScrollView(scrollView);
			((ScrollPuzzleLayout) puzzleView).setScrollContainer(scrollContainer);
			puzzleAnimator.setBackgroundViews(scrollCollageView, scrollBackground);
		} else {
			imagePaths.size();
			templateManager.loadInnerAsync();
			puzzleView = new PuzzleTemplateView(this);
			if (savedLayoutIndex != -1) {
				selectedIndex = savedLayoutIndex;
			}
			puzzleAnimator.setBackgroundViews(collageView, collageBackground);
		}
		// currentSource is saved when freeform mode is entered and restored when it is left.
		// lastLayoutMode still names the previous mode here because the canvas is rebuilt later.
		if (lastLayoutMode == FRAME_PUZZLE_LAYOUT) {
			currentSource = previousSource;
		}
		if (layoutMode == FRAME_PUZZLE_LAYOUT) {
			previousSource = currentSource;
			currentSource = 3;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP;
		if (puzzleView instanceof ScrollPuzzleLayout) {
			scrollView.setVisibility(View.VISIBLE);
			cellContainer.setVisibility(View.GONE);
			params.gravity = Gravity.CENTER;
			scrollContainer.addView(puzzleView, params);
			scrollView.scrollTo(0, 0);
		} else {
			cellContainer.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			params.gravity = Gravity.CENTER;
			cellContainer.addView(puzzleView, params);
		}
		// Cells are hidden when there is a captured layout to animate from during a switch.
		puzzleView.onCellTapped(imagePaths.size());
		if (!cellRects.isEmpty() && switchingMode) {
			setCellsVisibility(View.INVISIBLE);
		}
		puzzleView.setOnPuzzleListener(puzzleListener);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		detectView = new DetectView(this);
		frameContainer.addView(detectView, 0, params2);
		detectView.setOnDetectListener(new DetectView.OnDetectListener() {
			@Override
			public void onDetect() {
				scheduleRefresh();
				canSave = true;
				needsRefresh = true;
			}
		});
		firstLoad = true;
		loadFrameBitmaps();
		resetForLayout();
		clampSelectedIndex();
	}

	public void setSaveClickable(boolean canSave) {
		saveButton.setClickable(canSave);
	}

	/**
	 * Only grid mode has an edit state. Opening locks touches on the grid; any other call closes
	 * it and disables dragging.
	 */
	private synchronized void setEditMode(boolean expanded) {
		if (layoutMode == FRAME_PUZZLE_MORE) {
			PuzzleTemplateView gridView = (PuzzleTemplateView) puzzleView;
			if (!editModeOn && expanded) {
				editModeOn = true;
				unusedHook(true);
				gridView.setTouchLocked(true);
			} else {
				editModeOn = false;
				unusedHook(false);
				gridView.setDragEnabled(false);
			}
		}
	}

	/**
	 * Grid and strip modes render the collage renderer at the screen frame size into a new bitmap.
	 * Freeform mode draws the chosen background, either a built-in picture or an added image at
	 * combined index minus the built-in count. Memory or other errors are logged and return null;
	 * a non-positive size also returns null.
	 */
	public Bitmap createFrameBitmap(int width, int height) {
		Bitmap bitmap = null;
		if (width > 0 && height > 0) {
			try {
				if (layoutMode != FRAME_PUZZLE_LAYOUT) {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.save();
					canvas.restore();
					collageRenderer.drawCollage(canvas, frameWidth, frameHeight);
					canvas.save();
				} else if (selectedExtra < templateManager.getFreedomPaths().size()) {
					String path = templateManager.getFreedomPath(selectedExtra);
					if (!path.contains(Environment.getExternalStorageDirectory().getPath())) {
						Bitmap source = BitmapUtils.loadAsset(this, path);
						if (source != null) {
							int sourceWidth = source.getWidth();
							int sourceHeight = source.getHeight();
							int scaledByWidth = sourceWidth * height;
							int scaledByHeight = width * sourceHeight;
							// grow one side so the frame keeps the source's aspect ratio
							if (scaledByWidth > scaledByHeight) {
								width = scaledByWidth / sourceHeight;
							} else {
								height = scaledByHeight / sourceWidth;
							}
							bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							new Canvas(bitmap).drawBitmap(source, new Rect(0, 0, sourceWidth, sourceHeight),
									new Rect(0, 0, width, height), null);
							source.recycle();
						}
					} else {
						bitmap = BitmapUtils.decodeFitted(path, width, height);
					}
				} else if (extraPaths != null && !extraPaths.isEmpty()) {
					int index = selectedExtra - templateManager.getFreedomPaths().size();
					bitmap = BitmapUtils.decodeFitted(extraPaths.get(index), width, height);
				}
			} catch (OutOfMemoryError e) {
				Logger.error("PuzzleActivity", "getFrameBitmap " + e.getMessage());
			} catch (Exception e) {
				Logger.error("PuzzleActivity", "getFrameBitmap " + e.getMessage());
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * true closes any drag overlay through finishOverlay; false removes it.
	 */
	private void setTouchHelperEnabled(boolean enabled) {
		if (touchHelper != null) {
			if (enabled) {
				touchHelper.finishOverlay();
			} else {
				touchHelper.removeOverlay();
			}
		}
	}

	/**
	 * Swaps the data first. In grid mode each cell then takes the other's matrix, rotation records
	 * and image size, so every photo keeps its crop and rotation as it moves, and both indexes are
	 * recorded for recycleDeletedBitmaps. Strip mode swaps the scale states and relays out. Zoom
	 * flags are swapped in every mode.
	 */
	private void swapCells(int movingIndex, int swapIndex) {
		CropImageView cell1 = puzzleView.getCell(movingIndex);
		CropImageView cell2 = puzzleView.getCell(swapIndex);
		Bitmap map1 = bitmaps.get(movingIndex);
		Bitmap map2 = bitmaps.get(swapIndex);
		swapCellData(movingIndex, swapIndex);
		boolean scaledMode = cell1.isZoomIn();
		boolean zoomMode = cell2.isZoomIn();
		if (layoutMode == FRAME_PUZZLE_MORE) {
			puzzleView.setKeepCellsState(true);
			Matrix matrix1 = new Matrix(cell1.getCurMatrix());
			Matrix matrix2 = new Matrix(cell2.getCurMatrix());
			CollageCellView tile1 = (CollageCellView) cell1;
			CollageCellView tile2 = (CollageCellView) cell2;
			ArrayList<Float> records1 = tile1.getRotateRecords();
			ArrayList<Float> records2 = tile2.getRotateRecords();
			tile1.resetRotation();
			tile2.resetRotation();
			tile1.restoreRotateRecords(records2);
			tile2.restoreRotateRecords(records1);
			puzzleView.setPhotos(bitmaps, imagePaths, false);
			// map1 and map2 were read before the swap, so cell1, now showing map2, takes map2's
			// size.
			cell1.setImageSize(map2.getWidth(), map2.getHeight());
			cell2.setImageSize(map1.getWidth(), map1.getHeight());
			cell1.setCurMatrix(matrix2);
			cell2.setCurMatrix(matrix1);
			cell1.reset(true);
			cell2.reset(true);
			animateCellSwap(movingIndex, swapIndex);
			if (!swappedCells.contains(movingIndex)) {
				swappedCells.add(Integer.valueOf(movingIndex));
			}
			if (!swappedCells.contains(swapIndex)) {
				swappedCells.add(Integer.valueOf(swapIndex));
			}
		} else if (layoutMode == FRAME_PUZLE_NORMAL) {
			FlipImageView flip1 = (FlipImageView) cell1;
			FlipImageView flip2 = (FlipImageView) cell2;
			int firstScaleState = flip1.getScaleState();
			flip1.setscaleState(flip2.getScaleState());
			flip2.setscaleState(firstScaleState);
			puzzleView.setKeepCellsState(true);
			updateCellLayout();
			puzzleView.setPhotos(bitmaps, imagePaths, false);
		}
		cell1.setZoom(zoomMode);
		cell2.setZoom(scaledMode);
	}

	/**
	 * Action codes from the cell menus: 0 and 6 close the menus, 1 deletes the cell, 2 replaces
	 * its image, 3 rotates it 90 degrees, 4 flips it vertically and 5 flips it horizontally.
	 */
	private void onCellAction(int expandMode, int cellIndex) {
		switch (expandMode) {
		case 0:
		case 6:
			hideEditMenus();
			break;
		case 1: {
			// delete the cell
			hasPendingChange = false;
			puzzleView.needsLayout = false;
			setTouchHelperEnabled(false);
			hideEditMenus();
			// An entry is removed from all four lists so they stay index-aligned; the bitmaps are
			// recycled only after the view has dropped the cell.
			Bitmap thumb = thumbnails.remove(cellIndex);
			Bitmap map = bitmaps.remove(cellIndex);
			imagePaths.remove(cellIndex);
			originalPaths.remove(cellIndex);
			puzzleView.removeCell(cellIndex);
			// Grid mode rebuilds the remaining cells with the animation; the other modes relay out
			// at once.
			if (layoutMode == FRAME_PUZZLE_MORE) {
				hasPendingChange = false;
				isAnimating = true;
				cellsChanged = true;
				updateCellsState();
				showOneCell();
				setCellsVisibility(View.INVISIBLE);
				needsRefresh = true;
				mainHandler.removeMessages(MSG_APPLY_FRAME_SIZE);
				mainHandler.sendEmptyMessage(MSG_APPLY_FRAME_SIZE);
				imagePaths.size();
			} else {
				if (layoutMode == FRAME_PUZZLE_LAYOUT) {
					puzzleView.markLayoutDirty();
				}
				updateLayoutViews();
				updateCellLayout();
				cellsChanged = true;
				updateCellsState();
			}
			BitmapHelper.recycleBitmap(thumb);
			BitmapHelper.recycleBitmap(map);
			initTouchHelper();
			clampSelectedIndex();
			break;
		}
		case 2: {
			// replace the cell image
			hasPendingChange = false;
			hideEditMenus();
			replacingCellIndex = cellIndex;
			activityResumed = false;
			Intent intent = new Intent();
			intent.setClass(this, LoadPictureActivity.class);
			intent.putExtra("fromPuzzle", true);
			intent.putExtra("intoMileRo", true);
			if (imageFolder != null) {
				intent.putExtra("image_folder", imageFolder);
			}
			intent.putExtra("selectOne", true);
			startActivityForResult(intent, 255);
			break;
		}
		case 3: {
			toolbarView.setVisibility(View.VISIBLE);
			hasPendingChange = false;
			CropImageView cv = puzzleView.getCell(cellIndex);
			cv.rotate90();
			puzzleView.setKeepCellsState(true);
			if (layoutMode == FRAME_PUZZLE_MORE) {
				((CollageCellView) cv).recordRotation(90.0F);
			}
			break;
		}
		case 4: {
			toolbarView.setVisibility(View.VISIBLE);
			hasPendingChange = false;
			CropImageView cv = puzzleView.getCell(cellIndex);
			cv.flipVertical();
			puzzleView.setKeepCellsState(true);
			if (layoutMode == FRAME_PUZZLE_MORE) {
				((CollageCellView) cv).recordRotation(-1.0F);
			} else if (layoutMode == FRAME_PUZLE_NORMAL) {
				((FlipImageView) cv).toggleFlipY();
			}
			break;
		}
		case 5: {
			toolbarView.setVisibility(View.VISIBLE);
			hasPendingChange = false;
			CropImageView cv = puzzleView.getCell(cellIndex);
			cv.flipHorizontal();
			puzzleView.setKeepCellsState(true);
			if (layoutMode == FRAME_PUZZLE_MORE) {
				((CollageCellView) cv).recordRotation(-1.0F);
			} else if (layoutMode == FRAME_PUZLE_NORMAL) {
				((FlipImageView) cv).toggleFlipX();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A cell's rectangle inside its parent, from its margins and fixed size in the layout params.
	 */
	private Rect getCellRect(View view) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		int left = params.leftMargin;
		int top = params.topMargin;
		int right = params.width + left;
		int bottom = params.height + top;
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Swaps the path, full bitmap and thumbnail together so the three lists stay aligned.
	 */
	private void swapCellData(int index1, int index2) {
		String path1 = imagePaths.get(index1);
		String path2 = imagePaths.get(index2);
		Bitmap bitmap1 = bitmaps.get(index1);
		Bitmap bitmap2 = bitmaps.get(index2);
		Bitmap thumb1 = thumbnails.get(index1);
		Bitmap thumb2 = thumbnails.get(index2);
		imagePaths.set(index1, path2);
		imagePaths.set(index2, path1);
		bitmaps.set(index1, bitmap2);
		bitmaps.set(index2, bitmap1);
		thumbnails.set(index1, thumb2);
		thumbnails.set(index2, thumb1);
	}

	/**
	 * When the last save still matches, no new save is made; canSave is cleared and the task's
	 * done message is posted so handleDialogResult runs its action. Otherwise the progress dialog
	 * and a snapshot appear and a save starts after 500 ms, or the task is queued when a save is
	 * already running.
	 */
	public void checkTaskId(int taskId) {
		if (isSavingPending()) {
			canSave = false;
			if (taskId == TASK_OPEN_GALLERY) {
				mainHandler.removeMessages(MSG_OPEN_GALLERY_DONE);
				mainHandler.sendEmptyMessage(MSG_OPEN_GALLERY_DONE);
			} else if (taskId == TASK_SHARE) {
				mainHandler.removeMessages(MSG_SHARE_DONE);
				mainHandler.sendEmptyMessage(MSG_SHARE_DONE);
			} else if (taskId == TASK_SAVE_AND_EXIT) {
				mainHandler.removeMessages(MSG_SAVE_AND_EXIT_DONE);
				mainHandler.sendEmptyMessage(MSG_SAVE_AND_EXIT_DONE);
			}
			return;
		}
		puzzleView.setChange(false);
		showDialog(taskId);
		if (saveThreadId == 0L) {
			captureLayoutBitmap();
			saveTaskHandler.sendEmptyMessageDelayed(taskId, 500L);
		} else {
			pendingDialogId = taskId;
			pendingDialogTask = true;
		}
	}

	/**
	 * Looks up the file path in the media provider's "_data" column; returns null when the query
	 * finds no row or fails.
	 */
	private String getRealPath(Uri uri) {
		String path = null;
		try {
			Cursor cursor = getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex("_data"));
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * The offset comes from the side frame's file name, minus 4 with shortFrameFlag and doubled on
	 * screens over 5 inches. It moves the left edge outward in dp, then the same inset is used on
	 * all four sides. With left 60, offset 12, density 2 and a 5.5 inch screen, left becomes 12
	 * and the bounds are 12 in from every edge.
	 */
	private void applyCropOffset(AnimationFrames.Frame frame, Rect rect, String selectedPath) {
		frame.bounds = new Rect(rect);
		int offset = parseFrameOffset(selectedPath);
		if (shortFrameFlag) {
			offset -= 4;
		}
		int scaledOffset = ApplicationUtils.getScreenSizeInches() > 5.0F ? offset * 2 : offset;
		Rect bounds = frame.bounds;
		bounds.left = (int) (bounds.left - scaledOffset * ApplicationUtils.getDensity());
		int left = frame.bounds.left;
		frame.bounds = new Rect(left, left, frame.width - left, frame.height - left);
	}

	/**
	 * Sets the canvas height from the template page's ratio and aligns it to the frame bitmaps. If
	 * that gives the same size as before the page change, one least-common-multiple step of the
	 * two bitmaps' sizes is added in each direction. The bounds are then reset to an even inset
	 * equal to the current left edge.
	 */
	private AnimationFrames.Frame applyFrameSize2(AnimationFrames.Frame animationFrame) {
		if (frameBitmap != null && frameOverlayBitmap != null) {
			RatioIcon info = templateManager.getPageInfo(selectedTemplate);
			animationFrame.height = animationFrame.width * info.getHeight() / info.getWidth();
			frameSize = CollageBuilder.alignPosition(animationFrame.width, animationFrame.height,
					frameBitmap.getWidth(), frameBitmap.getHeight(),
					frameOverlayBitmap.getWidth(), frameOverlayBitmap.getHeight());
			if (previousFrameSize != null && frameSize.isSameSize(previousFrameSize)) {
				int dw = CollageBuilder.lcm(frameBitmap.getWidth(), frameOverlayBitmap.getWidth());
				int dh = CollageBuilder.lcm(frameBitmap.getHeight(), frameOverlayBitmap.getHeight());
				frameSize.width += dw;
				frameSize.height += dh;
			}
			animationFrame.width = frameSize.width;
			animationFrame.height = frameSize.height;
		}
		int margin = animationFrame.bounds.left;
		animationFrame.bounds = new Rect(margin, margin, animationFrame.width - margin,
				animationFrame.height - margin);
		return animationFrame;
	}

	// the offset is the first two digits of the last "_" part of a three part name
	private int parseFrameOffset(String frameLayout) {
		String[] parts = frameLayout.split("_");
		return parts.length == 3 ? Integer.parseInt(parts[parts.length - 1].substring(0, 2)) : 0;
	}

	/**
	 * width and height only give the ratio: a 3 by 4 page on a 1200 wide canvas makes it 1600
	 * tall. When keepCells is set, the layout is marked dirty before and after updateLayoutViews,
	 * and after it only if no mode switch is running.
	 */
	private void resize(int width, int height, boolean pendingMode) {
		AnimationFrames.Frame frame = canvasLayout;
		frame.height = frame.width * height / width;
		applyFrameSize2(frame);
		canvasLayout = frame;
		if (pendingMode) {
			puzzleView.markLayoutDirty();
		}
		updateLayoutViews();
		if (pendingMode && !switchingMode) {
			puzzleView.markLayoutDirty();
		}
		updateCellLayout();
	}

	/**
	 * Freeform mode draws only the background, with no overlay.
	 */
	private void setCollageFrames(CollageImageView view) {
		if (layoutMode != FRAME_PUZZLE_LAYOUT) {
			view.setFrame(frameBitmap, frameOverlayBitmap);
		} else {
			view.setFrame(frameBitmap, null);
		}
	}

	/**
	 * A zero width or height leaves the view unchanged. The result is always true.
	 */
	private boolean setViewSize(View view, int w, int h) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (params != null && w != 0 && h != 0) {
			params.width = w;
			params.height = h;
			view.setLayoutParams(params);
		}
		return true;
	}

	/**
	 * A non-zero option index also refreshes the layout. The share popup is built on this
	 * activity's handler, which later receives MSG_SHARE_POPUP_READY.
	 */
	private void startCollageAction(String path, int index) {
		if (index != 0) {
			needsRefresh = true;
			isPaused = false;
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
		}
		new ArrayList<String>().add(path);
		if (sharePopupDelay == 20000) {
			shareHelper = new SharePopup(rootLayout, (ViewGroup) findViewById(R.id.top_bar), this, mainHandler);
			shareHelper.show();
		}
	}

	/**
	 * Each slot is nulled before its bitmap is recycled, so the list keeps its size and never
	 * holds a recycled reference.
	 */
	private void recycleBitmaps(List<Bitmap> list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Bitmap bitmap = list.get(i);
				list.set(i, null);
				BitmapHelper.recycleBitmap(bitmap);
			}
		}
	}

	/**
	 * canSave false means the save succeeded or was not needed, so the task's action runs:
	 * gallery, share, or exit. After a failed or cancelled save, only save-and-exit still leaves;
	 * the layout is rebuilt either way.
	 */
	public void handleDialogResult(Message msg, int dialogId) {
		try {
			dismissDialog(dialogId);
		} catch (IllegalArgumentException e) {
			// the dialog was not shown
		}
		hideSnapshot();
		if (!canSave) {
			if (dialogId == TASK_OPEN_GALLERY) {
				openGallery();
			} else if (dialogId == TASK_SHARE) {
				startCollageAction(savedPath, savedPathIndex);
			} else if (dialogId == TASK_SAVE_AND_EXIT) {
				if (adManager.loadConfig("PuzzleActivity")
						&& adManager.isAdReady(AdManager2.AdTrigger.autoReview)) {
					adManager.showAd(true, AdManager2.AdTrigger.autoReview);
				} else {
					finish();
				}
			}
		} else {
			if (dialogId == TASK_SAVE_AND_EXIT) {
				if (adManager.loadConfig("PuzzleActivity")
						&& adManager.isAdReady(AdManager2.AdTrigger.autoReview)) {
					adManager.showAd(true, AdManager2.AdTrigger.autoReview);
				} else {
					finish();
				}
			}
			needsRefresh = true;
			isPaused = false;
			mainHandler.removeMessages(MSG_REFRESH_LAYOUT);
			mainHandler.sendEmptyMessage(MSG_REFRESH_LAYOUT);
		}
	}

	private void unusedHook(boolean expanded) {
	}

	/**
	 * Decodes missing full bitmaps off the main thread and stops between images when paused or
	 * when a save starts. A path that appears twice is decoded once and copied, as ARGB_8888 on
	 * high-end devices and RGB_565 otherwise. Completion is posted only when the loop was not
	 * interrupted.
	 */
	class ImageLoadThread extends Thread {
		@Override
		public void run() {
			HashMap<String, Integer> positionMap = new HashMap<String, Integer>();
			imageThreadRunning = true;
			Logger.info("PuzzleActivity", "ImageThread run");
			for (int i = 0; !isPaused && i < imagePaths.size() && saveThreadId == 0L; i++) {
				Bitmap bp = bitmaps.get(i);
				if (bp == null || bp.isRecycled()) {
					String path = imagePaths.get(i);
					Integer index = positionMap.get(path);
					if (index == null) {
						bp = BitmapUtils.loadScaledBitmap(path, layoutMode);
						positionMap.put(path, i);
					} else {
						// the same image was loaded before, copy it
						Bitmap lastBitmap = bitmaps.get(index);
						if (lastBitmap != null && !lastBitmap.isRecycled()) {
							if (ApplicationUtils.isHighEndDevice()) {
								bp = lastBitmap.copy(Bitmap.Config.ARGB_8888, true);
							} else {
								bp = lastBitmap.copy(Bitmap.Config.RGB_565, true);
							}
						}
					}
					bitmaps.set(i, bp);
				}
			}
			positionMap.clear();
			if (!isPaused && saveThreadId == 0L && mainHandler != null) {
				mainHandler.removeMessages(MSG_IMAGES_LOADED);
				mainHandler.sendEmptyMessageDelayed(MSG_IMAGES_LOADED, 100L);
			}
		}
	}

	/**
	 * Renders and writes the collage for one task id, then reports back through mainHandler. Its
	 * thread id, stored in saveThreadId, must still match at each step or the result is thrown
	 * away.
	 */
	class SaveThread extends Thread {
		int frameAction;

		public SaveThread(int dialogId) {
			frameAction = dialogId;
		}

		// returns true when the collage was drawn and saved by this thread
		private synchronized boolean saveCollage(int dialogId) {
			boolean valid = true;
			boolean hasBackground = false;
			boolean readyToSave = false;
			String path = null;
			Bitmap imageBitmap = null;
			try {
				// Freeform mode first draws the background at canvas size and then makes a canvas
				// on it; the other modes let the drawer build the canvas from the frame bitmaps.
				createZoomAnimator(layoutMode);
				boolean canDraw;
				if (layoutMode == FRAME_PUZZLE_LAYOUT) {
					Logger.debug("PuzzleActivity", "before init imageBitmap");
					imageBitmap = createFrameBitmap(canvasLayout.width, canvasLayout.height);
					if (imageBitmap != null) {
						hasBackground = true;
						Logger.debug("PuzzleActivity", "background size : "
								+ imageBitmap.getWidth() + "*" + imageBitmap.getHeight());
					}
					canDraw = saveThreadId == getId() && hasBackground;
					if (canDraw) {
						Logger.debug("PuzzleActivity", "after init imageBitmap");
						drawCanvas = rendererTask.createCanvas(imageBitmap);
					}
				} else {
					drawCanvas = rendererTask.drawCollage(frameBitmap, frameOverlayBitmap, 0xffffff);
					canDraw = true;
				}
				if (canDraw) {
					drawCanvas.setDrawFilter(drawFilter);
					drawCanvas.save();
					Logger.debug("PuzzleActivity", "before drawGrid");
					int grids = imagePaths.size();
					// drawCells returns how many cells it drew; a count other than the photo count
					// marks the save as failed, though the image is still written.
					if (rendererTask.drawCells(drawPaint, drawCanvas) != grids) {
						valid = false;
					}
					readyToSave = true;
				} else {
					valid = hasBackground;
				}
			} catch (OutOfMemoryError e) {
				valid = hasBackground;
			} catch (Exception e) {
				e.printStackTrace();
				valid = hasBackground;
			}
			if (readyToSave) {
				try {
					Logger.debug("PuzzleActivity", "after drawGrid");
					drawCanvas.restore();
					if (saveThreadId == getId() && valid) {
						Logger.debug("PuzzleActivity", "before saveImage");
						int format = MediaStorage.jpgType;
						// Strip mode uses the storage helper's jpegType and the other modes its
						// jpgType.
						if (layoutMode == FRAME_PUZLE_NORMAL) {
							format = MediaStorage.jpegType;
						}
						path = MediaStorage.createPhotoPath(format);
						valid = rendererTask.saveImage(imageBitmap, path, format);
						Logger.debug("PuzzleActivity", "after saveImage");
						if (saveThreadId == getId() && valid) {
							savedPath = path;
							rendererTask.insertIntoDatabase(path);
							Logger.debug("PuzzleActivity", "DataBaseHelper success = " + valid);
						}
					}
				} catch (OutOfMemoryError e) {
					// the image could not be written
					valid = false;
				} catch (Exception e) {
					e.printStackTrace();
					valid = false;
				}
			}
			Logger.debug("PuzzleActivity", "while is over");
			// A save cancelled meanwhile deletes what it wrote and reports failure.
			if (saveThreadId != Thread.currentThread().getId()) {
				FileUtils.deleteDirectory(path);
				valid = false;
			}
			if (valid) {
				if (imageBitmap != null) {
					BitmapHelper.scaleInside(imageBitmap, imageBitmap.getWidth() / 3,
							imageBitmap.getHeight() / 3);
					BitmapHelper.recycleBitmap(imageBitmap);
				}
			} else {
				BitmapHelper.recycleBitmap(imageBitmap);
			}
			return valid;
		}

		/**
		 * Claims saveThreadId, stores the result as hasPendingChange (true means the collage
		 * matches the new file) and its inverse in canSave, then releases the id. A queued task is
		 * reposted ahead of this thread's own done message; MSG_SAVE_FINISHED is posted after
		 * every run.
		 */
		@Override
		public void run() {
			saveThreadId = getId();
			hasPendingChange = saveCollage(frameAction);
			canSave = !hasPendingChange;
			saveThreadId = 0L;
			if (mainHandler != null) {
				if (pendingDialogTask) {
					mainHandler.removeMessages(pendingDialogId);
					mainHandler.sendEmptyMessage(pendingDialogId);
					pendingDialogTask = false;
				} else if (frameAction == TASK_OPEN_GALLERY) {
					mainHandler.removeMessages(MSG_OPEN_GALLERY_DONE);
					mainHandler.sendEmptyMessage(MSG_OPEN_GALLERY_DONE);
				} else if (frameAction == TASK_SHARE) {
					mainHandler.removeMessages(MSG_SHARE_DONE);
					mainHandler.sendEmptyMessage(MSG_SHARE_DONE);
				} else if (frameAction == TASK_SAVE_AND_EXIT) {
					mainHandler.removeMessages(MSG_SAVE_AND_EXIT_DONE);
					mainHandler.sendEmptyMessage(MSG_SAVE_AND_EXIT_DONE);
				}
				mainHandler.removeMessages(MSG_SAVE_FINISHED);
				mainHandler.sendEmptyMessage(MSG_SAVE_FINISHED);
			}
		}
	}
}
