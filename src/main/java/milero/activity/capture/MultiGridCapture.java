/*
 * Runs a capture mode in which the user takes photos one at a time until the grid chosen in
 * preferences is full, and then merges them into one collage. createView reads the grid type
 * through loadGridType and shows a progress picture from createGridBitmap in the shutter-button
 * ImageView. Each startCapture stores the temp photo path in photoMap and calls
 * updateAfterCapture, which redraws that picture with one more filled cell. When photoMap reaches
 * gridCount, handler message 70180 passes the paths in capture order to a CollageSaver, whose
 * onResult posts 70181 so that finishCapture deletes the single photos and queues the collage with
 * ImageManager. Picking a new grid, releasing the layout and finishCapture after either outcome
 * all delete the collected photo files.
 */
package milero.activity.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talmetec.AnalyticsConstant;
import com.talmetec.AnalyticsUtil;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.CaptureInfo;
import com.alletro.ImageManager;
import com.database.MediaStoreUtils;
import com.ui.ViewUtils;
import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.effect.EffectPresets;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.FileUtils;
import app.util.PrefsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import milero.R;
import milero.activity.CaptureActivity;

/**
 * Acts both as the grid panel's selection listener and as the CollageSaver callback, and keeps all
 * grid state in the fields below.
 */
public class MultiGridCapture extends EffectCaptureLayout implements GridLayoutSelector.OnGridSelectedListener, CollageSaver.SaveCallback {
    /**
     * Shutter-button ImageView that shows the grid progress picture; clicking it opens the grid
     * settings panel instead of taking a photo, as onClick shows.
     */
    private ImageView gridView;
    /**
     * Number of photos the chosen grid takes; startCapture stops adding photos and
     * updateAfterCapture starts the save once photoMap.size() reaches it.
     */
    private int gridCount;
    /**
     * Grid shape from loadGridType: for art types a string holding the cell count such as "5x0",
     * for plain types the type string itself such as "2x2".
     */
    private Size gridSize;
    /**
     * Cell picture for the current model, decoded by loadCellBitmaps; its width and height set the
     * cell size in every layout createGridBitmap draws.
     */
    private Bitmap emptyCellBitmap;
    /**
     * Filled counterpart of emptyCellBitmap; the non-strip layouts and art_2 and art_9 draw it
     * directly for cells that already have a photo.
     */
    private Bitmap filledCellBitmap;
    /**
     * Picture currently set on gridView; it is the same object that createGridBitmap stores in
     * composedBitmap.
     */
    private Bitmap gridBitmap;
    /**
     * Last picture drawn by createGridBitmap, which hands it to BitmapHelper.recycleBitmap at the
     * start of the next call before drawing a new one.
     */
    private Bitmap composedBitmap;
    /**
     * Model the cell bitmaps were decoded for; createGridBitmap compares it with the preference
     * and decodes again only on a change.
     */
    private String lastModel;
    private RelativeLayout controlLayout;
    /**
     * Set once show2 has called updatePreview, so that call happens at most once per instance.
     */
    private boolean autoCaptureStarted = false;
    private RelativeLayout bottomBar3;
    /**
     * Photos of the current grid keyed by temp file path, in capture order; each value is a
     * one-entry map from effect preset name to decoration name. Its order decides which cell each
     * photo fills in the collage and the order of the note built in finishCapture.
     */
    private LinkedHashMap<String, Map<String, String>> photoMap;

    /**
     * Passes everything to EffectCaptureLayout; grid state is set up later in createView.
     */
    public MultiGridCapture(CaptureActivity activity, ViewGroup hostView, int width, int height, int id) {
        super(activity, hostView, width, height, id);
    }

    /**
     * Reads multi_grid_type and sets gridCount and gridSize. Each art type maps to a fixed count
     * that matches the cells createGridBitmap draws for it; art_3, for example, has 12 border
     * cells plus a centre block, hence 13. An art type not listed here leaves both fields as they
     * were, which is 0 and null on the first load.
     */
    private void loadGridType() {
        String gridType = PrefsUtil.getString("multi_grid_type", "2x2");
        // Any type containing "art" takes this branch, not only types that start with it.
        if(gridType.contains("art")) {
            if(gridType.equals("art_1") || gridType.equals("art_2") || gridType.equals("art_9") || gridType.equals("art_11")) {
                this.gridCount = 5;
                this.gridSize = new Size("5x0");
            } else if (gridType.equals("art_3")) {
                this.gridCount = 13;
                this.gridSize = new Size("13x0");
            } else if(gridType.equals("art_4") || gridType.equals("art_5") || gridType.equals("art_7") || gridType.equals("art_10")) {
                this.gridCount = 6;
                this.gridSize = new Size("6x0");
            } else if(gridType.equals("art_6")) {
                this.gridCount = 16;
                this.gridSize = new Size("16x0");
            } else if(gridType.equals("art_8") || gridType.equals("art_14")) {
                this.gridCount = 3;
                this.gridSize = new Size("3x0");
            } else if(gridType.equals("art_12")) {
                this.gridCount = 9;
                this.gridSize = new Size("9x0");
            } else if(gridType.equals("art_13")) {
                this.gridCount = 4;
                this.gridSize = new Size("4x0");
            }
        } else {
            // Plain types are width-by-height strings; the count is the product of the parsed
            // width and height, so a "3x3" type holding 3 and 3 gives 9 cells.
            this.gridSize = new Size(gridType);
            this.gridCount = this.gridSize.width * this.gridSize.height;
        }
    }

    /**
     * Runs after each shot. It redraws the progress picture with photoMap.size() filled cells,
     * hides the snapshot overlay 100 ms later and resizes the preview for the new count. Once the
     * map holds gridCount photos it logs which grid was used and posts 70180 to start the collage
     * save. A map larger than gridCount changes nothing.
     */
    private void updateAfterCapture() {
        if (this.photoMap.size() <= this.gridCount) {
            Bitmap oldBitmap = this.gridBitmap;
            // createGridBitmap returns its composedBitmap field, so gridBitmap and composedBitmap
            // end up as the same object.
            this.gridBitmap = createGridBitmap(this.gridSize, this.photoMap.size());
            this.gridView.setImageBitmap(this.gridBitmap);
            oldBitmap.recycle();
            // Hides the overlay that startCapture showed with 70178; the 100 ms delay keeps it on
            // screen briefly after the shot.
            this.handler.sendEmptyMessageDelayed(70179, 100L);
            this.activity.layoutPreviewAndGrid(this.photoMap.size(), true);
            if (this.photoMap.size() == this.gridCount) {
                String model = PrefsUtil.getString("multi_grid_model", "4:3");
                int index;
                String[] gridTypes;
                String type;
                if ("strip".equals(model)) {
                    // Strip analytics use the position of the type in this list as the index into
                    // AnalyticsConstant.PARAM_STRIP_GD, so the list order must match that array; a
                    // type that is not in the list logs nothing.
                    gridTypes = new String[]{"1x2", "2x1", "1x3", "3x1", "art_8", "1x4", "4x1", "art_1", "art_2", "art_9", "art_4", "art_5", "art_7", "art_10", "art_3", "art_6", "art_11", "art_12", "art_13", "art_14"};
                    type = PrefsUtil.getString("multi_grid_type", "2x2");

                    for(index = 0; index < gridTypes.length; ++index) {
                        if (gridTypes[index].equals(type)) {
                            AnalyticsUtil.logAnalyticsGroupEvent("Grids", AnalyticsConstant.PARAM_STRIP_GD[index]);
                            break;
                        }
                    }
                } else {
                    // Other models look up gridSize's string form here and use the same index into
                    // PARAM_4X3_GD for the 4:3 model, or into PARAM_1X1_GD for any other model; a
                    // size whose string is "2x2" is index 4.
                    gridTypes = new String[]{"1x2", "2x1", "1x3", "3x1", "2x2", "4x1", "1x4", "3x3"};

                    for(index = 0; index < gridTypes.length; ++index) {
                        if (gridTypes[index].equals(this.gridSize.toString())) {
                            if ("4:3".equals(model)) {
                                AnalyticsUtil.logAnalyticsGroupEvent("Grids", AnalyticsConstant.PARAM_4X3_GD[index]);
                            } else {
                                AnalyticsUtil.logAnalyticsGroupEvent("Grids", AnalyticsConstant.PARAM_1X1_GD[index]);
                            }
                            break;
                        }
                    }
                }

                // Starts the collage save in handleMessage, after the layout change and the
                // logging above.
                this.handler.sendEmptyMessage(70180);
            }
        }

    }

