/*
 * Runs the photo editing screen. It takes an image path from the launching intent or from a picker
 * activity, builds a PhotoEditor on that file, and turns tab, tool and toolbar clicks into editor
 * calls. Tab clicks swap the tool panel and play the bottom-panel animations, while EditToolbar
 * reports selection changes that pair onExitMode with onEnterMode. Seek-bar and tilt-shift updates
 * are debounced through the Handler, so the editor only gets the latest value. Editor callbacks
 * (onEditChanged, onPathChanged, onDecoded, onSaved) toggle the touch blocker and decide through
 * finishWithResult how the screen closes.
 */
package milero.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.advertisement.AdManager2;
import app.effect.EffectManager;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.dialog.BaseDialog;
import app.dialog.ChoiceDialog2;
import app.dialog.MessageDialog;
import app.share.popup.SharePopup;

import com.talmetec.AnalyticsUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import milero.activity.crop.CropView;
import milero.activity.crop.EditItem;
import milero.activity.crop.EditToolbar;
import milero.activity.crop.PhotoEditor;
import milero.activity.crop.TiltShiftView;
import milero.activity.overlay.ShapeOverlay;
import milero.activity.overlay.ShapeState;
import milero.gallery.NewGalleryActivity;

public class EditActivity extends BaseActivity implements EditToolbar.SelectionListener, PhotoEditor.EditorListener,
		View.OnClickListener, CropView.CropCallback, ShapeOverlay.OnStateChangeListener {

	/**
	 * MIME types for the jpg, bmp and png extensions. loadImageFromIntent filters incoming files
	 * against this list, and onResume passes it to the picker activity.
	 */
	public static final String[] SUPPORTED_MIMES = { MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg"),
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("bmp"),
			MimeTypeMap.getSingleton().getMimeTypeFromExtension("png") };

	/**
	 * Ids handed to showDialog. onCreateDialog builds a two-button message dialog for
	 * DIALOG_NOT_SAVED and a choice dialog for any other id, with the three save buttons only for
	 * DIALOG_EDIT.
	 */
	private static final int DIALOG_NOT_SAVED = 12247023;
	private static final int DIALOG_EDIT = 12247022;
	/**
	 * What codes for ActivityHandler. Senders remove any pending MSG_SEEKBAR_TICK or
	 * MSG_TILTSHIFT_CHANGED before posting a new one, so only the newest value waits in the queue.
	 */
	private static final int MSG_PICTURE_SHARE = 9999;
	private static final int MSG_SEEKBAR_TICK = 924953549;
	private static final int MSG_TILTSHIFT_CHANGED = 924953550;
	private PhotoEditor editor;
	private EditToolbar toolbar;
	private TextView selectedTab;
	private ViewGroup modeContainer;
	private RelativeLayout imageContainer;
	private View editControls, bottomPanel, touchBlocker, subPanel, modePanel;
	private TextView titleView;
	/**
	 * Set when a save is started from one of the dialogs.
	 */
	private boolean saveRequested;

	private ViewGroup rootLayout;

	/**
	 * Makes the layout work in onWindowFocusChanged run once. It becomes true only when the window
	 * has focus and an editor exists, so an earlier focus change without an editor retries later.
	 */
	private boolean focusHandled;
	/**
	 * Screen long side minus the visible frame height, computed on first focus. It is subtracted
	 * from y positions before placing the decolor panel.
	 */
	private int statusBarHeight;
	/**
	 * Tilt-shift shape type: 0 means no shape. It is set from the clicked item's index, or from
	 * the editor's saved ShapeState when the mode is entered again.
	 */
	private int tiltShiftMode;
	/**
	 * Decolor level from the last decolor item. decolorActive lets onTouchIntercept move the
	 * effect point, and resetEditState clears it.
	 */
	private int decolorLevel;
	private boolean decolorActive;
	/**
	 * Layout size of the decolor panel, captured in initViews. onTouchIntercept uses half of each
	 * to centre the panel on the finger.
	 */
	private int floatingWidth;
	private int floatingHeight;

	private SharePopup sharePopup;

	/**
	 * Top of the image container, recorded by hideBottomPanels so showBottomPanels can slide the
	 * image back by the same distance.
	 */
	private float imageTopOffset;
	private CropView cropView;
	private SeekBar intensitySeekBar;
	private TiltShiftView tiltShiftView;
	private View tipView;
	private View decolorPanel;
	private String imagePath;
	private AdManager2 reviewManager;
	private Handler handler;
	/**
	 * Set true by onEditChanged and false after decoding or on first focus.
	 */
	private boolean ready;

	/**
	 * Each tool button carries an EditItem tag, and the switch maps its tool to editor calls.
	 * toolbar.selectView runs after the switch even when the tag is null, so the button still
	 * shows as selected.
	 */
	private final View.OnClickListener toolClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {

			final EditItem item = (EditItem) v.getTag();
			if (null != item) {
				switch (item.getTool()) {
				// Level 0 hides the panel and applies the level directly. A nonzero level with no
				// effect points yet places the floating panel at the centre of the visible rect
				// and seeds a point with 50, 50. Otherwise only the level of the existing points
				// changes.
				case DECOLOR:
					decolorActive = true;
					decolorLevel = item.getIndex();
					if (decolorLevel == 0) {
						if (decolorPanel != null && decolorPanel.getVisibility() != View.GONE) {
							decolorPanel.setVisibility(View.GONE);
						}
						editor.setEffect(decolorLevel);
					} else if (editor.getEffectPoints() == null) {
						final Rect rvr = editor.getVisibleRect();
						if (rvr != null) {
							final int cx = rvr.centerX();
							// statusBarHeight is subtracted here just as onTouchIntercept
							// subtracts it from raw touch y, so both ways of placing the panel
							// agree.
							final int cy = rvr.centerY() - statusBarHeight;
							positionFloatingView(cx, cy);
						}
						editor.applyEffectPoint(decolorLevel, 50, 50, true);
					} else {
						editor.setEffect(decolorLevel);
					}
					break;
				case EFFECT:
					{
						editor.setRotation(item.getLevel());
						final ViewGroup vg = (ViewGroup) v.getParent();
						if (vg != null) {
							toolbar.setEffectScroll(vg.indexOfChild(v));
						}
					}
					break;
				case BEAUTY:
					{
						editor.setSaturation(item.getLevel());
						final ViewGroup vg = (ViewGroup) v.getParent();
						if (vg != null) {
							toolbar.clearPending(vg.indexOfChild(v));
						}
					}
					break;
				case ADJUST:
					{
						// The item index is the adjust type, and types 0 to 3 each pick a thumb
						// drawable. A stored value of Integer.MIN_VALUE means it was never set, so
						// the slider starts at 50. Storing the item as the seek bar's tag lets
						// onStartTrackingTouch learn which type is being dragged.
						final byte adjustType = (byte) item.getIndex();
						int value = editor.readAdjustValue(adjustType);
						if (value == Integer.MIN_VALUE) {
							value = 50;
						}
						if (intensitySeekBar != null) {
							intensitySeekBar.setProgress(value);
							intensitySeekBar.setTag(item);
							int resId = 0;
							switch (adjustType) {
							case 0:
								resId = R.drawable.adjust_thumb_level;
								break;
							case 1:
								resId = R.drawable.adjust_thumb_brightness;
								break;
							case 2:
								resId = R.drawable.adjust_thumb_contrast;
								break;
							case 3:
								resId = R.drawable.adjust_thumb_saturation;
								break;
							}
							intensitySeekBar.setThumb(getResources().getDrawable(resId));
							intensitySeekBar.setVisibility(View.VISIBLE);
						}
						final ViewGroup vg = (ViewGroup) v.getParent();
						if (vg != null) {
							toolbar.setRotateIndex(vg.indexOfChild(v));
						}
					}
					break;
				case ROTATE:
					editor.rotate(item.getLevel());
					break;
				case FLIP:
					editor.flip(item.getWeight());
					break;
				case CROP: {
					// Index -1 clears the crop and hides the crop view. Any other index is refused
					// with a toast when either sampled side is 10 px or less (for example 8x400).
					// Otherwise the crop view covers the image rect, with that index as the crop
					// type.
					if (-1 == item.getIndex()) {
						editor.setCropRect(null, null);
						cropView.setVisibility(View.GONE);
						editor.onPause();
					} else {
						final BitmapHelper.ImageSize size = editor.getSampledSize();
						if (size != null && (size.width <= 10 || size.height <= 10)) {
							showToast(R.string.edit_crop_min);
							toolbar.resetFlipSelection();
						} else {
							final Rect rc = editor.getImageRect();
							cropView.setCropRectChangedByUser(true);
							cropView.setCropRectWithType(rc.left, rc.top, rc.right, rc.bottom, (byte) item.getIndex());
							cropView.setVisibility(View.VISIBLE);
							editor.onResume();
						}
					}
					final ViewGroup vg = (ViewGroup) v.getParent();
					if (vg != null) {
						toolbar.setFlipIndex(vg.indexOfChild(v));
					}
					break;
				}
				case TILTSHIFT: {
					// Any existing overlay is removed first, so at most one TiltShiftView is
					// attached. Mode 0 only clears the editor's tool. A new overlay gets the image
					// rect's size and left/top margins, so its coordinates line up with the
					// displayed image.
					if (tiltShiftView != null) {
						imageContainer.removeView(tiltShiftView);
						tiltShiftView = null;
					}
					tiltShiftMode = item.getIndex();
					if (tiltShiftMode == 0) {
						editor.setCurrentTool(null);
					} else {
						final Rect rc = editor.getImageRect();
						if (rc != null) {
							tiltShiftView = new TiltShiftView(EditActivity.this, item.getIndex(), EditActivity.this, false, null);
							final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rc.width(), rc.height());
							params.leftMargin = rc.left;
							params.topMargin = rc.top;
							imageContainer.addView(tiltShiftView, params);
						}
					}
					break;
				}
				default:
					break;
				}
			}
			toolbar.selectView(v);
		}
	};

	/**
	 * Holds the activity through a WeakReference and turns queued messages into editor calls on
	 * the main thread.
	 */
	private class ActivityHandler extends Handler {

		private final WeakReference<EditActivity> activityRef;

		private ActivityHandler(final EditActivity activity) {
			this.activityRef = new WeakReference<EditActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// Gives the share popup the editor's current image path, then runs its action.
			case MSG_PICTURE_SHARE:
				sharePopup.setImagePath(editor.getImagePath());
				sharePopup.performAction();
				break;
			case MSG_SEEKBAR_TICK: {
				final EditActivity act = activityRef.get();
				if (intensitySeekBar != null && act != null) {
					// arg1 carries the adjust type captured when the drag started. The progress is
					// read when the message is delivered, so the slider's latest position is what
					// gets applied.
					act.editor.setAdjustValue(act.intensitySeekBar.getProgress(), (byte) msg.arg1);
				}
				break;
			}
			case MSG_TILTSHIFT_CHANGED: {
				final EditActivity act = activityRef.get();
				if (act != null) {
					act.editor.setCurrentTool((ShapeState) msg.obj);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * adjustType stays -1 between drags. Only user changes during a drag post ticks: each change
	 * cancels the pending tick and reposts it 40 ms later, so the editor updates once the thumb
	 * pauses for 40 ms.
	 */
	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		private byte adjustType = -1;

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (fromUser && adjustType >= 0) {
				if (handler.hasMessages(MSG_SEEKBAR_TICK))
					handler.removeMessages(MSG_SEEKBAR_TICK);
				handler.sendMessageDelayed(handler.obtainMessage(MSG_SEEKBAR_TICK, adjustType, 0), 40);
			}
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			final EditItem item = (EditItem) seekBar.getTag();
			if (item != null) {
				adjustType = (byte) item.getIndex();
			}
		}

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			// If a tick is still pending when the finger lifts, it is sent at once so the final
			// position is not lost. Then the type resets to -1.
			if (handler.hasMessages(MSG_SEEKBAR_TICK)) {
				handler.removeMessages(MSG_SEEKBAR_TICK);
				handler.sendMessage(handler.obtainMessage(MSG_SEEKBAR_TICK, adjustType, 0));
			}
			adjustType = -1;
		}
	};

	/**
	 * Requires the path to name an existing file, then builds a PhotoEditor on the viewImage
	 * ImageView with this activity's handler and listener. A missing file or an IOException shows
	 * the load-error toast and returns false, and every caller then closes the screen.
	 */
	private boolean initEditor() {
		if (imagePath != null && new File(imagePath).exists()) {
			try {
				editor = new PhotoEditor((ImageView) findViewById(R.id.viewImage), imagePath, handler, this);
				updateEditButtons();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only result code 1 from the picker counts as a selection. Any other code, or a picked
		// image that fails to load, closes the screen with a failure result.
		if (resultCode == 1) {
			loadImageFromIntent(data);
			if (initEditor()) {
				return;
			}
		}
		finishWithResult(false);
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		switch (id) {
		// If there are undo steps, the user is asked whether to save. Otherwise the screen closes,
		// reporting success only if a saved copy already exists.
		case R.id.back:
			if (editor.hasUndo()) {
				showDialog(DIALOG_NOT_SAVED);
			} else {
				finishWithResult(!editor.hasNoSavedCopy());
			}
			break;
		// Commits a pending crop grid and drops the tilt-shift overlay, then saveHistory and
		// reset. This makes the current result the new starting point before returning to the main
		// panel.
		case R.id.more_edit:
			{
				final Rect cropRect = takeGridRect();
				if (cropRect != null) {
					editor.setCropRect(cropRect, cropView.getCurrentCropType());
				}
				if (tiltShiftView != null) {
					imageContainer.removeView(tiltShiftView);
					tiltShiftView = null;
				}
				editor.saveHistory();
				editor.reset();
				updateEditButtons();
				resetEditState();
			}
			break;
		// Writes only when edits exist and no saved copy does yet; saveImage(true) passes false on
		// to editor.saveImage. Every other case closes the screen at once.
		case R.id.save:
			AnalyticsUtil.logAnalyticsGroupEvent("Edit", "save");
			if (editor.hasNoSavedCopy() && editor.hasUndo()) {
				saveImage(true);
			} else {
				finishWithResult(!editor.hasNoSavedCopy());
			}
			break;
		case R.id.undo:
			if (editor.hasUndo()) {
				editor.undo();
				editor.reset();
				updateEditButtons();
			}
			break;
		case R.id.redo:
			if (editor.hasRedo()) {
				editor.redo();
				editor.reset();
				updateEditButtons();
			}
			break;
		// Every mode tab hides the undo/redo controls and the bottom panels, then shows the tab's
		// label as the title and builds its panel.
		case R.id.tab_adjust:
		case R.id.tab_crop:
		case R.id.tab_decolor:
		case R.id.tab_effects:
		case R.id.tab_rotate:
		case R.id.tab_tiltshift:
			editControls.setVisibility(View.GONE);
			hideBottomPanels();
			if (v instanceof TextView) {
				final TextView modeTab = (TextView) v;
				titleView.setText(modeTab.getText());
				switchMode(modeTab);
			}
			break;
		// takeGridRect is called only to hide the crop grid; its rect is discarded. The overlay is
		// removed, and the editor resets and reloads with false before redrawing.
		case R.id.reset:
			takeGridRect();
			if (tiltShiftView != null) {
				imageContainer.removeView(tiltShiftView);
				tiltShiftView = null;
			}
			editor.reset();
			editor.reloadImage(false);
			editor.syncCurrentBitmap();
			updateEditButtons();
			resetEditState();
			break;
		}
	}

	/**
	 * The handler must exist before loadImageFromIntent, because initEditor hands it to
	 * PhotoEditor. With no image path the editor is created later, after the picker launched by
	 * onResume returns.
	 */
	@Override
	protected void onCreate(final Bundle sis) {
		super.onCreate(sis);
		setContentView(R.layout.edit_activity);

		AnalyticsUtil.logAnalyticsGroupEvent("EditAct", null);

		EffectManager.loadDownloadedEffects();
		toolbar = new EditToolbar(this, toolClickListener, this);
		handler = new ActivityHandler(this);
		initViews();
		loadImageFromIntent(getIntent());
		if (imagePath != null && !initEditor())
			finishWithResult(false);
	}

	/**
	 * In the message dialog, result 0 saves through saveImage(true) and result 1 closes without
	 * saving. In the choice dialog, the three button ids map to saveImage(true), saveImage(false)
	 * and closing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dlg;
		if (id == DIALOG_NOT_SAVED) {
			final MessageDialog msgDlg = new MessageDialog(this, R.style.ChoiceDialogTheme);
			msgDlg.setMessage(R.string.edit_save_dialog);
			msgDlg.setFirstButtonText(R.string.collage_view_middle_save);
			msgDlg.setSecondButtonText(R.string.edit_nosave);
			msgDlg.setListener(new BaseDialog.BaseListener() {
				@Override
				public void onResult(final int result, final Dialog dialog) {
					if (result == 0) {
						saveRequested = true;
						saveImage(true);
					} else if (result == 1) {
						finishWithResult(!editor.hasNoSavedCopy());
					}
					dialog.dismiss();
				}
			});
			dlg = msgDlg;
		} else {

			final ChoiceDialog2 choiceDlg = new ChoiceDialog2(this, R.style.ChoiceDialogTheme);
			if (id == DIALOG_EDIT) {
				choiceDlg.setTitle(R.string.edit_save_dialog);
				choiceDlg.addButtons(new int[] { R.string.edit_save_new, R.string.edit_save_original, R.string.edit_nosave }, new int[] { -1379994862,
						-1379994861, -1379994860 });
			}
			choiceDlg.setListener(new BaseDialog.BaseListener() {
				@Override
				public void onResult(final int result, final Dialog dialog) {
					switch (result) {
					case -1379994862:
						if (id == DIALOG_EDIT) {
							saveRequested = true;
						}
						saveImage(true);
						break;
					case -1379994861:
						if (id == DIALOG_EDIT) {
							saveRequested = true;
						}
						saveImage(false);
						break;
					case -1379994860:
						if (id == DIALOG_EDIT) {
							finishWithResult(!editor.hasNoSavedCopy());
						}
						break;
					}
					dialog.dismiss();
				}
			});
			dlg = choiceDlg;
		}
		return dlg;
	}

	/**
	 * Releases the editor, the ad manager, the toolbar and the share popup, and empties the image
	 * container before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (editor != null) {
			editor.release();
		}
		if (reviewManager != null) {
			reviewManager.release();
			reviewManager = null;
		}
		imageContainer.removeAllViews();
		toolbar.release();
		handler = null;
		if (sharePopup != null) {
			sharePopup.clearReferences();
			sharePopup = null;
		}
		super.onDestroy();
	}

	/**
	 * When the bottom panel is gone a mode is open, so back leaves the mode: the overlay is
	 * removed, the image reloads with true and the edit state resets. While the touch blocker is
	 * shown the key is consumed and ignored. Otherwise it acts like the back button.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (bottomPanel.getVisibility() == View.GONE) {
				if (tiltShiftView != null) {
					imageContainer.removeView(tiltShiftView);
					tiltShiftView = null;
				}
				editor.reloadImage(true);
				editor.syncCurrentBitmap();
				resetEditState();
			} else if (touchBlocker.isShown()) {
				// do nothing
			} else if (editor.hasUndo()) {
				showDialog(DIALOG_NOT_SAVED);
			} else {
				finishWithResult(!editor.hasNoSavedCopy());
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Loads the new intent's image the same way onCreate does, closing the screen if the image
	 * cannot be opened.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		loadImageFromIntent(intent);
		if (imagePath != null && !initEditor()) {
			finishWithResult(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (reviewManager != null) {
			reviewManager.pauseBanner();
		}
	}

	/**
	 * While there is no image path, each resume releases any editor and starts the picker for one
	 * image of a supported type, using request code 0. Because onActivityResult runs before
	 * onResume, a returned pick sets the path before this check.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (reviewManager != null) {
			reviewManager.resumeBanner();
		}
		if (imagePath == null && !isFinishing()) {
			if (editor != null) {
				editor.release();
				editor = null;
			}
			final Intent pickIntent = new Intent(this, LoadPictureActivity.class);
			pickIntent.putExtra("supported_mimes", SUPPORTED_MIMES);
			pickIntent.putExtra("title_id", R.string.edit_selectpic);
			pickIntent.putExtra("selectOne", true);
			startActivityForResult(pickIntent, 0);
		}
	}

	/**
	 * For example, a long side of 1920 with a visible frame 1845 high gives statusBarHeight 75.
	 * layoutImage needs the container already measured, which is why it waits for window focus.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// Fire editor initialization once main view has been completely
		// loaded.
		if (!focusHandled) {
			final Rect rect = new Rect();
			rootLayout.getWindowVisibleDisplayFrame(rect);
			statusBarHeight = ApplicationUtils.getScreenLongSide() - rect.height();
			toolbar.setPanelHeight(ApplicationUtils.dpToPx(75));
			ready = false;
			if (hasFocus && editor != null) {
				if (editor.layoutImage(imageContainer)) {
					editor.syncCurrentBitmap();
				} else if (!ready) {
					Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
					finishWithResult(false);
				}
				focusHandled = true;
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void hideTouchBlocker() {
		if (touchBlocker != null) {
			touchBlocker.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns to the mode-tab state: hides the crop view and decolor panel, shows the bottom
	 * panels and clears the selected tab and toolbar panel.
	 */
	public void resetEditState() {
		if (cropView.getVisibility() == View.VISIBLE) {
			cropView.setVisibility(View.GONE);
		}
		showBottomPanels();
		decolorActive = false;
		selectedTab = null;
		if (decolorPanel != null && decolorPanel.getVisibility() != View.GONE) {
			decolorPanel.setVisibility(View.GONE);
		}
		toolbar.resetPanel();
	}

	/**
	 * Returns the crop grid rect only while the crop view is visible, and hides it. Otherwise it
	 * returns null, which callers read as "no pending crop".
	 */
	private Rect takeGridRect() {
		Rect cropRect = null;
		if (cropView.getVisibility() == View.VISIBLE) {
			cropRect = cropView.getGridRect();
			cropView.setVisibility(View.GONE);
		}
		return cropRect;
	}

	/**
	 * Enables undo and redo to match the editor's history, and hides the whole container when
	 * neither step is available.
	 */
	public void updateEditButtons() {
		editControls.setVisibility(View.VISIBLE);
		View redoBtn = editControls.findViewById(R.id.redo);
		if (editor.hasRedo()) {
			redoBtn.setEnabled(true);
		} else {
			redoBtn.setEnabled(false);
		}
		View undoBtn = editControls.findViewById(R.id.undo);
		if (editor.hasUndo()) {
			undoBtn.setEnabled(true);
		} else {
			undoBtn.setEnabled(false);
		}
		if (!editor.hasRedo() && !editor.hasUndo()) {
			editControls.setVisibility(View.GONE);
		} else {
			editControls.setVisibility(View.VISIBLE);
		}
	}

	public void showTouchBlocker() {
		if (touchBlocker != null) {
			touchBlocker.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ids with no matching mode give null and do nothing. Entering crop mode restores a saved crop
	 * with a one-second fade-in and rotates the grid if the image is turned 90 degrees. With no
	 * saved crop, only the toolbar's crop selection is cleared.
	 */
	private void onEnterMode(final int id) {
		final PhotoEditor.EditTool mode = modeFromId(id);
		if (mode != null)
			switch (mode) {
			case GENERAL_CROP:
				cropView.setCropRectChangedByUser(false);
				cropView.setImageScaleRatio(editor.getScale());
				final Rect cropSaved = editor.getCropRect();
				if (cropSaved != null) {
					final Rect rc = editor.getImageRect();
					cropView.setCropRect(rc.left, rc.top, rc.right, rc.bottom, cropSaved);
					cropView.setVisibility(View.VISIBLE);
					final AlphaAnimation an = new AlphaAnimation(0.0f, 1.0f);
					an.setDuration(1000);
					cropView.setAnimation(an);
					if (editor.isRotated90()) {
						cropView.rotateCropRect();
					}
				} else {
					toolbar.resetFlipSelection();
				}
				break;
			case GENERAL_ADJUST:
				if (intensitySeekBar != null && editor.hasAdjustments()) {
					intensitySeekBar.setVisibility(View.VISIBLE);
				} else {
					toolbar.resetRotateSelection();
				}
				break;
			case DECOLOR:
				editor.getEffectPoints();
				break;
			case TILTSHIFT:
				// The overlay is rebuilt from the editor's current ShapeState, and its type
				// replaces tiltShiftMode so the new view draws the saved shape.
				if (tiltShiftMode != 0) {
					final ShapeState ts = editor.getCurrentTool();
					if (ts != null) {
						if (tiltShiftView != null) {
							imageContainer.removeView(tiltShiftView);
							tiltShiftView = null;
						}
						final Rect rc = editor.getImageRect();
						tiltShiftMode = ts.getType();
						if (rc != null) {
							tiltShiftView = new TiltShiftView(this, tiltShiftMode, this, false, null);
							tiltShiftView.setInitialTsParam(ts);
							final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rc.width(), rc.height());
							params.leftMargin = rc.left;
							params.topMargin = rc.top;
							imageContainer.addView(tiltShiftView, params);
						}
					}
				}
				break;
			default:
				break;
			}
	}

	/**
	 * Leaving crop mode sends the grid rect to the editor only when the user moved it, and that
	 * rect may be null if the crop view was hidden. Leaving decolor hides its panel; leaving
	 * tilt-shift removes the overlay.
	 */
	private void onExitMode(final int id) {
		final PhotoEditor.EditTool mode = modeFromId(id);
		if (mode != null)
			switch (mode) {
			case GENERAL_CROP: {
				final Rect newSize = takeGridRect();
				if (newSize != null) {
					final AlphaAnimation an = new AlphaAnimation(1.0f, 0.0f);
					an.setDuration(300);
					cropView.setAnimation(an);
				}
				if (cropView.isCropRectChangedByUser()) {
					editor.setCropRect(newSize, cropView.getCurrentCropType());
				}
				break;
			}
			case DECOLOR:
				if (decolorPanel != null && decolorPanel.getVisibility() != View.GONE) {
					decolorPanel.setVisibility(View.GONE);
				}
				break;
			case TILTSHIFT:
				if (tiltShiftView != null && imageContainer != null) {
					imageContainer.removeView(tiltShiftView);
					tiltShiftView = null;
				}
				break;
			default:
				break;
			}
	}

	/**
	 * Returns null for every other id, including -1 and the adjust, crop and rotate tabs.
	 */
	private PhotoEditor.EditTool modeFromId(final int id) {
		PhotoEditor.EditTool mode = null;
		switch (id) {
		case R.id.tab_decolor:
			mode = PhotoEditor.EditTool.DECOLOR;
			break;
		case R.id.tab_effects:
			mode = PhotoEditor.EditTool.EFFECTS;
			break;
		case R.id.tab_tiltshift:
			mode = PhotoEditor.EditTool.TILTSHIFT;
			break;
		case R.id.tab_general_adjust:
			mode = PhotoEditor.EditTool.GENERAL_ADJUST;
			break;
		case R.id.tab_general_crop:
			mode = PhotoEditor.EditTool.GENERAL_CROP;
			break;
		case R.id.tab_general_rotate:
			mode = PhotoEditor.EditTool.GENERAL_ROTATE;
			break;
		}
		return mode;
	}

	/**
	 * Initializes internal fields from intent action and extra parameters. Sets imagePath with either image path obtained through the intent extras or it fails
	 * with error message.
	 * 
	 * @param intent
	 *            which starts this activity
	 */
	private void loadImageFromIntent(final Intent intent) {
		// The part after the last dot is lowercased before lookup, so "photo.PNG" matches the png
		// type. A path with no dot after its first character, or with an unmatched type, is
		// cleared, shown as unsupported, and closes the screen. A null URI leaves imagePath as it
		// was.
		if (intent != null) {
			final String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
				final Uri data = intent.getData();
				if (data != null) {
					imagePath = ActivityHelper.getFilePathFromUri(this, data);
					if (imagePath != null) {
						final int start = imagePath.lastIndexOf('.');
						if (start > 0) {
							final MimeTypeMap mimes = MimeTypeMap.getSingleton();
							final String mimeType = mimes.getMimeTypeFromExtension(imagePath.substring(start + 1).toLowerCase(Locale.ENGLISH));
							for (final String mime : SUPPORTED_MIMES) {
								if (mime.equals(mimeType)) {
									return;
								}
							}
							// Unsupported file type
						}
						imagePath = null;
						Toast.makeText(this, R.string.unsupported_format, Toast.LENGTH_LONG).show();
						finishWithResult(false);
					}
				}
			} else {
				imagePath = intent.getStringExtra("image_path");
				if (imagePath == null) {
					imagePath = intent.getStringExtra("newImage");
				}
			}
		}
	}

	/**
	 * A result is set only when a caller waits for one, and success adds image_position 0. If the
	 * ad manager has its config and a ready review ad, that ad is shown instead of calling finish.
	 */
	private void finishWithResult(final boolean success) {
		if (getCallingActivity() != null) {
			if (success) {
				final Intent intent = new Intent();
				intent.putExtra("image_position", 0);
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED);
			}
		}
		if (reviewManager != null && reviewManager.loadConfig("EditActivity") && reviewManager.isAdReady(AdManager2.AdTrigger.autoReview))
			reviewManager.showAd(true, AdManager2.AdTrigger.autoReview);
		else
			finish();
	}

	/**
	 * Adopts the given seek bar. It starts at the stored adjust value, or 50 when unset, and its
	 * width is 90% of the short screen side: 1080 px gives 972.
	 */
	public void setupSeekBar(final SeekBar seekbar, final int adjustType) {
		intensitySeekBar = seekbar;
		int value = editor.getAdjustValue(adjustType);
		if (value == Integer.MIN_VALUE) {
			value = 50;
		}
		intensitySeekBar.setProgress(value);
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) intensitySeekBar.getLayoutParams();
		params.width = (int) (ApplicationUtils.getScreenShortSide() * 0.9f);
		intensitySeekBar.setLayoutParams(params);
		intensitySeekBar.setOnSeekBarChangeListener(seekListener);
	}

	/**
	 * @param centerX
	 *            : container's left
	 * @param centerY
	 *            : container's top
	 */
	private void positionFloatingView(final int centerX, final int centerY) {
		// The margins are the panel's top-left corner, so callers must centre it themselves, as
		// onTouchIntercept does by subtracting half its size.
		if (decolorPanel.getVisibility() != View.VISIBLE) {
			decolorPanel.setVisibility(View.VISIBLE);
		}
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) decolorPanel.getLayoutParams();
		params.leftMargin = centerX;
		params.topMargin = centerY;
		decolorPanel.setLayoutParams(params);
	}

	/**
	 * The decolor, effects and tilt-shift tabs pass their own id to onEnterMode. The adjust, crop
	 * and rotate tabs pass -1, which onEnterMode ignores. The toolbar's panel replaces the
	 * container's contents, and the start time is shared with the toolbar.
	 */
	private void switchMode(final TextView modeTab) {
		int modeId;
		View panel;
		final int id = modeTab.getId();
		switch (id) {
		case R.id.tab_adjust:
			modeId = -1;
			panel = toolbar.buildAdjustPanel();
			break;
		case R.id.tab_crop:
			modeId = -1;
			panel = toolbar.buildCropPanel();
			break;
		case R.id.tab_decolor:
			modeId = id;
			panel = toolbar.buildDecolorPanel();
			break;
		case R.id.tab_effects:
			modeId = id;
			panel = toolbar.buildEffectPanel();
			break;
		case R.id.tab_rotate:
			modeId = -1;
			panel = toolbar.buildRotatePanel();
			break;
		case R.id.tab_tiltshift:
			modeId = id;
			panel = toolbar.buildTiltShiftPanel();
			break;
		default:
			return;
		}
		onExitMode(-1);
		onEnterMode(modeId);

		modeContainer.removeAllViews();
		modeContainer.addView(panel);
		selectedTab = modeTab;
		modeStartTime = System.currentTimeMillis();
		toolbar.setLastClickTime(modeStartTime);
	}

	/**
	 * Time the current mode panel was shown, stamped in switchMode.
	 */
	private long modeStartTime;

	/*
	 * ============== UI Initialization ===============
	 */

	/**
	 * Initializes buttons with event listener.
	 */
	private void initViews() {
		// The crop view is created here and added to the image container, so it is the first
		// overlay over the image.
		rootLayout = (ViewGroup) findViewById(R.id.rootActivityLayout);
		editControls = findViewById(R.id.ll_edit_button_container);
		findViewById(R.id.ll_spinner_container);
		bottomPanel = findViewById(R.id.layoutBottomPanel);
		modePanel = findViewById(R.id.layoutModeTabs);
		subPanel = findViewById(R.id.subBottomPanel);
		titleView = (TextView) findViewById(R.id.titleBar);
		imageContainer = (RelativeLayout) findViewById(R.id.layoutImage);
		decolorPanel = findViewById(R.id.decolor_eraser_container);
		cropView = new CropView(this, this);
		imageContainer.addView(cropView);
		final android.view.ViewGroup.LayoutParams params = decolorPanel.getLayoutParams();
		floatingWidth = params.width;
		floatingHeight = params.height;
		modeContainer = (ViewGroup) findViewById(R.id.dockBar);
		touchBlocker = findViewById(R.id.touchBlocker);
		final LinearLayout modeTabContainer = (LinearLayout) findViewById(R.id.edit_mode_tabs);
		// Each tab gets equal side margins from the short side, a 60 dp edge and half an edge of
		// spare space. For example, with 1080 px and 3 px per dp: edge 180, space 90, margin (1080
		// - 720 - 90) / 9 = 30.
		final int width = ApplicationUtils.getScreenShortSide();
		final int edge = ApplicationUtils.dpToPx(60);
		final int space = edge / 2;
		final int margin = (width - edge * 4 - space) / 9;
		for (int i = 0; i < modeTabContainer.getChildCount(); i++) {
			final View tab = modeTabContainer.getChildAt(i);
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			tab.setLayoutParams(lp);
			tab.setOnClickListener(this);
		}
		findViewById(R.id.reset).setOnClickListener(this);
		findViewById(R.id.undo).setOnClickListener(this);
		findViewById(R.id.redo).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.more_edit).setOnClickListener(this);
		touchBlocker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// swallow all touches while the blocker is shown
				return true;
			}
		});
	}

	/**
	 * The image slides down by imageTopOffset while the tool panel slides out. When that ends the
	 * mode tabs animate in, and when that ends the final visibilities are set and all fill-after
	 * transforms are cleared.
	 */
	private void showBottomPanels() {
		bottomPanel.clearAnimation();
		final Animation topBarIn = AnimationUtils.loadAnimation(this, R.anim.top_bar_in);
		topBarIn.setFillAfter(true);
		final TranslateAnimation up = new TranslateAnimation(0, 0, 0, imageTopOffset);
		up.setDuration(300);
		up.setFillAfter(true);
		imageContainer.startAnimation(up);
		final Animation bottomBarOut = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_out);
		bottomBarOut.setFillAfter(true);
		modePanel.setVisibility(View.INVISIBLE);
		subPanel.startAnimation(bottomBarOut);
		bottomBarOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				final Animation in = AnimationUtils.loadAnimation(EditActivity.this, R.anim.mode_tabs_in);
				in.setFillAfter(true);
				modePanel.startAnimation(in);
				in.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(final Animation animation) {
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						bottomPanel.setVisibility(View.VISIBLE);
						modePanel.setVisibility(View.VISIBLE);
						subPanel.setVisibility(View.GONE);
						modePanel.clearAnimation();
						subPanel.clearAnimation();
						imageContainer.clearAnimation();
					}
				});
			}
		});
	}

	/**
	 * The image top is recorded before any animation, and the image slides in from it. The tool
	 * panel stays invisible until its slide-in ends, then becomes visible.
	 */
	private void hideBottomPanels() {
		bottomPanel.setVisibility(View.GONE);
		bottomPanel.clearAnimation();
		final Animation topBarOut = AnimationUtils.loadAnimation(this, R.anim.top_bar_out);
		topBarOut.setFillAfter(true);
		bottomPanel.startAnimation(topBarOut);
		modePanel.clearAnimation();
		imageContainer.clearAnimation();
		subPanel.clearAnimation();
		imageTopOffset = imageContainer.getTop();
		final TranslateAnimation down = new TranslateAnimation(0, 0, imageTopOffset, 0);
		down.setDuration(300);
		down.setFillAfter(true);
		imageContainer.startAnimation(down);
		final Animation toolsSlideIn = AnimationUtils.loadAnimation(this, R.anim.tools_slide_in);
		subPanel.startAnimation(toolsSlideIn);
		toolsSlideIn.setFillAfter(true);
		subPanel.setVisibility(View.INVISIBLE);
		toolsSlideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(final Animation animation) {
				 subPanel.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationStart(final Animation animation) {
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
		});

		final Animation bottomBarOut = AnimationUtils.loadAnimation(this, R.anim.bottom_bar_out);
		bottomBarOut.setFillAfter(true);
		modePanel.startAnimation(bottomBarOut);
	}

	/**
	 * Blocks touches while the editor is processing a change.
	 */
	@Override
	public void onEditChanged() {
		ready = true;
		showTouchBlocker();
	}

	/**
	 * Only selection changes flagged true switch modes, exiting the old view's mode before
	 * entering the new one.
	 */
	@Override
	public void onSelectionChanged(final View oldSel, final View newSel, final boolean params) {
		if (params) {
			// may use the oldSel view to identify exit mode.
			final int oldId = oldSel != null ? oldSel.getId() : -1;
			// may use the newSel view to identify enter mode.
			final int newId = newSel != null ? newSel.getId() : -1;
			onExitMode(oldId);
			onEnterMode(newId);
		}
	}

	@Override
	public void onPathChanged(final String path) {
		showTouchBlocker();
	}

	/**
	 * On failure a toast names the path. On success, crop and toolbar selections are cleared and
	 * finishWithResult runs before the next screen starts: save-and-share with the saved path when
	 * opened from home, otherwise a fresh gallery with no history.
	 */
	@Override
	public void onSaved(final boolean saved, final String path) {
		hideTouchBlocker();
		if (!saved) {
			Toast.makeText(this, String.format(getResources().getString(R.string.edit_save_failed), path), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.edit_save_ok) + path, Toast.LENGTH_LONG).show();
			cropView.clearCropType();
			toolbar.resetSelections();

			finishWithResult(true);

			// Opened from the home screen's picker: the saved copy goes to save-and-share.
			if (getIntent().getBooleanExtra("from_home", false)) {
				final Intent share = new Intent(EditActivity.this, SaveAndShareActivity.class);
				share.putStringArrayListExtra("image_paths", new java.util.ArrayList<String>(java.util.Collections.singletonList(path)));
				startActivity(share);
				return;
			}
			ActivityHelper.finishActivitiesOfClass(NewGalleryActivity.class);
			Intent intent = new Intent(EditActivity.this, NewGalleryActivity.class);
			intent.putExtra("comeMode", "Capture");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/**
	 * Each decode creates a new ad manager, and its banner is added centred horizontally in the
	 * image container once it is ready. A failed decode closes the screen with a failure result.
	 */
	@Override
	public void onDecoded(final boolean success) {
		hideTouchBlocker();

		reviewManager = new AdManager2(this, new AdManager2.AdCallback() {
			@Override
			public void onReady() {
				tipView = reviewManager.createBannerView(new AdManager2.CloseListener() {
					@Override
					public void close() {
						if (tipView != null) {
							tipView.setVisibility(View.GONE);
						}
					}
				});
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (tipView != null) {
					imageContainer.addView(tipView, params);
				}
			}
		});

		if (success) {
			editor.syncCurrentBitmap();
		} else {
			Toast.makeText(this, String.format(getResources().getString(R.string.edit_load_error), ""), Toast.LENGTH_LONG).show();
			finishWithResult(false);
		}
		ready = false;
	}

	/**
	 * When the editor reports undo steps for both flags, it crops a backup bitmap from the two
	 * rects, and the crop view draws that behind the grid.
	 */
	@Override
	public void onCropRectChanged(final Rect areaRect, final Rect newRect) {
		if (editor.hasUndoSteps(true, true)) {
			final Bitmap backUpBitmap = editor.cropBitmap(areaRect, newRect);
			if (backUpBitmap != null) {
				cropView.setCropViewBackgroundBitmap(backUpBitmap);
			}
		}
		if (areaRect != null) {
			areaRect.equals(newRect);
		}
	}

	/**
	 * Only the active decolor tab takes touches. The panel is centred on the raw finger position:
	 * raw (500, 900) with statusBarHeight 75 and a 200x200 panel gives margins (400, 725). The
	 * editor receives the view-local x and y, and returning true consumes the touch.
	 */
	@Override
	public boolean onTouchIntercept(final MotionEvent event) {
		if (selectedTab != null && selectedTab.getId() == R.id.tab_decolor && decolorActive && decolorPanel != null) {
			final int centerX = (int) (event.getRawX() - floatingWidth / 2.0f);
			final int centerY = (int) (event.getRawY() - statusBarHeight - floatingHeight / 2.0f);
			positionFloatingView(centerX, centerY);
			editor.setEffectPoint(decolorLevel, event.getX(), event.getY());
			return true;
		}
		return false;
	}

	/**
	 * Commits any visible crop grid and removes the tilt-shift overlay first, so both are settled
	 * before the editor writes. editor.saveImage receives the inverse of replace.
	 */
	private void saveImage(final boolean replace) {
		final Rect cropRect = takeGridRect();
		if (cropRect != null) {
			editor.setCropRect(cropRect, cropView.getCurrentCropType());
		}
		if (tiltShiftView != null) {
			imageContainer.removeView(tiltShiftView);
			tiltShiftView = null;
		}
		editor.saveImage(!replace);
	}

	/**
	 * Tilt-shift changes are debounced to 100 ms: only the last ShapeState posted within that
	 * window reaches the editor.
	 */
	@Override
	public void onStateChanged(final ShapeState params) {
		if (handler.hasMessages(MSG_TILTSHIFT_CHANGED))
			handler.removeMessages(MSG_TILTSHIFT_CHANGED);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_TILTSHIFT_CHANGED, 0, 0, params), 100);
	}

}