    /**
     * Decodes the empty and filled cell pictures for the model: the 4x3 drawables for 4:3, and the
     * 1x1 drawables for 1:1 and for any other model such as strip. The previous pair goes to
     * BitmapHelper.recycleBitmap first.
     */
    private void loadCellBitmaps(String model) {
        BitmapHelper.recycleBitmap(this.emptyCellBitmap);
        BitmapHelper.recycleBitmap(this.filledCellBitmap);
        if ("4:3".equals(model)) {
            this.emptyCellBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.multi_grid_cell_empty_4x3);
            this.filledCellBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.multi_grid_cell_filled_4x3);
        } else if ("1:1".equals(model)) {
            this.emptyCellBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.multi_grid_cell_empty_1x1);
            this.filledCellBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.multi_grid_cell_filled_1x1);
        } else {
            this.emptyCellBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.multi_grid_cell_empty_1x1);
            this.filledCellBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.multi_grid_cell_filled_1x1);
        }
    }

    /**
     * Also disables gridView so that the grid panel can't be opened while the effect controls are
     * hidden; the null check covers calls made before createView.
     */
    @Override
    public void hideEffectUi() {
        super.hideEffectUi();
        if (this.gridView != null) {
            this.gridView.setEnabled(false);
        }
    }

    /**
     * Re-enables gridView together with the effect controls.
     */
    @Override
    public void showEffectUi() {
        super.showEffectUi();
        if (this.gridView != null) {
            this.gridView.setEnabled(true);
        }
    }

    /**
     * Takes one grid photo. With no session, or with five frames or fewer, it takes nothing and in
     * modes 2 and 3 of time_smile_steady only restores the controls and the message. Otherwise,
     * while the grid is not full, it captures a frame, records its path and effect names in
     * photoMap, lets the session save a crop for strip layouts and updates the progress picture.
     * In modes 2 and 3 it then calls handleShutterMode for the next cell, or stops the countdown
     * once the grid is full.
     */
    @Override
    protected void startCapture() {
        // No photo is taken unless the session exists and has delivered more than five frames.
        if (this.captureSession == null || this.captureSession.getFrameCount() <= 5L) {
            int smileSteady = PrefsUtil.getInt("time_smile_steady", -1);
            if (smileSteady == 2 || smileSteady == 3) {
                this.setControlsEnabled(true);
                this.cancelCountdown();
                if (smileSteady == 3) {
                    this.setMessageText(this.activity.getString(R.string.capture_model_steady_poen));
                } else {
                    this.showMessageRes(R.string.share_empty);
                }

                this.showEffectUi();
            }

        } else {
            // A full grid ignores further shutter presses until photoMap is cleared.
            if (this.photoMap.size() < this.gridCount) {
                // Message 70178 shows the snapshot overlay, and updateAfterCapture hides it again
                // with 70179.
                this.handler.sendEmptyMessage(70178);
                this.setFlashViewVisible(View.GONE);
                this.setFocusViewVisible(View.GONE);
                // Level touch is turned off only when camera_level_touch is 0; onEvent and
                // finishCapture turn it back on only when that preference is non-zero.
                if (PrefsUtil.getInt("camera_level_touch", 0) == 0) {
                    this.setLevelTouch(false);
                }

                // The effect preset id goes into captureParams for the frame, and is looked up
                // again below to get the name for the note.
                int effectId = PrefsUtil.getInt("effect_type_id", 0);
                this.setMuted(PrefsUtil.getBoolean("sound", false));
                this.captureParams.effectParam = effectId;
                this.captureParams.captureType = 0;
                // With the sound preference off, the first of the two system click files that
                // exists is played here; with it on, nothing is played here.
                if (!PrefsUtil.getBoolean("sound", false)) {
                    if ((new File("/system/media/audio/ui/camera_click.ogg")).exists()) {
                        ApplicationUtils.playSoundFile("/system/media/audio/ui/camera_click.ogg");
                    } else if ((new File("/system/media/audio/ui/Camera_Sound.ogg")).exists()) {
                        ApplicationUtils.playSoundFile("/system/media/audio/ui/Camera_Sound.ogg");
                    }
                }

                String model = PrefsUtil.getString("multi_grid_model", "4:3");
                String imagePath;
                CaptureInfo captureInfo;
                // When live_effect is on, captureFrame is used, and when it is off,
                // captureWithEffect is used; either way the CaptureInfo's temp path is the photo.
                if (PrefsUtil.getBoolean("live_effect", true)) {
                    captureInfo = this.captureSession.captureFrame(this.captureParams, true, false);
                } else {
                    captureInfo = this.captureSession.captureWithEffect(this.captureParams, true);
                }

                boolean valid;
                if (captureInfo != null) {
                    imagePath = captureInfo.getTempPath();
                } else {
                    imagePath = null;
                }

                // A photo counts only if its temp path is non-empty and exists on disk; otherwise
                // photoMap stays unchanged and no crop is saved, though updateAfterCapture still
                // runs below.
                if (imagePath != null && !"".equals(imagePath) && (new File(imagePath)).exists()) {
                    String effectName = "";
                    EffectInfo curPreset = EffectManager.getPresetById(effectId);
                    if (curPreset != null) {
                        effectName = curPreset.getName();
                    }

                    int decorateId = PrefsUtil.getInt("special_effect_decorate_id", 0);
                    String decorateName = "";
                    EffectInfo decorateInfo = EffectPresets.getEffectById(decorateId);
                    if (decorateInfo != null) {
                        decorateName = decorateInfo.getName();
                    }

                    HashMap<String, String> effectMap = new HashMap<>();
                    effectMap.put(effectName, decorateName);
                    // Because the map is keyed by path, a repeated path replaces its entry instead
                    // of adding a cell, and the count does not grow.
                    this.photoMap.put(imagePath, effectMap);
                    valid = true;
                } else {
                    valid = false;
                }

                // Strip art types hand the session the photo and its 1-based position in the grid,
                // which is photoMap.size() right after the put; plain strip types pass the grid's
                // width and height instead.
                if ("strip".equals(model) && valid) {
                    String type = PrefsUtil.getString("multi_grid_type", "2x2");
                    boolean addHeader;
                    if (type.equals("art_1")) {
                        // art_1 flags odd positions: photos 1, 3 and 5 get true, photos 2 and 4
                        // get false.
                        addHeader = this.photoMap.size() % 2 != 0;
                        this.captureSession.saveSquareCrop(imagePath, addHeader, this.photoMap.size());
                    } else if (type.equals("art_2")) {
                        this.captureSession.saveGridCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_3")) {
                        this.captureSession.saveBottomCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_4")) {
                        this.captureSession.saveLeftCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_5")) {
                        this.captureSession.saveRightCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_6")) {
                        this.captureSession.saveScaledCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_7")) {
                        this.captureSession.saveMiddleCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_8")) {
                        this.captureSession.saveRightHalf(imagePath, this.photoMap.size());
                    } else if (type.equals("art_9")) {
                        this.captureSession.saveOriginalCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_10")) {
                        this.captureSession.saveCropped(imagePath, this.photoMap.size());
                    } else if (type.equals("art_11")) {
                        this.captureSession.saveSharpCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_12")) {
                        this.captureSession.saveCenterCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_13")) {
                        this.captureSession.saveFullCrop(imagePath, this.photoMap.size());
                    } else if (type.equals("art_14")) {
                        this.captureSession.saveTopCrop(imagePath, this.photoMap.size());
                    } else {
                        this.captureSession.saveAspectCrop(imagePath, this.gridSize.width, this.gridSize.height);
                    }
                }

                // notifyShutterIdle runs before updateAfterCapture, which may post the save when
                // this photo filled the last cell.
                this.notifyShutterIdle();
                this.updateAfterCapture();
                // In modes 2 and 3 the controls and flash modes are refreshed; the shutter is
                // driven again until the grid is full, and after the last cell the countdown is
                // cancelled and the mode's message shown.
                int smileSteady = PrefsUtil.getInt("time_smile_steady", -1);
                if (smileSteady == 2 || smileSteady == 3) {
                    setControlsEnabled(true);
                    this.updateFlashModes();
                    if (this.photoMap.size() < this.gridCount) {
                        this.handleShutterMode();
                    } else {
                        this.cancelCountdown();
                        if (smileSteady == 3) {
                            this.setMessageText(this.activity.getString(R.string.capture_model_steady_poen));
                        } else {
                            this.showMessageRes(R.string.share_empty);
                        }
                        this.showEffectUi();
                    }
                }

            }
        }
    }

    /**
     * Number of photos kept so far for the current grid.
     */
    public int getPhotoCount() {
        return this.photoMap.size();
    }

    /**
     * Event type 1 closes the progress dialog, restores level touch and the controls, passes a
     * CaptureInfo payload to handleCaptured and empties photoMap without deleting any files. Any
     * other event type goes to EffectCaptureLayout.
     */
    @Override
    public boolean onEvent(CameraCapture.PendingEvent pendingEvent, CameraCapture cameraCapture) {
        boolean handled;
        switch (pendingEvent.eventType) {
            case 1:
                this.activity.dismissProgressDialog();
                if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
                    this.setLevelTouch(true);
                }

                this.setControlsEnabled(true);
                this.pressLevelButton();
                if (pendingEvent.eventPayload instanceof CaptureInfo) {
                    CaptureInfo captureInfo = (CaptureInfo)pendingEvent.eventPayload;
                    this.handleCaptured(captureInfo);
                }

                this.notifyShutterIdle();
                // Clearing the map lets startCapture fill a new grid from the first cell again.
                photoMap.clear();
                handled = true;
                break;
            default:
                handled = super.onEvent(pendingEvent, cameraCapture);
        }

        return handled;
    }

    /**
     * Drops the pending grid messages so that none of them runs after the views and bitmaps below
     * are gone, deletes every collected photo and its media store entry, and frees the cell and
     * composed bitmaps before EffectCaptureLayout's own release. gridView is used without a null
     * check, so createView must have run first.
     */
    @Override
    public void release() {
        this.handler.removeMessages(70178);
        this.handler.removeMessages(70179);
        this.handler.removeMessages(70180);
        this.handler.removeMessages(70181);
        // photoMap is null if createView never ran.
        if (this.photoMap != null) {
            Iterator iter = this.photoMap.entrySet().iterator();

            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                // Each key is a temp photo path, which is passed to FileUtils.deleteDirectory and
                // then removed from the media store.
                FileUtils.deleteDirectory((String) entry.getKey());
                if (this.activity != null) {
                    MediaStoreUtils.deleteFromMediaStore(this.activity.getApplicationContext(), (String) entry.getKey());
                }
            }

            this.photoMap.clear();
        }

        BitmapHelper.recycleBitmap(this.emptyCellBitmap);
        this.emptyCellBitmap = null;
        BitmapHelper.recycleBitmap(this.filledCellBitmap);
        this.filledCellBitmap = null;
        // The view lets go of the picture before composedBitmap, which is the same object, is
        // recycled.
        this.gridView.setImageBitmap(null);
        BitmapHelper.recycleBitmap(this.composedBitmap);
        this.composedBitmap = null;
        super.release();
    }

    /**
     * Handles the grid's own message codes and passes any other code to EffectCaptureLayout; with
     * no activity it handles nothing and returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (this.activity == null) {
            return false;
        } else {
            switch (msg.what) {
                case 70178:
                    this.activity.setSnapshotVisible(true);
                    return true;
                case 70179:
                    this.activity.setSnapshotVisible(false);
                    return true;
                case 70180:
                    // The grid is full at this point. The preview layout is reset to zero photos,
                    // the progress dialog stays up until finishCapture dismisses it, and the
                    // CollageSaver gets the grid's width, height and paths.
                    this.activity.showProgressDialog();
                    this.activity.layoutPreviewAndGrid(0, false);
                    this.logAnalyticsState();
                    CollageSaver collageSaver = new CollageSaver(this.activity, this);
                    List<String> list = new ArrayList<>();

                    String key;
                    // The key is added in the loop's update part, after the body has read it, so
                    // the list holds the paths in capture order; photos a, b and c give [a, b, c].
                    for(Iterator iterator = this.photoMap.entrySet().iterator(); iterator.hasNext(); list.add(key)) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        key = (String)entry.getKey();
                    }

                    collageSaver.prepareInputs(this.gridSize.width, this.gridSize.height, list);
                    collageSaver.saveGrid();
                    return true;
                case 70181:
                    // Receives the collage path and the status that onResult packed into the
                    // message.
                    this.finishCapture((String) msg.obj, msg.arg1);
                    return true;
                default:
                    return super.handleMessage(msg);
            }
        }
    }

    @Override
    public void show2() {
        super.show2();
        // Calls updatePreview(true) only once, and only when hasMultipleCameras is true,
        // isFrontCamera is false and the activity's capture mode id is not 9, the value getType
        // returns.
        if (this.captureSession.hasMultipleCameras() && !this.captureSession.isFrontCamera() && !this.autoCaptureStarted && this.activity.getCaptureModeId() != 9) {
            this.autoCaptureStarted = true;
            this.updatePreview(true);
        }

    }

    @Override
    public void onClick(View view) {
        // A click on the shutter-button view opens the grid settings panel, and any other view
        // goes to EffectCaptureLayout; without a captureConfig the click does nothing.
        if (view.getId() == R.id.imageViewShutterButton) {
            if (this.captureConfig == null) {
                return;
            }

            // A GridSettingsPanel that is already current is reused; otherwise a new one is built
            // and this class is registered on its grid43, grid11 and gridStrip lists, whose
            // selections reach onGridSelected.
            PanelCaptureModel config = this.captureConfig.getPanel();
            if (!(config instanceof GridSettingsPanel)) {
                config = new GridSettingsPanel(this.activity, this.container, view, R.layout.multi_grid_settings_panel, this);
                ((GridSettingsPanel)config).grid43.setListener(this);
                ((GridSettingsPanel)config).grid11.setListener(this);
                ((GridSettingsPanel)config).gridStrip.setListener(this);
            }

            // An open drawer is closed before the panel is switched in.
            if (this.drawer != null && this.drawer.isOpened()) {
                this.drawer.close();
            }

            // Grid view, level view and the flash and focus views are hidden while the panel is
            // shown. onGridSelected shows the grid and level views again.
            this.activity.layoutGridView(View.GONE);
            this.activity.layoutLevelView(View.GONE);
            this.setFlashViewVisible(View.GONE);
            this.setFocusViewVisible(View.GONE);
            this.captureConfig.switchPanel(config);
        } else {
            super.onClick(view);
        }

    }

    /**
     * Completes a save reported through 70181. The single photo files and their media store
     * entries are deleted first, and the progress picture is reset to all empty cells. On success,
     * meaning flag 0 with a path, a CaptureInfo describing the collage is queued with
     * ImageManager; otherwise the controls are restored and photoMap is cleared here.
     */
    private void finishCapture(String firstPhoto, int flag) {
        Iterator iter = this.photoMap.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            FileUtils.deleteDirectory((String) entry.getKey());
            MediaStoreUtils.deleteFromMediaStore(this.activity.getApplicationContext(), (String) entry.getKey());
        }

        this.activity.dismissProgressDialog();
        Bitmap oldBitmap = this.gridBitmap;
        this.gridBitmap = this.createGridBitmap(this.gridSize, 0);
        this.gridView.setImageBitmap(this.gridBitmap);
        oldBitmap.recycle();
        // photoMap is not cleared on this branch: its keys are still read below for the note, and
        // onEvent's type 1 case clears it.
        if (firstPhoto != null && flag == 0) {
            CaptureInfo captureInfo = CaptureInfo.create();
            captureInfo.effectType = 0;
            captureInfo.rotation = 0;

            // Note lists "effect,decoration," for every photo of the grid
            for (Map.Entry<String, Map<String, String>> photo : this.photoMap.entrySet()) {
                for (Map.Entry<String, String> effect : photo.getValue().entrySet()) {
                    captureInfo.note = captureInfo.note + effect.getKey() + "," + effect.getValue() + ",";
                }
            }

            // Drops the trailing comma of the last pair. Pairs ("Mono", "Frame") and ("Warm", "")
            // append "Mono,Frame,Warm,,", and the cut leaves "Mono,Frame,Warm,". With at least one
            // photo there is always a comma to find.
            captureInfo.note = captureInfo.note.substring(0, captureInfo.note.lastIndexOf(","));
            captureInfo.mode = 0;
            captureInfo.processed = false;
            // inJustDecodeBounds makes decodeFile read only the image header, filling outWidth and
            // outHeight without allocating pixels.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(firstPhoto, opts);
            captureInfo.width = opts.outWidth;
            captureInfo.height = opts.outHeight;
            captureInfo.setFilePath(firstPhoto);
            captureInfo.applyOverlay = PrefsUtil.getBoolean("time_stamp", false);
            captureInfo.setActive(false);
            ImageManager.getInstance().enqueue(captureInfo);
        } else {
            this.activity.dismissProgressDialog();
            if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
                this.setLevelTouch(true);
            }

            this.setControlsEnabled(true);
            this.pressLevelButton();
            this.notifyShutterIdle();
            this.photoMap.clear();
        }
    }

    /**
     * Builds the layout, finds the bottom bar, the shutter-button view and the control layout, and
     * lifts the controls above the activity's offsets plus 5 dp before setting up the grid state.
     * loadGridType must run before createGridBitmap, which reads gridCount and gridSize, and
     * photoMap is created here, so the capture methods rely on this having run.
     */
    @Override
    public ViewGroup createView(CaptureActivity activity, int resourceId) {
        this.rootView = super.createView(activity, resourceId);
        this.bottomBar3 = (RelativeLayout)this.rootView.findViewById(R.id.bottomBar3);
        this.gridView = (ImageView)this.rootView.findViewById(R.id.imageViewShutterButton);
        this.controlLayout = (RelativeLayout)this.rootView.findViewById(R.id.layoutControl);
        this.rootView.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams config = (RelativeLayout.LayoutParams)this.controlLayout.getLayoutParams();
        // If dpToPx(5) returns 15 and the two offsets are 0 and 96, the bottom margin is 111.
        config.bottomMargin = activity.getDefaultOffset() + activity.getBottomOffset() + ApplicationUtils.dpToPx(5);
        this.controlLayout.setLayoutParams(config);
        this.loadGridType();
        this.photoMap = new LinkedHashMap<>();
        this.gridBitmap = this.createGridBitmap(this.gridSize, 0);
        this.gridView.setImageBitmap(this.gridBitmap);
        this.gridView.setOnClickListener(this);
        if (this.bottomBar3 != null) {
            this.bottomBar3.setPadding(0, 0, 0, activity.getBottomOffset());
        }

        return this.rootView;
    }

    @Override
    public void onRotationChanged(int fromDegrees, int toDegrees, int duration) {
        super.onRotationChanged(fromDegrees, toDegrees, duration);
        // Turns the grid picture with the rest of the controls over the same duration.
        ViewUtils.rotateView(this.gridView, fromDegrees, toDegrees, duration);
    }

    /**
     * Draws the progress picture with the first photoCount cells in the filled look and the rest
     * empty, and returns it. Strip models draw shapes per art type, or per width and height, in
     * multi_grid_line when filled and multi_grid_fill when empty; other models tile the cell
     * bitmaps. Cell size comes from the empty cell bitmap, the gap between cells is 2 dp, and the
     * result is also kept in composedBitmap. Returns null if either cell bitmap is missing.
     */
    private Bitmap createGridBitmap(Size size, int photoCount) {
        String model = PrefsUtil.getString("multi_grid_model", "4:3");
        // Cell bitmaps are decoded on the first call, and after that only when multi_grid_model
        // differs from the model they were decoded for.
        if (this.lastModel == null) {
            this.lastModel = model;
            this.loadCellBitmaps(model);
        } else if (!model.equals(this.lastModel)) {
            this.lastModel = model;
            this.loadCellBitmaps(model);
        }

        int gap = ApplicationUtils.dpToPx(2);
        if (this.emptyCellBitmap != null && this.filledCellBitmap != null) {
            int srcW = this.emptyCellBitmap.getWidth();
            int srcH = this.emptyCellBitmap.getHeight();
            BitmapHelper.recycleBitmap(this.composedBitmap);
            String mode = PrefsUtil.getString("multi_grid_type", "2x2");
            // Cells given as ints are encoded as column * 10 + row
            if ("strip".equals(model)) {
                if (mode.equals("art_1")) {
                    // art_1 is a 3x3 pinwheel of five cells. With srcW and srcH 100 and gap 4, the
                    // rects are top (0,0)-(204,100), right (208,0)-(308,204), bottom
                    // (104,208)-(308,308), left (0,104)-(100,308) and centre (104,104)-(204,204),
                    // and they fill in that order.
                    int paddedW = srcW + gap;
                    int totalW = paddedW * 3;
                    int paddedH = srcH + gap;
                    int totalH = paddedH * 3;
                    this.composedBitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    Canvas canvas = new Canvas(this.composedBitmap);
                    int doubleW = srcW * 2 + gap;
                    int doubleH = srcH * 2 + gap;
                    Rect[] rects = new Rect[]{new Rect(0, 0, doubleW, srcH), new Rect(doubleW + gap, 0, totalW - gap, doubleH), new Rect(paddedW, doubleH + gap, totalW - gap, totalH - gap), new Rect(0, paddedH, srcW, totalH - gap), new Rect(paddedW, paddedH, doubleW, doubleH)};

                    for (int idx = 0; idx < rects.length; ++idx) {
                        if (photoCount > idx) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        canvas.drawRect(rects[idx], paint);
                    }
                } else if (mode.equals("art_2")) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // SRC mode makes the rotated element replace the pixels under it, so its
                    // transparent border cuts a gap into the four cells.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    this.composedBitmap = Bitmap.createBitmap(srcW * 2 + gap, srcH * 2 + gap, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    // Cells are visited clockwise from the top-left: 0, 10, 11 and 1 decode to
                    // columns 0, 1, 1, 0 and rows 0, 0, 1, 1.
                    int[] cells = new int[]{0, 10, 11, 1};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            canvas.drawBitmap(this.filledCellBitmap, (srcW + gap) * col, (srcH + gap) * row, null);
                        } else {
                            canvas.drawBitmap(this.emptyCellBitmap, col * (srcW + gap), row * (srcH + gap), null);
                        }

                        ++drawn;
                    }

                    int border = gap * 2;
                    // The fifth cell is drawn on its own bitmap with a border of one gap on every
                    // side, and it is filled only when all five photos are in.
                    Bitmap elementBmp = Bitmap.createBitmap(srcW + border, border + srcH, Bitmap.Config.ARGB_8888);
                    Canvas elementCanvas = new Canvas(elementBmp);
                    if (photoCount == 5) {
                        elementCanvas.drawBitmap(this.filledCellBitmap, gap, gap, null);
                    } else {
                        elementCanvas.drawBitmap(this.emptyCellBitmap, gap, gap, null);
                    }

                    Matrix matrix = new Matrix();
                    // Rotating 45 degrees about the element's centre and shifting it by half a
                    // cell less half a gap puts that centre on the picture's centre. With srcW 100
                    // and gap 4, the centre moves from 54 to 102, the middle of the 204-wide
                    // picture.
                    matrix.postRotate(45.0F, srcW / 2 + gap, srcH / 2 + gap);
                    matrix.postTranslate((srcW - gap) / 2, (srcH - gap) / 2);
                    canvas.drawBitmap(elementBmp, matrix, paint);
                    elementBmp.recycle();
                } else if (mode.equals("art_3")) {
                    int paddedW = srcW + gap;
                    int paddedH = srcH + gap;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * 4, paddedH * 4, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // The twelve border cells are listed clockwise from the top-left corner: along
                    // the top, down the right, back along the bottom, then up the left. With the
                    // centre block this gives the 13 cells that loadGridType sets for art_3.
                    int[] cells = new int[]{0, 10, 20, 30, 31, 32, 33, 23, 13, 3, 2, 1};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        int left = col * paddedW;
                        int top = row * paddedH;
                        canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                        ++drawn;
                    }

                    if (photoCount == 13) {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                    } else {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                    }

                    // The centre block spans the inner 2x2 cells, from one padded cell in to three
                    // padded cells less a gap, and it is filled only when all 13 photos are in.
                    canvas.drawRect(paddedW, paddedH, paddedW * 3 - gap, paddedH * 3 - gap, paint);
                } else if (mode.equals("art_4")) {
                    // art_4 uses 2:3 portrait cells: srcW 100 gives cellH 150, drawn as 3 columns
                    // by 2 rows and filled row by row.
                    int cellH = srcW * 3 / 2;
                    int paddedW = srcW + gap;
                    int paddedH = gap + cellH;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * 3, paddedH * 2, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int drawn = 0;

                    for (int row = 0; row < 2; ++row) {
                        for (int col = 0; col < 3; ++col) {
                            if (photoCount > drawn) {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                            } else {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                            }

                            int left = col * paddedW;
                            int top = row * paddedH;
                            canvas.drawRect(left, top, left + srcW, top + cellH, paint);
                            ++drawn;
                        }
                    }
                } else if (mode.equals("art_5")) {
                    // art_5 turns that around, with cells srcH * 3 / 2 wide and srcH tall in 2
                    // columns by 3 rows.
                    int cellW = srcH * 3 / 2;
                    int paddedW = cellW + gap;
                    int paddedH = gap + srcH;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * 2, paddedH * 3, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int drawn = 0;

                    for (int row = 0; row < 3; ++row) {
                        for (int col = 0; col < 2; ++col) {
                            if (photoCount > drawn) {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                            } else {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                            }

                            int left = col * paddedW;
                            int top = row * paddedH;
                            canvas.drawRect(left, top, left + cellW, top + srcH, paint);
                            ++drawn;
                        }
                    }
                } else if (mode.equals("art_6")) {
                    // art_6 is a 4x4 grid of 16 cells filled row by row.
                    int paddedW = srcW + gap;
                    int paddedH = gap + srcH;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * 4, paddedH * 4, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int drawn = 0;

                    for (int row = 0; row < 4; ++row) {
                        for (int col = 0; col < 4; ++col) {
                            if (photoCount > drawn) {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                            } else {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                            }

                            int left = col * paddedW;
                            int top = row * paddedH;
                            canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                            ++drawn;
                        }
                    }
                } else if (mode.equals("art_7")) {
                    int paddedW = srcW + gap;
                    int totalW = paddedW * 3;
                    int paddedH = srcH + gap;
                    int totalH = paddedH * 3;
                    this.composedBitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Five cells run along the top row and down the left column: columns 0, 1 and
                    // 2 of row 0, then rows 1 and 2 of column 0. The 2x2 block at the bottom right
                    // is the sixth cell.
                    int[] cells = new int[]{0, 10, 20, 1, 2};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        int left = col * paddedW;
                        int top = row * paddedH;
                        canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                        ++drawn;
                    }

                    if (photoCount == 6) {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                    } else {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                    }

                    canvas.drawRect(paddedW, paddedH, totalW - gap, totalH - gap, paint);
                } else if (mode.equals("art_8")) {
                    int paddedW = srcW + gap;
                    int totalW = paddedW * 2;
                    int paddedH = srcH + gap;
                    int totalH = paddedH * 2;
                    this.composedBitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // The two small cells are rows 0 and 1 of column 0; the third cell is the
                    // full-height block in column 1.
                    int[] cells = new int[]{0, 1};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        int left = col * paddedW;
                        int top = row * paddedH;
                        canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                        ++drawn;
                    }

                    if (photoCount == 3) {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                    } else {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                    }

                    canvas.drawRect(paddedW, 0.0F, totalW - gap, totalH - gap, paint);
                } else if (mode.equals("art_9")) {
                    // art_9 is art_2 without the rotation: the fifth cell sits upright over the
                    // centre, and its transparent border again clears a gap through SRC mode.
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    this.composedBitmap = Bitmap.createBitmap(srcW * 2 + gap, srcH * 2 + gap, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    int[] cells = new int[]{0, 10, 11, 1};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            canvas.drawBitmap(this.filledCellBitmap, (srcW + gap) * col, (srcH + gap) * row, null);
                        } else {
                            canvas.drawBitmap(this.emptyCellBitmap, (srcW + gap) * col, (srcH + gap) * row, null);
                        }

                        ++drawn;
                    }

                    int border = gap * 2;
                    Bitmap elementBmp = Bitmap.createBitmap(srcW + border, border + srcH, Bitmap.Config.ARGB_8888);
                    Canvas elementCanvas = new Canvas(elementBmp);
                    if (photoCount == 5) {
                        elementCanvas.drawBitmap(this.filledCellBitmap, gap, gap, null);
                    } else {
                        elementCanvas.drawBitmap(this.emptyCellBitmap, gap, gap, null);
                    }

                    Matrix matrix = new Matrix();
                    matrix.postTranslate((srcW - gap) / 2, (srcH - gap) / 2);
                    canvas.drawBitmap(elementBmp, matrix, paint);
                    elementBmp.recycle();
                } else if (mode.equals("art_10")) {
                    int paddedW = srcW + gap;
                    int paddedH = srcH + gap;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * 3, paddedH * 3, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Cells go down the right column (20, 21, 22) and then leftward along the
                    // bottom row (12, 2); the 2x2 block at the top left is the sixth cell.
                    int[] cells = new int[]{20, 21, 22, 12, 2};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        int left = col * paddedW;
                        int top = row * paddedH;
                        canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                        ++drawn;
                    }

                    if (photoCount == 6) {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                    } else {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                    }

                    canvas.drawRect(0.0F, 0.0F, paddedW * 2 - gap, paddedH * 2 - gap, paint);
                } else if (mode.equals("art_11")) {
                    // art_11 draws four rectangle cells and then a circle over their junction as
                    // the fifth cell.
                    this.composedBitmap = Bitmap.createBitmap(srcW * 2 + gap, srcH * 2 + gap, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    int[] cells = new int[]{0, 10, 11, 1};
                    int drawn = 0;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        int left = col * (srcW + gap);
                        int top = row * (srcH + gap);
                        canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                        ++drawn;
                    }

                    // A circle one gap larger is painted first in SRC mode with the colour of
                    // resource id 17170445, replacing the cell pixels beneath it, and the cell
                    // circle is drawn on top, so a ring one gap wide separates them.
                    paint.setColor(this.activity.getResources().getColor(17170445));
                    int halfGap = gap / 2;
                    float centerX = srcW + halfGap;
                    float centerY = srcH + halfGap;
                    // srcW / 2 is integer division done before scaling: srcW 101 gives 50 * 1.3 =
                    // 65.
                    double radius = srcW / 2 * 1.3D;
                    canvas.drawCircle(centerX, centerY, (float)(gap + radius), paint);
                    if (photoCount == 5) {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                    } else {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                    }

                    canvas.drawCircle(centerX, centerY, (float)radius, paint);
                } else if (mode.equals("art_12")) {
                    // art_12 is a 3x3 grid of slanted quadrilaterals on a canvas 2.2 times the
                    // cell, with border points numbered row by row in a 4x4 lattice. With srcW
                    // 100, totalW is 220, the top divisions are at x 40 and 120, the bottom ones
                    // at x 100 and 180, the left ones at y 100 and 180, and the right ones at y 40
                    // and 120.
                    int totalW = (int)((double)srcW * 2.2D);
                    int totalH = (int)((double)srcH * 2.2D);
                    this.composedBitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    float widthF = srcW;
                    int firstLine = (int)(0.4F * widthF);
                    int lineGap = (int)(widthF * 0.8F);
                    int secondLine = firstLine + lineGap;
                    int lowerLine = lineGap + srcW;
                    Point[] pts = new Point[]{new Point(0, 0), new Point(firstLine, 0), new Point(secondLine, 0), new Point(totalW, 0),
                            new Point(0, srcW), new Point(), new Point(), new Point(totalW, firstLine),
                            new Point(0, lowerLine), new Point(), new Point(), new Point(totalW, secondLine),
                            new Point(0, totalH), new Point(srcW, totalH), new Point(lowerLine, totalH), new Point(totalW, totalH)};
                    // The four inner corners are where each top-to-bottom divider meets each
                    // left-to-right divider, as returned by ApplicationUtils.intersectLines.
                    pts[5] = ApplicationUtils.intersectLines(pts[1], pts[13], pts[4], pts[7]);
                    pts[6] = ApplicationUtils.intersectLines(pts[2], pts[14], pts[4], pts[7]);
                    pts[9] = ApplicationUtils.intersectLines(pts[1], pts[13], pts[8], pts[11]);
                    pts[10] = ApplicationUtils.intersectLines(pts[2], pts[14], pts[8], pts[11]);
                    Path cell0 = new Path();
                    cell0.moveTo(pts[0].x, pts[0].y);
                    cell0.lineTo(pts[1].x, pts[1].y);
                    cell0.lineTo(pts[5].x, pts[5].y);
                    cell0.lineTo(pts[4].x, pts[4].y);
                    cell0.close();
                    Path cell1 = new Path();
                    cell1.moveTo(pts[1].x, pts[1].y);
                    cell1.lineTo(pts[2].x, pts[2].y);
                    cell1.lineTo(pts[6].x, pts[6].y);
                    cell1.lineTo(pts[5].x, pts[5].y);
                    cell1.close();
                    Path cell2 = new Path();
                    cell2.moveTo(pts[2].x, pts[2].y);
                    cell2.lineTo(pts[3].x, pts[3].y);
                    cell2.lineTo(pts[7].x, pts[7].y);
                    cell2.lineTo(pts[6].x, pts[6].y);
                    cell2.close();
                    Path cell3 = new Path();
                    cell3.moveTo(pts[4].x, pts[4].y);
                    cell3.lineTo(pts[5].x, pts[5].y);
                    cell3.lineTo(pts[9].x, pts[9].y);
                    cell3.lineTo(pts[8].x, pts[8].y);
                    cell3.close();
                    Path cell4 = new Path();
                    cell4.moveTo(pts[5].x, pts[5].y);
                    cell4.lineTo(pts[6].x, pts[6].y);
                    cell4.lineTo(pts[10].x, pts[10].y);
                    cell4.lineTo(pts[9].x, pts[9].y);
                    cell4.close();
                    Path cell5 = new Path();
                    cell5.moveTo(pts[6].x, pts[6].y);
                    cell5.lineTo(pts[7].x, pts[7].y);
                    cell5.lineTo(pts[11].x, pts[11].y);
                    cell5.lineTo(pts[10].x, pts[10].y);
                    cell5.close();
                    Path cell6 = new Path();
                    cell6.moveTo(pts[8].x, pts[8].y);
                    cell6.lineTo(pts[9].x, pts[9].y);
                    cell6.lineTo(pts[13].x, pts[13].y);
                    cell6.lineTo(pts[12].x, pts[12].y);
                    cell6.close();
                    Path cell7 = new Path();
                    cell7.moveTo(pts[9].x, pts[9].y);
                    cell7.lineTo(pts[10].x, pts[10].y);
                    cell7.lineTo(pts[14].x, pts[14].y);
                    cell7.lineTo(pts[13].x, pts[13].y);
                    cell7.close();
                    Path cell8 = new Path();
                    cell8.moveTo(pts[10].x, pts[10].y);
                    cell8.lineTo(pts[11].x, pts[11].y);
                    cell8.lineTo(pts[15].x, pts[15].y);
                    cell8.lineTo(pts[14].x, pts[14].y);
                    cell8.close();
                    // Paths are listed in row order, so photo n fills path n - 1.
                    Path[] paths = new Path[]{cell0, cell1, cell2, cell3, cell4, cell5, cell6, cell7, cell8};

                    for (int idx = 0; idx < paths.length; ++idx) {
                        if (photoCount > idx) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        canvas.drawPath(paths[idx], paint);
                    }

                    // Clear the slanted separators between the cells
                    Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    clearPaint.setColor(this.activity.getResources().getColor(17170445));
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    // Each separator is a band one gap wide, centred on a divider and running from
                    // edge to edge; SRC mode makes clearPaint's colour replace the cell colour
                    // along it.
                    Path separator1 = new Path();
                    int halfGap = gap / 2;
                    float firstLeft = firstLine - halfGap;
                    separator1.moveTo(firstLeft, 0.0F);
                    float firstRight = firstLine + halfGap;
                    separator1.lineTo(firstRight, 0.0F);
                    float firstBottomRight = srcW + halfGap;
                    float bottom = totalH;
                    separator1.lineTo(firstBottomRight, bottom);
                    float firstBottomLeft = srcW - halfGap;
                    separator1.lineTo(firstBottomLeft, bottom);
                    separator1.close();
                    canvas.drawPath(separator1, clearPaint);
                    Path separator2 = new Path();
                    float secondLeft = secondLine - halfGap;
                    separator2.moveTo(secondLeft, 0.0F);
                    float secondRight = secondLine + halfGap;
                    separator2.lineTo(secondRight, 0.0F);
                    float secondBottomRight = lowerLine + halfGap;
                    separator2.lineTo(secondBottomRight, bottom);
                    float secondBottomLeft = lowerLine - halfGap;
                    separator2.lineTo(secondBottomLeft, bottom);
                    separator2.close();
                    canvas.drawPath(separator2, clearPaint);
                    Path separator3 = new Path();
                    separator3.moveTo(0.0F, firstBottomLeft);
                    separator3.lineTo(0.0F, firstBottomRight);
                    float right = totalW;
                    separator3.lineTo(right, firstRight);
                    separator3.lineTo(right, firstLeft);
                    separator3.close();
                    canvas.drawPath(separator3, clearPaint);
                    Path separator4 = new Path();
                    separator4.moveTo(0.0F, secondBottomLeft);
                    separator4.lineTo(0.0F, secondBottomRight);
                    separator4.lineTo(right, secondRight);
                    separator4.lineTo(right, secondLeft);
                    separator4.close();
                    canvas.drawPath(separator4, clearPaint);
                } else if (mode.equals("art_13")) {
                    // art_13 applies the same idea as a 2x2 grid on a canvas 1.8 times the cell.
                    // With srcW 100, the top divider is at x 80, the bottom one at x 100, the left
                    // one at y 100 and the right one at y 80, and pts[4] is their crossing.
                    int totalW = (int)((double)srcW * 1.8D);
                    int totalH = (int)((double)srcH * 1.8D);
                    this.composedBitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int splitLine = (int)((float)srcW * 0.8F);
                    Point[] pts = new Point[]{new Point(0, 0), new Point(splitLine, 0), new Point(totalW, 0), new Point(0, srcW),
                            new Point(), new Point(totalW, splitLine), new Point(0, totalH), new Point(srcW, totalH), new Point(totalW, totalH)};
                    pts[4] = ApplicationUtils.intersectLines(pts[1], pts[7], pts[3], pts[5]);
                    Path cell0 = new Path();
                    cell0.moveTo(pts[0].x, pts[0].y);
                    cell0.lineTo(pts[1].x, pts[1].y);
                    cell0.lineTo(pts[4].x, pts[4].y);
                    cell0.lineTo(pts[3].x, pts[3].y);
                    cell0.close();
                    Path cell1 = new Path();
                    cell1.moveTo(pts[1].x, pts[1].y);
                    cell1.lineTo(pts[2].x, pts[2].y);
                    cell1.lineTo(pts[5].x, pts[5].y);
                    cell1.lineTo(pts[4].x, pts[4].y);
                    cell1.close();
                    Path cell2 = new Path();
                    cell2.moveTo(pts[3].x, pts[3].y);
                    cell2.lineTo(pts[4].x, pts[4].y);
                    cell2.lineTo(pts[7].x, pts[7].y);
                    cell2.lineTo(pts[6].x, pts[6].y);
                    cell2.close();
                    Path cell3 = new Path();
                    cell3.moveTo(pts[4].x, pts[4].y);
                    cell3.lineTo(pts[5].x, pts[5].y);
                    cell3.lineTo(pts[8].x, pts[8].y);
                    cell3.lineTo(pts[7].x, pts[7].y);
                    cell3.close();
                    Path[] paths = new Path[4];
                    paths[0] = cell0;
                    paths[1] = cell1;
                    paths[2] = cell2;
                    paths[3] = cell3;

                    for (int idx = 0; idx < paths.length; ++idx) {
                        if (photoCount > idx) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        canvas.drawPath(paths[idx], paint);
                    }

                    // Clear the slanted separators between the cells
                    Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    clearPaint.setColor(this.activity.getResources().getColor(17170445));
                    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    Path separator1 = new Path();
                    int halfGap = gap / 2;
                    float splitLeft = splitLine - halfGap;
                    separator1.moveTo(splitLeft, 0.0F);
                    float splitRight = splitLine + halfGap;
                    separator1.lineTo(splitRight, 0.0F);
                    float bottomRight = srcW + halfGap;
                    float bottom = totalH;
                    separator1.lineTo(bottomRight, bottom);
                    float bottomLeft = srcW - halfGap;
                    separator1.lineTo(bottomLeft, bottom);
                    separator1.close();
                    canvas.drawPath(separator1, clearPaint);
                    Path separator2 = new Path();
                    separator2.moveTo(0.0F, bottomLeft);
                    separator2.lineTo(0.0F, bottomRight);
                    float right = totalW;
                    separator2.lineTo(right, splitRight);
                    separator2.lineTo(right, splitLeft);
                    separator2.close();
                    canvas.drawPath(separator2, clearPaint);
                } else if (mode.equals("art_14")) {
                    int paddedW = srcW + gap;
                    int paddedH = srcH + gap;
                    int totalH = paddedH * 2;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * 2, totalH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // art_14 has a full-height cell on the left, filled as soon as one photo is
                    // in, and two cells stacked on the right.
                    if (photoCount == 0) {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                    } else {
                        paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                    }

                    canvas.drawRect(0.0F, 0.0F, srcW, totalH - gap, paint);
                    int[] cells = new int[]{10, 11};
                    // The counter starts at 1 because the tall cell is photo 1: photo 2 fills the
                    // top right cell and photo 3 the bottom right one.
                    int drawn = 1;

                    for (int idx = 0; idx < cells.length; ++idx) {
                        int row = cells[idx] % 10;
                        int col = cells[idx] / 10;
                        if (photoCount > drawn) {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                        } else {
                            paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                        }

                        int left = col * paddedW;
                        int top = row * paddedH;
                        canvas.drawRect(left, top, left + srcW, top + srcH, paint);
                        ++drawn;
                    }
                } else if (size.width > size.height) {
                    int cellH = size.width * srcW / size.height;
                    int paddedW = srcW + gap;
                    int paddedH = cellH + gap;
                    this.composedBitmap = Bitmap.createBitmap(size.width * paddedW, size.height * paddedH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int drawn = 0;

                    for (int row = 0; row < size.height; ++row) {
                        for (int col = 0; col < size.width; ++col) {
                            if (photoCount > drawn) {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                            } else {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                            }

                            int left = col * paddedW;
                            int top = row * paddedH;
                            canvas.drawRect(left, top, left + srcW, top + cellH, paint);
                            ++drawn;
                        }
                    }
                } else {
                    // Otherwise, including equal sides, cells are srcH tall and size.height * srcH
                    // / size.width wide: width 1 and height 3 give cells three times as wide as
                    // tall stacked in three rows, while 2 by 2 gives square cells.
                    int cellW = size.height * srcH / size.width;
                    int paddedW = cellW + gap;
                    int paddedH = srcH + gap;
                    this.composedBitmap = Bitmap.createBitmap(size.width * paddedW, size.height * paddedH, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.composedBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    int drawn = 0;

                    for (int row = 0; row < size.height; ++row) {
                        for (int col = 0; col < size.width; ++col) {
                            if (photoCount > drawn) {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_line));
                            } else {
                                paint.setColor(this.activity.getResources().getColor(R.color.multi_grid_fill));
                            }

                            int left = col * paddedW;
                            int top = row * paddedH;
                            canvas.drawRect(left, top, left + cellW, top + srcH, paint);
                            ++drawn;
                        }
                    }
                }
            } else {
                Canvas canvas;
                // Non-strip models tile the cell bitmaps: a single row of gridCount cells when
                // width exceeds height, a single column when height exceeds width, and a square
                // grid otherwise.
                if (size.width > size.height) {
                    int paddedW = srcW + gap;
                    this.composedBitmap = Bitmap.createBitmap(this.gridCount * paddedW, srcH, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(this.composedBitmap);

                    for (int idx = 0; idx < this.gridCount; ++idx) {
                        if (photoCount > idx) {
                            canvas.drawBitmap(this.filledCellBitmap, paddedW * idx, 0.0F, null);
                        } else {
                            canvas.drawBitmap(this.emptyCellBitmap, paddedW * idx, 0.0F, null);
                        }
                    }
                } else if (size.width < size.height) {
                    int paddedH = srcH + gap;
                    this.composedBitmap = Bitmap.createBitmap(srcW, this.gridCount * paddedH, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(this.composedBitmap);

                    for (int idx = 0; idx < this.gridCount; ++idx) {
                        if (photoCount > idx) {
                            canvas.drawBitmap(this.filledCellBitmap, 0.0F, paddedH * idx, null);
                        } else {
                            canvas.drawBitmap(this.emptyCellBitmap, 0.0F, paddedH * idx, null);
                        }
                    }
                } else {
                    // Square grids get their count from loadGridType as width * height, so the
                    // square root recovers the side: 3x3 gives 9, then side 3.
                    int side = (int)Math.sqrt((double)this.gridCount);
                    int paddedW = srcW + gap;
                    int paddedH = srcH + gap;
                    this.composedBitmap = Bitmap.createBitmap(paddedW * side, paddedH * side, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(this.composedBitmap);
                    int drawn = 0;

                    for (int row = 0; row < side; ++row) {
                        for (int col = 0; col < side; ++col) {
                            if (photoCount > drawn) {
                                canvas.drawBitmap(this.filledCellBitmap, paddedW * col, paddedH * row, null);
                            } else {
                                canvas.drawBitmap(this.emptyCellBitmap, paddedW * col, paddedH * row, null);
                            }

                            ++drawn;
                        }
                    }
                }

                canvas.save();
                canvas.restore();
            }

            return this.composedBitmap;
        } else {
            return null;
        }
    }

    /**
     * Runs when a grid is picked in the settings panel. It throws away every photo collected for
     * the old grid, rereads the type from preferences, shows the grid and level views that onClick
     * hid, and draws an all-empty picture for the new grid. The picture follows whatever
     * multi_grid_type and multi_grid_model hold at this point.
     */
    @Override
    public void onGridSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
        // The preview layout goes back to zero photos before the old files are deleted.
        this.activity.layoutPreviewAndGrid(0, true);
        Iterator iter = this.photoMap.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            FileUtils.deleteDirectory((String) entry.getKey());
            MediaStoreUtils.deleteFromMediaStore(this.activity.getApplicationContext(), (String) entry.getKey());
        }

        this.photoMap.clear();
        this.loadGridType();
        Bitmap oldBitmap = this.gridBitmap;
        this.activity.layoutGridView(View.VISIBLE);
        this.activity.layoutLevelView(View.VISIBLE);
        this.setLevelHeight(this.activity.getLayoutHeight());
        this.gridBitmap = this.createGridBitmap(this.gridSize, 0);
        this.gridView.setImageBitmap(this.gridBitmap);
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }

    }

    @Override
    public boolean onResult(String imagePath, boolean success) {
        Message msg = this.handler.obtainMessage();
        msg.what = 70181;
        msg.arg1 = success ? 0 : -1;
        msg.obj = imagePath;
        this.handler.sendMessage(msg);
        return false;
    }

    @Override
    public int getType() {
        return 9;
    }
}
