/*
 * Runs the camera screen: it opens the camera on a worker thread, sizes the preview surfaces to
 * the screen, and swaps in one capture-mode layout at a time over the preview. Opening starts
 * either from surfaceCreated or from onResume once the surface exists. openCamera starts a thread
 * that runs tryOpenCamera, which posts 1107 when the preview runs, and handleMessage then calls
 * layoutSurfaceView, computePreviewSize and switchCaptureMode in that order. The paused and
 * previewBusy flags and the openCameraThread field are shared between the UI thread, the opening
 * thread and the release thread that onPause starts. onPause sets paused before anything is
 * released, and onDestroy waits for the opening thread before releasing the controller.
 */
package milero.activity;

import milero.activity.R;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import camera.device.DeviceHelper;
import app.display.DisplayUtil;
import app.effect.EffectManager;
import app.handler.ActivityHandler;
import app.os.OrientationListener;
import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.Logger;
import app.util.PrefsUtil;

import com.talmetec.AnalyticsUtil;
import com.camera.CameraException;
import com.camera.CameraManager;
import com.camera.Size;
import com.alletro.CameraCapture;
import com.alletro.CaptureGridView;
import com.alletro.CaptureLayout;
import com.alletro.ImageManager;
import com.alletro.PreviewSurfaceView;
import com.database.FilterDbManager;
import com.ui.CameraGridView;
import com.ui.CameraSnapshotView;
import com.ui.DetectView;
import com.ui.LevelView;
import com.ui.ProgressImage;
import com.ui.ViewUtils;

import app.advertisement.AdManager2;
import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.dialog.VolumeKeyDialog;
import app.share.popup.MoreMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import milero.activity.overlay.ShapeFactory;
import milero.activity.overlay.ShapeState;
import milero.activity.capture.BaseCaptureModel;
import milero.activity.capture.CapturePanel;
import milero.activity.capture.CapturePanel3;
import milero.activity.capture.DecolorCaptureModel;
import milero.activity.capture.EffectCaptureLayout;
import milero.activity.capture.KeyCaptureModel;
import milero.activity.capture.LayoutControl;
import milero.activity.capture.ModelSelectLayout;
import milero.activity.capture.MultiGridCapture;
import milero.activity.capture.PanoramaLayout;
import milero.activity.capture.PreviewLayout;
import milero.activity.capture.SmileCaptureMode;
import milero.activity.capture.TiltShiftCaptureModel;
import milero.activity.capture.VideoCaptureMode;
import milero.activity.share.ShareMultiActivity;
import milero.gallery.NewGalleryActivity;
import milero.mall.MallActivity;
import milero.mall.PersonalFiltersActivity;
import milero.share.serial.StatusBarHelper;

/**
 * This class is the activity of camera.
 */
public class CaptureActivity extends BaseActivity implements Handler.Callback, OrientationListener.Callback, SurfaceHolder.Callback {

    /**
     * Camera surface whose holder callbacks start the first open; it is the shown preview only
     * while previewSurface is GONE.
     */
    private SurfaceView cameraSurfaceView;

    private View rootView;

    /**
     * Bottom panel: supplies the bottom bar height, lays the bar out and shows the icon of the
     * selected mode.
     */
    private CapturePanel modeController;

    // Contains the call to Camera.open()
    private Thread openCameraThread;

    /**
     * Parent passed to every capture-mode constructor; a DetectView is inserted at index 0 so it
     * sits beneath the mode views.
     */
    private FrameLayout modeLayout;
    /**
     * Holds the mode layout now on screen; key events and the reuse check in switchCaptureMode
     * read it.
     */
    private LayoutControl modeHolder;

    /**
     * Mode last built or reused by switchCaptureMode; onPause resets it and message 1114 checks
     * its type.
     */
    private KeyCaptureModel captureMode;

    /**
     * Messages posted here carry the codes that handleMessage switches on, several of them
     * delayed.
     */
    private Handler handler;

    private OrientationListener orientationListener;

    /**
     * Set by surfaceCreated; onResume opens the camera only once this is true, so the first open
     * waits for the surface.
     */
    private boolean surfaceReady = false;
    /**
     * The first back press sets this and posts 1105 to clear it after 3 s; a second press while it
     * is set exits the app.
     */
    private boolean backPressed;

    private Dialog progressDialog;
    private BackgroundReceiver backgroundReceiver;

    /**
     * -1 until a mode is read from preferences or chosen in switchCaptureMode.
     */
    private int captureModeId = -1;

    private AdManager2 adHelper;

    /**
     * Atomic because the opening thread and the release thread read it while the UI thread changes
     * it.
     */
    private AtomicBoolean paused;
    /**
     * True while tryOpenCamera runs; openCamera returns early while it is set, so a second start
     * cannot overlap.
     */
    private AtomicBoolean previewBusy;
    private CameraCapture cameraController;
    private PreviewSurfaceView previewSurface;

    private ImageView flashView;
    private ImageView focusView;
    private MoreMenu hintHelper;
    /**
     * Set instead of backPressed when a quit ad is ready; 1112 clears it after 3 s.
     */
    private boolean quitRequested;

    /**
     * Area handed to capture-mode constructors; layoutSurfaceView sets it.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Fitted preview size from layoutSurfaceView, used by computePreviewSize when the preview
     * surface is GONE.
     */
    private int previewWidth;

    private int previewHeight;
    /**
     * Height of the drawn preview or grid, read by modes through getLayoutHeight.
     */
    private int layoutHeight;

    /**
     * Bottom bar height cached by layoutSurfaceView for getBottomOffset.
     */
    private int bottomBarHeight;
    /**
     * Output of computePreviewSize; also sizes the overlay views.
     */
    private int viewWidth;
    private int viewHeight;
    private CameraGridView gridView;
    private LevelView levelView;
    /**
     * Set in onPause when the level view was switched on, so onResume shows it again after 1.5 s
     * through message 1111.
     */
    private boolean levelViewHidden = false;
    private ShapeState settingsHolder = new ShapeState(ShapeFactory.currentType);

    /**
     * While true, the back key makes onKeyDown return false at once.
     */
    private boolean busyFlag = false;
    private CameraSnapshotView snapshotView;

    /**
     * Recycled and cleared in onDestroy.
     */
    private Bitmap lastBitmap;
    private int captureTop;
    /**
     * Sized to the screen by layoutSurfaceView; showProgressDialog centres the dialog on it.
     */
    private FrameLayout containerLayout;
    /**
     * Holds the square grid and the CaptureLayout; its size is the reference for placing the focus
     * and flash views.
     */
    private FrameLayout overlayLayout;
    /**
     * Exists only while the stored capture mode is 16; created, refreshed and released by
     * layoutOverlayViews and setEffectBackground.
     */
    private CaptureLayout captureLayout;

    /**
     * Exists only while isSquareMode is true.
     */
    private CaptureGridView captureGridView;
    /**
     * Attached to focus-view fades only; when the fade ends it puts the focus ring background
     * back.
     */
    private final Animation.AnimationListener flashAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            focusView.setBackgroundResource(R.drawable.capture_focus_ring);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Stored in preferences so it survives restarts; 0 when never saved.
     */
    public int getLastEffectType() {
        return PrefsUtil.getInt("last_effect_type", 0);
    }

    public void saveLastEffectType(int type) {
        PrefsUtil.putInt("last_effect_type", type);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /**
     * Shown through message 1103 when starting the camera threw a CameraException; the single
     * button opens HomeActivity and finishes this activity.
     */
    private void showHomeDialog() {
        final MessageDialog messageDialog = new MessageDialog(this, R.style.ChoiceDialogTheme);
        messageDialog.setMessage(R.string.capture_error_msg);
        messageDialog.getSecondButton().setVisibility(View.GONE);
        // Not cancelable, so the button is the only way out.
        messageDialog.setCancelable(false);
        messageDialog.getSeparator().setVisibility(View.GONE);
        messageDialog.show();
        messageDialog.setListener(new BaseDialog.BaseListener() {
            @Override
            public void onResult(int which, Dialog dialog) {
                ActivityHelper.launchActivity(CaptureActivity.this, HomeActivity.class);
                messageDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Add, refresh or remove the square grid view and the background layout
     * depending on the current capture mode.
     */
    private void layoutOverlayViews() {
        // The square grid is created once and laid out to the current view size; later calls only
        // reset it with setNum(0, true) and do not lay it out again.
        if (isSquareMode()) {
            if (captureGridView == null) {
                captureGridView = new CaptureGridView(this);
                overlayLayout.addView(captureGridView);
                layoutView(captureGridView, viewWidth, viewHeight);
            } else {
                captureGridView.setNum(0, true);
            }
        } else {
            if (captureGridView != null) {
                overlayLayout.removeView(captureGridView);
                captureGridView = null;
            }
        }
        // In mode 16 the first call creates the layout with an empty background; later calls post
        // 1114 after 300 ms, which waits for frames before loading the panel's photos.
        if (PrefsUtil.getInt("capture_mode", 0) == 16) {
            if (captureLayout == null) {
                captureLayout = new CaptureLayout(this);
                captureLayout.setPreviewStartEnd(true);
                overlayLayout.addView(captureLayout);
                captureLayout.setType(PrefsUtil.getInt("fragment_type", 1));
                layoutView(captureLayout, viewWidth, viewHeight);
                captureLayout.setBackground(new ArrayList<String>());
            } else {
                handler.sendMessageDelayed(handler.obtainMessage(1114), 300);
            }
        } else {
            // Leaving mode 16 removes and releases the layout so it is built fresh on return.
            if (captureLayout != null) {
                overlayLayout.removeView(captureLayout);
                captureLayout.release();
                captureLayout = null;
            }
        }
    }

    /**
     * Makes the preview surface visible and shrinks the camera surface to 1×1 while it stays in
     * the layout; getPreviewSurface then returns the preview surface.
     */
    private void showRealEffect() {
        Logger.verbose("CaptureActivity", "real effect open");
        if (previewSurface != null) {
            previewSurface.setVisibility(View.VISIBLE);
        }
        layoutView(cameraSurfaceView, 1, 1);
    }

    /**
     * Picks the orientation listener mode in onCreate: 0 for this device family, 2 for all others.
     */
    private boolean isSpecialDevice() {
        return DeviceHelper.getDeviceFamily() == 117440512;
    }

    /**
     * Open the camera and start the preview if it is not running yet.
     *
     * @return Whether the preview is running afterwards.
     */
    private boolean tryOpenCamera() {
        // A pending 1110 check from an earlier open is dropped; a new one is posted only if this
        // open succeeds.
        if (handler != null) {
            handler.removeMessages(1110);
        }
        // Kept true for the whole attempt, so openCamera calls made meanwhile return without
        // starting another thread.
        previewBusy.set(true);
        if (!cameraController.isPreviewRunning()) {
            try {
                // The activity may have paused after the thread started; the start is then
                // skipped.
                if (!paused.get()) {
                    cameraController.startCamera();
                }
            } catch (CameraException e) {
                Logger.error("CaptureActivity", e.getMessage());
                if (!paused.get()) {
                    handler.sendEmptyMessage(1103);
                }
            } catch (Exception e) {
                Logger.error("CaptureActivity", e.getMessage());
            } catch (Error e) {
                Logger.error("CaptureActivity", e.getMessage());
            }
        }
        // On success the facing camera is saved for the next onCreate, 1107 lays the views out for
        // the new preview size, and 1110 checks after 1 s that frames arrive.
        if (cameraController != null && !paused.get() && cameraController.isPreviewRunning()) {
            PrefsUtil.putBoolean("CameraFront", cameraController.isFrontCamera());
            if (handler != null) {
                handler.sendEmptyMessage(1107);
                handler.sendEmptyMessageDelayed(1110, 1000);
            }
        }
        previewBusy.set(false);
        // Returns false if the preview did not start, which makes openCamera's thread fall back to
        // the back camera when the front one was chosen.
        if (cameraController != null) {
            return cameraController.isPreviewRunning();
        }
        return false;
    }

    /**
     * Blocks for at most 5 s; the field is cleared even when the join times out.
     */
    private void waitForOpenThread() {
        Thread thread = openCameraThread;
        if (thread != null) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            openCameraThread = null;
        }
    }

    public CaptureLayout getEffectView() {
        return captureLayout;
    }

    public FrameLayout getPreviewContainer() {
        return ((FrameLayout) findViewById(R.id.capture_bottom_container));
    }

    public LayoutControl getModeHolder() {
        return modeHolder;
    }

    public OrientationListener getOrientationListener() {
        return orientationListener;
    }

    public int getCaptureModeId() {
        return captureModeId;
    }

    public int getCaptureTop() {
        return captureTop;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The preview surface while it is not GONE, otherwise the camera surface; null only when both
     * have been cleared in onDestroy.
     */
    public SurfaceView getPreviewSurface() {
        if (previewSurface != null && (previewSurface.getVisibility() != View.GONE)) {
            return previewSurface;
        }

        if (cameraSurfaceView != null) {
            return cameraSurfaceView;
        }
        return null;
    }

    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    public ShapeState getSettingsHolder() {
        return settingsHolder;
    }

    /**
     * True in mode 9 when multi_grid_model is anything but "4:3" (default "4:3"), or in mode 0
     * when effect_scale_size is "1:1". Mode 9 with "1:1" gives true; mode 0 with no saved scale
     * gives false.
     */
    public boolean isSquareMode() {
        if (PrefsUtil.getInt("capture_mode", 0) == 9) {
            if (!"4:3".equals(PrefsUtil.getString("multi_grid_model", "4:3"))) {
                return true;
            }
        } else if (PrefsUtil.getInt("capture_mode", 0) == 0 && "1:1".equals(PrefsUtil.getString("effect_scale_size", "4:3"))) {
            return true;
        }
        return false;
    }

    /**
     * Get the visibility of the focus view.
     * 
     * @return Whether the focus view is visible.
     */
    public boolean isFocusVisible() {
        return focusView != null && focusView.getVisibility() == View.VISIBLE;
    }

    /**
     * Get the visibility of the flash.
     * 
     * @return Whether the flash is visible.
     */
    public boolean isFlashVisible() {
        return flashView != null && flashView.getVisibility() == View.VISIBLE;
    }

    /**
     * Layout the view of a progress dialog.
     */
    public void showProgressDialog() {
        // Any earlier dialog is dismissed first, so at most one is referenced at a time.
        float dm = this.getResources().getDimension(R.dimen.volume_dialog_size);
        dismissProgressDialog();
        progressDialog = new VolumeKeyDialog(this, R.style.VolumeKeyDialog);
        progressDialog.setContentView(new ProgressImage(this));
        progressDialog.setCancelable(false);
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Places a box of 60 × the dimension at the container's centre from the top-left; with a
        // 1080-pixel-wide container and a dimension of 2, x = (1080 − 120) / 2 = 480.
        params.y = (int) (containerLayout.getHeight() - 60 * dm) / 2;
        params.x = (int) (containerLayout.getWidth() - 60 * dm) / 2;
        progressDialog.show();
    }

    /**
     * Layout the view of grid view.
     * 
     * @param visibility Desired visibility of the grid view.
     */
    public void layoutGridView(int visibility) {
        // The snapshot view gets the same params object as the grid, so the two stay the same size
        // and position.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gridView.getLayoutParams();
        if (params != null) {
            if (isSquareMode()) {
                // The square side is the smaller view side, 50 dp below the top; a 1080×1440 view
                // gives a 1080×1080 grid. layoutHeight is overwritten here too.
                layoutHeight = (viewWidth > viewHeight ? viewHeight : viewWidth);
                params.height = params.width = layoutHeight;
                params.topMargin = ApplicationUtils.dpToPx(50);
            } else {
                params.width = viewWidth;
                layoutHeight = params.height = viewHeight;
                params.topMargin = 0;
            }
            params.gravity = Gravity.TOP;
            gridView.setLayoutParams(params);
            snapshotView.setLayoutParams(params);
        }
        levelView.setLayoutParams(params);
        if (gridView != null && levelView != null) {
            // Grid preference 0 hides the grid; any other value is used as the ratio for both the
            // grid and the level view.
            int grid = PrefsUtil.getInt("grid", 0);
            if (grid != 0) {
                // Hide the grid view before setting the ratio, and it will not
                // be drawn.
                gridView.setVisibility(View.GONE);
                gridView.setRatio(grid);
                levelView.setRatio(grid);
                // Show the grid view after setting the ratio, and it will be
                // drawn.
                gridView.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.GONE);
            }
            gridView.setStyle(1);
            // The argument can only force the grid hidden; VISIBLE leaves the state chosen from
            // the preference.
            if (visibility == View.GONE) {
                gridView.setVisibility(visibility);
            }
        }
    }

    /**
     * Layout the view of level view.
     * 
     * @param visibility Desired visibility of the level view.
     */
    public void layoutLevelView(int visibility) {
        // Preference camera_level_switch 0 hides the level view and 1 shows it with a ratio from
        // the grid setting; any other value leaves its visibility as it was.
        if (gridView == null || levelView == null) {
            return;
        }
        levelView.setOrientationEx(orientationListener);
        int sw = PrefsUtil.getInt("camera_level_switch", 0);
        int grid = PrefsUtil.getInt("grid", 0);
        if (sw == 0) {
            levelView.setVisibility(View.GONE);
        } else if (sw == 1) {
            int lRatio;
            // Grid 0 and 1 map to ratio 1, 2 to 2, 3 to 3, and unknown values to 1.
            switch (grid) {
                case 0:
                case 1:
                    lRatio = 1;
                    break;
                case 2:
                    lRatio = 2;
                    break;
                case 3:
                    lRatio = 3;
                    break;
                default:
                    lRatio = 1;
                    break;
            }
            levelView.setRatio(lRatio);
            levelView.setVisibility(View.VISIBLE);
        }
        // the same as grid view;
        if (visibility == View.GONE) {
            levelView.setVisibility(visibility);
        }
    }

    /**
     * Handle the commands.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Every message returns true, so the handler treats all codes, unknown ones included, as
        // handled.
        switch (msg.what) {
            case 1101:
                // Posted by restartCamera when the open is not immediate; a running preview is
                // kept.
                openCamera(false);
                break;
            case 1103:
                showHomeDialog();
                break;
            case 1105:
                // Closes the 3-second window in which a second back press exits.
                backPressed = false;
                break;
            case 1106:
                // Posted when the DetectView reports a size change; the screen size is read again
                // before the relayout.
                ApplicationUtils.initScreenSize(ApplicationUtils.getAppContext());
                layoutSurfaceView(true);
                break;
            case 1107:
                // Posted by tryOpenCamera once the preview runs, so the layout uses the real
                // preview size.
                layoutSurfaceView(true);
                break;
            case 1108:
                // Reopens even when the preview is running.
                openCamera(true);
                break;
            case 1110:
                // PreviewState is a one-time check: 0 means unchecked. With frames it becomes 1;
                // with none it becomes 2 and the camera is reopened. Any non-zero state skips
                // later checks, so this reopen happens only while the state is 0.
                if (PrefsUtil.getInt("PreviewState", 0) != 0) {
                    break;
                }
                if (cameraController != null && cameraController.isPreviewRunning()) {
                    if (cameraController.getFrameCount() > 0) {
                        PrefsUtil.putInt("PreviewState", 1);
                    } else {
                        PrefsUtil.putInt("PreviewState", 2);
                        openCamera(true);
                    }
                }
                break;
            case 1111:
                layoutLevelView(View.VISIBLE);
                break;
            case 1112:
                // Closes the window in which a second back press shows the quit ad.
                quitRequested = false;
                break;
            case 1113:
                // Opens the details of filter package 1 when both its title and picture URL are
                // known, otherwise the mall.
                String name = FilterDbManager.getInstance().getPackageTitle(1);
                String url = FilterDbManager.getInstance().getPackageFilterPicUrl(1);
                if (name == null || name.isEmpty() || url == null || url.isEmpty()) {
                    startActivity(new Intent(CaptureActivity.this, MallActivity.class));
                } else {
                    Intent intent = new Intent(CaptureActivity.this, PersonalFiltersActivity.class);
                    intent.putExtra("packageid", 1);
                    intent.putExtra("type", 1);
                    intent.putExtra("packagefilterspicurl", url);
                    intent.putExtra("packageTitle", name);
                    startActivity(intent);
                }
                break;
            case 1114:
                // Polls every 100 ms until more than 5 frames have arrived, then loads the panel's
                // photo paths as the background; polling stops if the mode is no longer
                // CapturePanel3 or the controller is gone.
                if (captureMode instanceof CapturePanel3) {
                    if (cameraController != null) {
                        if (cameraController.getFrameCount() > 5) {
                            captureLayout.setPreviewStartEnd(true);
                            captureLayout.setBackground(((CapturePanel3) captureMode).getPhotoPaths());
                            break;
                        }
                        handler.sendEmptyMessageDelayed(1114, 100);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Set background.
     */
    public void setEffectBackground(List<String> newlist) {
        // In mode 16 the first call only creates the layout and does not apply newlist; later
        // calls apply it. Other modes remove and release the layout.
        if (PrefsUtil.getInt("capture_mode", 0) == 16) {

            if (captureLayout == null) {
                captureLayout = new CaptureLayout(this);
                int layoutType = PrefsUtil.getInt("fragment_type", 1);
                captureLayout.setType(layoutType);
                overlayLayout.addView(captureLayout);
            } else {
                captureLayout.setBackground(newlist);
            }
        } else {
            if (captureLayout != null) {
                overlayLayout.removeView(captureLayout);
                captureLayout.release();
                captureLayout = null;
            }
        }
    }

    /**
     * Callback of the activity result.
     * 
     * @param requestCode The requestCode passed to startActivityForResult.
     * @param resultCode Result for the previous activity.
     * @param data Data for this activity passed by the previous activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 105 is handled: a successful result flags EffectCaptureLayout to open on
        // its last page as on a first launch, and only this case reaches super.
        switch (requestCode) {
            case 105:
                if (resultCode == RESULT_OK) {
                    EffectCaptureLayout.showLastPage = true;
                    EffectCaptureLayout.firstLaunch = true;
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;

        }
    }

    public void switchCaptureMode(int modeId) {
        int width = surfaceWidth;
        int height = surfaceHeight;
        FrameLayout layout = modeLayout;

        // Id 11 builds no layout: it shows the native ad when one is ready, then keeps the stored
        // mode.
        if (modeId == 11) {
            if (adHelper != null && adHelper.isAdReady(AdManager2.AdTrigger.nativeAd)) {
                adHelper.showAd(false, AdManager2.AdTrigger.nativeAd);
            }

            modeId = PrefsUtil.getInt("capture_mode", 0);
        }

        // The preference is written before any layout is built, so code reading capture_mode
        // during construction sees the new id.
        modeController.setModeIcons(modeId);
        PrefsUtil.putInt("capture_mode", modeId);
        if (cameraController != null)
            cameraController.setEffectLevel(modeId);
        captureMode = modeHolder.getModelLayout();
        // The current layout is reused when its type and surface size both match; this path skips
        // computePreviewSize and leaves captureModeId unchanged.
        if (captureMode != null && modeId == captureMode.getType() && width == captureMode.getWidth2() && height == captureMode.getHeight2()) {
            modeHolder.switchModelLayout(captureMode);
            captureMode.onShown();
            return;
        }
        // viewWidth and viewHeight must be current before construction, since the tilt-shift mode
        // is built with them instead of the surface size.
        computePreviewSize(width, height);
        switch (modeId) {
            case 0:
                captureMode = new EffectCaptureLayout(this, layout, width, height, R.layout.capture_mode_effect);
                break;
            case 1:
                captureMode = new PanoramaLayout(this, layout, width, height, R.layout.capture_mode_panorama);
                break;
            case 2:
                captureMode = new DecolorCaptureModel(this, layout, width, height, R.layout.capture_mode_decolor);
                break;
            case 5:
                captureMode = new TiltShiftCaptureModel(this, layout, viewWidth, viewHeight, R.layout.capture_mode_tiltshift);
                break;
            case 7:
                computePreviewSize(width, height);
                captureMode = new SmileCaptureMode(this, layout, width, height, R.layout.capture_mode_smile);
                break;
            case 16:
                captureMode = new CapturePanel3(this, layout, width, height, R.layout.capture_mode_panel);
                break;
            case 9:
                captureMode = new MultiGridCapture(this, layout, width, height, R.layout.capture_mode_multi_grid);
                break;
            case 10:
                captureMode = new VideoCaptureMode(this, layout, width, height, R.layout.capture_mode_video);
                break;
            default:
                // Unknown ids fall back to mode 0, and the preference is corrected below.
                modeId = 0;
                captureMode = new EffectCaptureLayout(this, layout, width, height, R.layout.capture_mode_effect);
                break;
        }
        PrefsUtil.putInt("capture_mode", modeId);
        // captureModeId is updated only after the new layout has been switched in.
        modeHolder.switchModelLayout(captureMode);
        captureModeId = modeId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The controller gets the new short and long screen sides after every configuration
        // change.
        super.onConfigurationChanged(newConfig);
        int sl = ApplicationUtils.getScreenShortSide();
        int ll = ApplicationUtils.getScreenLongSide();
        cameraController.onZoomEvent(sl, ll);
        Logger.info("CaptureActivity", "onConfigurationChanged = " + sl + "x" + ll);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the screen stays on for the whole capture session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        adHelper = new AdManager2(this, null);
        // Created before anything that reads them, including callbacks registered below.
        paused = new AtomicBoolean(false);
        previewBusy = new AtomicBoolean(false);
        AnalyticsUtil.logAnalyticsGroupEvent("CaptureAct", "click");
        rootView = findViewById(R.id.capture_root);
        containerLayout = (FrameLayout) findViewById(R.id.capture_container);
        overlayLayout = (FrameLayout) findViewById(R.id.capture_overlay);

        modeLayout = (FrameLayout) findViewById(R.id.capture_mode_layout);

        focusView = (ImageView) findViewById(R.id.capture_focus_view);
        flashView = (ImageView) findViewById(R.id.capture_flash_view);

        snapshotView = (CameraSnapshotView) findViewById(R.id.capture_snapshot_view);

        gridView = (CameraGridView) findViewById(R.id.capture_grid_view);
        levelView = (LevelView) findViewById(R.id.capture_level_view);

        int orientation = DisplayUtil.getDisplayRotation(getWindowManager().getDefaultDisplay());

        // Initialize the handler and orientation listener
        handler = new ActivityHandler(this);

        int mode;
        if (isSpecialDevice()) {
            mode = 0;
        } else {
            mode = 2;
        }
        orientationListener = new OrientationListener(this, mode);
        orientationListener.addCallback(this);

        // On SDK levels above 9 a landscape display rotation starts the listener at 270.
        if (Build.VERSION.SDK_INT > 9) {
            if (orientation == 90 || orientation == 270) {
                Logger.verbose("OrientationEx", "orientatio = 270");
                orientationListener.setOrientation(270);
            }
        }

        ViewGroup modeContainer = (ViewGroup) findViewById(R.id.capture_mode_container);
        modeController = new CapturePanel(this, modeContainer, orientationListener);

        cameraSurfaceView = (SurfaceView) findViewById(R.id.capture_camera_surface);
        previewSurface = (PreviewSurfaceView) findViewById(R.id.capture_preview_surface);

        // The facing camera of the last successful open, saved by tryOpenCamera.
        boolean front = PrefsUtil.getBoolean("CameraFront", false);

        cameraController = new CameraCapture(getApplicationContext());
        Logger.debug("CameraCapture", "CameraCapture==init");
        cameraController.setFrontCamera(front);
        cameraController.setOrientation(orientationListener.getOrientation());
        cameraController.setDisplayOrientation(orientation);
        // The controller gets both surfaces; which one is shown is decided by the preview
        // surface's visibility.
        cameraController.setSurfaces(cameraSurfaceView, previewSurface);

        SurfaceHolder holder = cameraSurfaceView.getHolder();
        // The holder callback makes surfaceCreated start the first open.
        holder.addCallback(CaptureActivity.this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        int sl = ApplicationUtils.getScreenShortSide();
        int ll = ApplicationUtils.getScreenLongSide();
        cameraController.onZoomEvent(sl, ll);

        // The detect view fills the mode layout and posts 1106 on each reported size change.
        addDetectView(modeLayout);

        modeHolder = new LayoutControl();
        modeHolder.setContainer(modeContainer);

        if (hintHelper == null) {
            hintHelper = new MoreMenu(rootView);
        }
        // -1 when no mode has been stored yet.
        captureModeId = PrefsUtil.getInt("capture_mode", -1);

        ApplicationUtils.initColorFormat();
        backgroundReceiver = new BackgroundReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("notification_background");
        // Registered here and unregistered in onDestroy.
        registerReceiver(backgroundReceiver, filter);

        // Grid values 1 and 2 are rewritten to 3 on every create.
        if (PrefsUtil.getInt("grid", 0) == 2 || PrefsUtil.getInt("grid", 0) == 1) {
            PrefsUtil.putInt("grid", 3);
        }
    } // Of onCreate

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops a pending jump to the filter page so it cannot start after the activity is
            // gone.
            handler.removeMessages(1113);
        }
        ImageManager.getInstance().stop();
        modeHolder.releaseAll();

        if (cameraSurfaceView != null)
            cameraSurfaceView.getHolder().removeCallback(this);
        orientationListener.removeCallback(this);

        if (modeController != null) {
            modeController.release();
            modeController = null;
        }

        // The opening thread gets up to 5 s to finish before the controller is released and
        // nulled; the thread checks for null before using it.
        waitForOpenThread();

        if (cameraController != null) {
            cameraController.setEventListener(null);
            cameraController.release();
            cameraController = null;
        }

        previewSurface = null;
        cameraSurfaceView = null;
        modeHolder = null;
        if (adHelper != null) {
            adHelper.release();
            adHelper = null;
        }
        try {
            if (backgroundReceiver != null) {
                unregisterReceiver(backgroundReceiver);
                backgroundReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The last bitmap is recycled here; any holder of the returned reference must not draw it
        // afterwards.
        BitmapHelper.recycleBitmap(lastBitmap);
        lastBitmap = null;

        if (captureLayout != null) {
            captureLayout.release();
        }

    } // Of onDestroy .

    /**
     * Handle the key down event.
     * 
     * @param code The code of the key pressed.
     * @param event Event detail.
     * @return True if the event was consumed.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Volume keys act on the voice-call stream while the key is handled.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        boolean consumed = false;

        // The current mode sees the key first; action 0 marks key down and onKeyUp passes 1.
        KeyCaptureModel model = modeHolder.getModelLayout();
        if (model != null) {
            consumed = model.onKey(0, code, event);
        }

        switch (code) {
            // Camera, focus, zoom, centre and volume keys are always consumed so they never reach
            // super.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                consumed = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back is handled in this order: mode consumed, then a HomeActivity in the stack,
                // then the press windows. The first press shows a toast and opens a 3 s quit-ad
                // window if an ad is ready, else a 3 s exit window; a second press in the exit
                // window exits, and one in the ad window shows the ad.
                if (busyFlag) {
                    return false;
                }
                if (!consumed) {
                    if (ActivityHelper.findActivity(HomeActivity.class) != null) {
                        ActivityHelper.backToHome(this);
                    } else if (backPressed) {
                        ShapeFactory.reset();
                        ActivityHelper.exitApp(this);
                    } else if (!quitRequested) {
                        showToast(R.string.common_back_exit);
                        boolean hasQuitAd = adHelper.loadConfig("Quit");
                        if (hasQuitAd && adHelper.isAdReady(AdManager2.AdTrigger.quit)) {
                            handler.sendEmptyMessageDelayed(1112, 3000);
                            quitRequested = true;
                        } else {
                            handler.sendEmptyMessageDelayed(1105, 3000);
                            backPressed = true;
                        }
                        return false;
                    } else {
                        if (adHelper != null) {
                            adHelper.showAd(true, AdManager2.AdTrigger.quit);
                            return false;
                        }
                    }
                }
                break;
            default:
                break;
        }
        setVolumeControlStream(AudioManager.STREAM_RING);

        if (consumed) {
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        KeyCaptureModel model = modeHolder.getModelLayout();
        if (model != null) {
            model.onKey(1, code, event);
        }
        return super.onKeyUp(code, event);
    }

    /**
     * Handle the pause event.
     */
    @Override
    public void onPause() {
        // Set first, so the opening thread and any later openCamera see the pause before anything
        // is released.
        paused.set(true);
        if (adHelper != null) {
            adHelper.pauseBanner();
        }
        if (captureMode != null) {
            captureMode.onReset();
        }
        // A shown level view is hidden and flagged so onResume restores it.
        if (PrefsUtil.getInt("camera_level_switch", 0) != 0) {
            levelViewHidden = true;
            levelView.setOrientationEx(orientationListener);
            levelView.setVisibility(View.GONE);
        }
        modeHolder.releaseAll();
        modeController.reset();
        cameraController.setPreviewPaused(true);

        // Pending opens and relayouts are dropped so they cannot run while paused.
        this.handler.removeMessages(1101);
        this.handler.removeMessages(1106);
        this.handler.removeMessages(1107);

        // Releasing runs off the UI thread: it waits for the opening thread, then resets under the
        // activity lock that openCamera also holds, and only if still paused, so a quick resume
        // keeps the camera.
        new Thread("Release camera Thread") {
            @Override
            public void run() {
                waitForOpenThread();
                synchronized (CaptureActivity.this) {
                    if (cameraController != null && paused.get()) {

                        cameraController.resetState();
                    }
                }
            }
        }.start();
        orientationListener.disable();

        // Hide the progress dialog before finishing the activity to prevent
        // window leaks.
        dismissProgressDialog();
        if (hintHelper != null) {
            hintHelper.hide();
        }

        super.onPause();
    } // of onPause;

    /**
     * Handle the resume event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The brightness chosen in the capture settings; -1 keeps the system's.
        com.utils.ScreenBrightness.setBrightness(this, com.utils.SharedPrefsUtil.getFloat("screen_brightness", -1));
        EffectManager.loadDownloadedEffects();
        com.evrilia.EffectHelper.addAllDownloadList();

        // A level view hidden by onPause comes back after 1.5 s; otherwise it is laid out hidden.
        if (levelViewHidden) {
            levelViewHidden = false;
            handler.sendEmptyMessageDelayed(1111, 1500);
        } else {
            layoutLevelView(View.GONE);
        }

        if (adHelper != null) {
            adHelper.resumeBanner();
        }
        // Cleared before the open below, which returns at once while paused.
        paused.set(false);

        // When started for a result, the controller is told to run without a preview.
        cameraController.setForceNoPreview(getCallingActivity() != null);
        cameraController.setPreviewPaused(false);
        modeController.reset();
        orientationListener.enable();
        // Opens only if the surface already exists; otherwise surfaceCreated opens later.
        if (surfaceReady) {
            openCamera(false);
        }

        // In case the layout is null or res/layout-port and res/layout-land
        // not equal.
        layoutGridView(View.GONE);
        // Other screens of the app are finished whenever the camera comes back to the front.
        ActivityHelper.finishActivitiesOfClass(NewGalleryActivity.class);
        ActivityHelper.finishActivitiesOfClass(ShareMultiActivity.class);
        ActivityHelper.finishActivitiesOfClass(LoadPictureActivity.class);
        ActivityHelper.finishActivitiesOfClass(PuzzleActivity.class);
        ActivityHelper.finishActivitiesOfClass(EditActivity.class);
        ActivityHelper.finishActivitiesOfClass(AlbumActivity.class);
        System.gc();

        int viplevel = PrefsUtil.getInt("viplevel", 1);
        // The level derived from the photo count is compared with the stored one; on a change the
        // new level is stored and the dialog is shown once.
        int level = ModelSelectLayout.levelForCount(PrefsUtil.getInt("phototakencount", 0));
        if (level != viplevel) {
            PrefsUtil.putInt("viplevel", level);
            MessageDialog messageDialog = new MessageDialog(this, R.style.ChoiceDialogTheme);
            messageDialog.setMessage(R.string.level_up);
            messageDialog.setFirstButtonText(R.string.goto_mall_later);
            messageDialog.setSecondButtonText(R.string.common_ok);
            messageDialog.setListener(new BaseDialog.BaseListener() {
                @Override
                public void onResult(int which, Dialog dialog) {
                    if (which != 0) {
                        // Only the second button, OK (which == 1), opens the filter page, via 1113
                        // after 100 ms.
                        if (which == 1) {

                            handler.sendEmptyMessageDelayed(1113, 100);
                        }
                    }
                    dialog.dismiss();
                }
            });
            messageDialog.show();
        }

    } // Of onResume;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag lets later onResume calls open the camera themselves.
        surfaceReady = true;
        openCamera(false);
    }

    /**
     * Size changes are followed through the DetectView and message 1106, not here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Callback called when the activity surface is not longer valid.
     * 
     * @param holder The holder of the surface destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public int getDefaultOffset() {
        return 0;
    }

    public int getBottomOffset() {
        // Bottom bar height plus 15 dp, e.g. a 150-pixel bar at 3 px per dp gives 195.
        return bottomBarHeight + ApplicationUtils.dpToPx(15);
    }

    /**
     * Return a camera capture instance.
     * 
     * @return A camera capture instance.
     */
    public CameraCapture getCameraController() {
        return cameraController;
    }

    /**
     * Return a camera panel controller instance.
     * 
     * @return A camera panel controller instance.
     */
    public CapturePanel getModeController() {
        return modeController;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Compute the drawn preview size for the given area, rounded up to
     * multiples of 4.
     */
    private void computePreviewSize(int width, int height) {
        // Without a visible preview surface the fitted size from layoutSurfaceView is copied.
        if (cameraController != null && previewSurface != null && previewSurface.getVisibility() != View.GONE) {
            Size size = cameraController.getPreviewSize();
            // The preview size is swapped, so the frame is treated as portrait: wPixels is its
            // short side and hPixels its long side.
            int wPixels = size.height;
            int hPixels = size.width;
            // Height of the frame when it is scaled to the given width.
            int scaledWidth = hPixels * width;
            int h = scaledWidth / wPixels;
            // Taller than 102% of the area: the height is kept and the width scaled, both rounded
            // up to a multiple of 4. A 1920×1080 preview in 1080×1440 gives h = 1920 > 1468.8, so
            // 810 rounds to 812 and the result is 812×1440.
            if (h > 1.02 * height) {
                viewHeight = height;
                viewWidth = wPixels * height / hPixels;
                viewWidth = ((viewWidth + 3) / 4) * 4;
                viewHeight = ((viewHeight + 3) / 4) * 4;
            } else if (h > height * 0.98) {
                viewWidth = width;
                viewHeight = height;
            } else {
                // Shorter frames keep whichever side fits, and both sides are then rounded up to a
                // multiple of 4.
                int scaledHeight = wPixels * height;
                if (scaledHeight < scaledWidth) {
                    viewWidth = scaledHeight / hPixels;
                    viewHeight = height;
                } else {
                    viewWidth = width;
                    viewHeight = h;
                }

                viewWidth = ((viewWidth + 3) / 4) * 4;
                viewHeight = ((viewHeight + 3) / 4) * 4;
            }
        } else {
            viewWidth = previewWidth;
            viewHeight = previewHeight;
        }
        // layoutHeight follows viewHeight after every computation.
        layoutHeight = viewHeight;
    }

    /**
     * Layout the view of the surface.
     * 
     * @param forced Re-layout if some flags have changed.
     */
    public void layoutSurfaceView(boolean forced) {
        // Does nothing until the preview runs, since the fit needs the real preview size.
        if ((cameraController != null) && cameraController.isPreviewRunning()) {
            int sl = ApplicationUtils.getScreenShortSide();
            // The long side excludes the status bar.
            int ll = ApplicationUtils.getScreenLongSide() - StatusBarHelper.getStatusBarHeight(this);
            int barHeight = modeController.getBottomBarHeight();
            modeController.layoutBottomBar();

            // A visible preview surface fills the whole area; computePreviewSize then fits the
            // frame inside it.
            if ((this.previewSurface != null) && (this.previewSurface.getVisibility() != View.GONE)) {
                previewWidth = sl;
                previewHeight = ll;
                surfaceWidth = sl;
                surfaceHeight = ll;

                bottomBarHeight = barHeight;
                computePreviewSize(previewWidth, previewHeight);

                layoutView(this.previewSurface, viewWidth, viewHeight);
                ViewUtils.setLayoutSize(this.containerLayout, sl, ll);
            } else {
                // Same fitting rules as computePreviewSize, applied to the screen; only the
                // shorter-frame case shrinks surfaceHeight by the bottom bar.
                Size size = this.cameraController.getPreviewSize();
                int wPixels = size.height;
                int hPixels = size.width;

                // Height of the frame when it is scaled to the screen width.
                int scaledWidth = hPixels * sl;
                int h = scaledWidth / wPixels;
                ViewUtils.setLayoutSize(this.containerLayout, sl, ll);
                if (h > 1.02 * ll) {
                    previewHeight = ll;
                    previewWidth = wPixels * ll / hPixels;
                    previewWidth = ((previewWidth + 3) / 4) * 4;
                    previewHeight = ((previewHeight + 3) / 4) * 4;

                    surfaceWidth = previewWidth;
                    surfaceHeight = previewHeight;

                    bottomBarHeight = barHeight;
                } else if (h > ll * 0.98) {
                    previewWidth = sl;
                    previewHeight = ll;
                    surfaceWidth = sl;
                    surfaceHeight = ll;
                    bottomBarHeight = barHeight;
                } else {
                    int scaledHeight = wPixels * ll;

                    if (scaledHeight < scaledWidth) {
                        previewWidth = scaledHeight / hPixels;
                        previewHeight = ll;
                    } else {
                        previewWidth = sl;
                        previewHeight = h;
                    }
                    previewWidth = ((previewWidth + 3) / 4) * 4;
                    previewHeight = ((previewHeight + 3) / 4) * 4;

                    surfaceWidth = previewWidth;
                    surfaceHeight = ll - barHeight;
                    bottomBarHeight = barHeight;
                }
                Logger.info("CaptureActivity", "layoutSurfaceView : " + previewWidth + "x" + previewHeight);
                // Because the preview surface is GONE here, this copies the fitted preview size
                // into viewWidth and viewHeight.
                computePreviewSize(previewWidth, previewHeight);
                layoutView(cameraSurfaceView, viewWidth, viewHeight);
            }

            ViewUtils.setLayoutSize(this.overlayLayout, sl, ll);
            // Overlays are refreshed for the new size and mode.
            layoutOverlayViews();

            // A forced layout rebuilds or reuses the mode layout, except while the panel is a
            // PreviewLayout.
            if (!(modeHolder.getPanel() instanceof PreviewLayout) && forced) {
                switchCaptureMode(PrefsUtil.getInt("capture_mode", 0));
            }
            if (captureMode instanceof EffectCaptureLayout) {
                ( (EffectCaptureLayout) captureMode ).setLevelHeight(getLayoutHeight());
            }
        } else {
            Logger.verbose("CaptureActivity", "layoutSurfaceView camera not preview");
        }
    }

    /**
     * Check if the point in inside the flash.
     * 
     * @param x Position x of the point to be checked.
     * @param y Position y of the point to be checked.
     * @return Whether the point is inside the flash.
     */
    public boolean isInsideFlash(int x, int y) {
        // Edges are excluded by the strict comparisons.
        if (flashView != null && x > flashView.getLeft() && x < flashView.getRight() && y > flashView.getTop() && y < flashView.getBottom()) {
            return true;
        }
        return false;
    }

    /**
     * Move the focus view to the point assigned by the position x and y.
     * 
     * @param x Position x of the point to be set.
     * @param y Position y of the point to be set.
     */
    public void moveFocusView(int x, int y) {

        // Centres the view on the point by calling layout() directly, without changing its layout
        // params.
        int left = x - focusView.getWidth() / 2;
        int top = y - focusView.getHeight() / 2;
        int right = left + focusView.getWidth();
        int bottom = top + focusView.getHeight();
        focusView.layout(left, top, right, bottom);
    }

    /**
     * Move the flash view to the point assigned by the position x and y.
     * 
     * @param x Position x of the point to be set.
     * @param y Position y of the point to be set.
     */
    public void moveFlashView(int x, int y) {
        int left = x - flashView.getWidth() / 2;
        int top = y - flashView.getHeight() / 2;
        int right = left + flashView.getWidth();
        int bottom = top + flashView.getHeight();
        flashView.layout(left, top, right, bottom);
    }

    /**
     * Set the capture mode id.
     * 
     * @param captureModeId The id of the capture mode to be set.
     */
    public void setCaptureModeId(int captureModeId) {
        this.captureModeId = captureModeId;
    }

    /**
     * Open the camera.
     * 
     * @param reopen Whether a running preview is released and opened again.
     */
    private synchronized void openCamera(boolean reopen) {
        // Synchronized with the release thread's reset in onPause. Returns while paused or while
        // tryOpenCamera is running.
        if (paused.get()) {
            return;
        }
        if (previewBusy.get()) {
            return;
        }
        // A running preview is reset when reopening; otherwise only the effect layout is told the
        // preview has started.
        if (cameraController.isPreviewRunning()) {
            if (reopen) {
                cameraController.resetState();
            } else {
                if (captureLayout != null)
                    captureLayout.setPreviewStartEnd(true);
                return;
            }
        }

        showRealEffect();
        // Only one opening thread exists at a time; a call made while one runs only changes the
        // surfaces' visibility.
        if (openCameraThread == null) {
            openCameraThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean opened = tryOpenCamera();
                    if (cameraController != null) {

                        // A pause during the open releases the camera right away.
                        if (paused.get()) {
                            cameraController.resetState();
                        }
                        // Fall back to the back camera if the front one could not be opened.
                        if (!opened && cameraController != null && cameraController.isFrontCamera()) {
                            // Opens the back camera on this worker thread; the toast must be
                            // posted to the UI thread.
                            restartCamera(false, true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CaptureActivity.this, R.string.switch_front_fail, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    // Cleared so the next openCamera can start a new thread.
                    openCameraThread = null;
                }
            });
            openCameraThread.setName("openCamera");
            openCameraThread.start();
        }
    }

    public void restartCamera(boolean front, boolean immediate) {
        // Only when switching is possible; the controller is reset only if the facing side
        // actually changes. Immediate opens on the calling thread, otherwise 1101 opens through
        // openCamera.
        if (CameraManager.canSwitchCamera()) {
            if (cameraController != null) {
                if (cameraController != null && cameraController.isFrontCamera() != front) {
                    cameraController.resetState();
                    cameraController.setFrontCamera(front);
                }
                if (immediate) {
                    tryOpenCamera();
                } else {
                    handler.sendEmptyMessage(1101);
                }
            }

        }
    }

    /**
     * Show the focus view.
     * 
     * @param visibility Desired visibility of the focus view.
     * @param animation Whether use the animation.
     */
    public void showFocusView(int visibility, boolean animation) {
        // Skipped until the overlay and focus view exist.
        if (overlayLayout == null || focusView == null)
            return;
        focusView.setVisibility(visibility);
        focusView.setBackgroundResource(R.drawable.capture_focus_ring);
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.capture_flash_fade);
            // Restores the ring when the fade ends.
            anim.setAnimationListener(flashAnimationListener);
            focusView.startAnimation(anim);
        }
    }

    /**
     * Show the flash view.
     * 
     * @param visibility Desired visibility of the flash view.
     * @param animation Whether use the animation.
     */
    public void showFlashView(int visibility, boolean animation) {
        if (overlayLayout == null || flashView == null)
            return;
        flashView.setVisibility(visibility);
        flashView.setBackgroundResource(R.drawable.capture_flash_white);
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.capture_flash_fade);
            flashView.startAnimation(anim);
        }
    }

    /**
     * Layout the focus view.
     */
    private void layoutFocusView(int left, int top) {
        // left and top are offsets from the overlay's centre, and (0, 0) means centred. The size
        // comes from the drawable, with 128 as fallback when it is missing or narrower than 10.
        // With an overlay of 1080×1920, a 128 image and offsets (100, −200): leftMargin = 100 +
        // 540 − 64 = 576, topMargin = −200 + 960 − 64 = 696.
        if (overlayLayout == null || focusView == null) {
            return;
        }
        int mw = overlayLayout.getWidth();
        int mh = overlayLayout.getHeight();
        if (mw < 1 || mh < 1) {
            return;
        }
        int imageWidth = 128;
        int imageHeight = 128;
        Drawable drawable = focusView.getBackground();
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
        if (imageWidth < 10) {
            imageWidth = 128;
            imageHeight = 128;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        if (left == 0 && top == 0) {
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = 0;
            params.bottomMargin = 0;
            params.gravity = Gravity.CENTER;
        } else {
            params.leftMargin = left + mw / 2 - imageWidth / 2;
            params.rightMargin = 0;
            params.topMargin = top + mh / 2 - imageHeight / 2;
            params.bottomMargin = 0;
            params.gravity = Gravity.TOP | Gravity.LEFT;
        }
        focusView.setLayoutParams(params);
    }

    /**
     * Layout the flash view.
     */
    private void layoutFlashView(int left, int top) {
        // Same placement rules as layoutFocusView, applied to the flash view.
        if (overlayLayout == null || flashView == null) {
            return;
        }
        int mw = overlayLayout.getWidth();
        int mh = overlayLayout.getHeight();
        if (mw < 1 || mh < 1) {
            return;
        }
        int imageWidth = 128;
        int imageHeight = 128;
        Drawable drawable = flashView.getBackground();
        if (drawable != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
        }
        if (imageWidth < 10) {
            imageWidth = 128;
            imageHeight = 128;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        if (left == 0 && top == 0) {
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = 0;
            params.bottomMargin = 0;
            params.gravity = Gravity.CENTER;
        } else {
            params.leftMargin = left + mw / 2 - imageWidth / 2;
            params.rightMargin = 0;
            params.topMargin = top + mh / 2 - imageHeight / 2;
            params.bottomMargin = 0;
            params.gravity = Gravity.TOP | Gravity.LEFT;
        }
        flashView.setLayoutParams(params);
    }

    /**
     * reset the preview size and position.
     * 
     * @param width Preview surface width
     * @param height Preview surface height
     */
    private void layoutView(View view, int width, int height) {
        // In square mode the top margin is half of width minus height plus 50 dp: a 1080×1080 view
        // gets 50 dp, and the 1×1 camera surface also gets 50 dp. Views without params are still
        // invalidated.
        if (view == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP;
            if (isSquareMode()) {
                params.topMargin = (width - height) / 2 + ApplicationUtils.dpToPx(50);
            } else {
                params.topMargin = 0;
            }
            view.setLayoutParams(params);
        }
        view.invalidate();
    }

    public void setCaptureTop(int captureTop) {
        this.captureTop = captureTop;
    }

    private void addDetectView(final ViewGroup modeLayout) {
        // The detect view goes in at index 0 so it stays beneath the mode views, and it fills the
        // whole layout.
        DetectView view = new DetectView(this);
        modeLayout.addView(view, 0);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);
        view.setOnDetectListener(new DetectView.OnDetectListener() {
            @Override
            public void onDetect() {
                Logger.verbose("CaptureActivity", "onSizeChanged");
                if (handler != null) {
                    handler.sendEmptyMessage(1106);
                }
            }
        });

    }

    /**
     * Show the focus view.
     * 
     * @param visibility Desired visibility of the focus view.
     * @param animation Whether use the animation.
     */
    public void showFocusViewAt(int visibility, boolean animation, int x, int y) {

        // Like showFocusView, but also places the view at the offset from the overlay centre.
        if (overlayLayout == null || focusView == null)
            return;
        focusView.setVisibility(visibility);
        focusView.setBackgroundResource(R.drawable.capture_focus_ring);
        layoutFocusView(x, y);
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.capture_flash_fade);
            anim.setAnimationListener(flashAnimationListener);
            focusView.startAnimation(anim);
        }
    }

    @Override
    public void onOrientationChange(int degrees, int orientation) {
        if (cameraController != null) {
            // Adding 360 before the modulo keeps the angle in 0–359; −90 becomes 270.
            cameraController.setOrientation((orientation + 360) % 360);
        }
    }

    public void setLastBitmap(Bitmap lastBitmap) {
        this.lastBitmap = lastBitmap;
    }

    /**
     * Layout the capture panel view.
     * 
     * @param index The index of the capture panel.
     * @param animation Whether uses the animation.
     */
    public void layoutPreviewAndGrid(int index, boolean animation) {
        // Unlike layoutOverlayViews, an existing grid is laid out again and shown at the given
        // index.
        layoutView(getPreviewSurface(), viewWidth, viewHeight);

        if (isSquareMode()) {
            if (captureGridView == null) {
                captureGridView = new CaptureGridView(this);
                overlayLayout.addView(captureGridView);

                layoutView(captureGridView, viewWidth, viewHeight);
            } else {
                layoutView(captureGridView, viewWidth, viewHeight);
                captureGridView.setNum(index, animation);
            }

        } else {
            if (captureGridView != null) {
                overlayLayout.removeView(captureGridView);
                captureGridView = null;
            }
        }
    }

    /**
     * Check if the point in inside the focus view.
     * 
     * @param x Position x of the point to be checked.
     * @param y Position y of the point to be checked.
     * @return Whether the point is inside the focus view.
     */
    public boolean isInsideFocus(int x, int y) {
        if (focusView != null && x > focusView.getLeft() && x < focusView.getRight() && y < focusView.getBottom() && y > focusView.getTop()) {
            return true;
        }
        return false;
    }

    public void showFlashViewAt(int visibility, boolean animation, int x, int y) {
        if (overlayLayout == null || flashView == null)
            return;
        flashView.setVisibility(visibility);
        flashView.setBackgroundResource(R.drawable.capture_flash_white);
        layoutFlashView(x, y);
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.capture_flash_fade);
            flashView.startAnimation(anim);
        }
    }

    public void setSettingsHolder(ShapeState settingsHolder) {
        this.settingsHolder = settingsHolder;
    }

    public void setPreviewClickable(boolean isClick) {
        // Follows the same choice of surface as getPreviewSurface.
        if (previewSurface != null && previewSurface.getVisibility() != View.GONE) {
            previewSurface.setClickable(isClick);
        } else {
            if (cameraSurfaceView != null)
                cameraSurfaceView.setClickable(isClick);
        }

    }

    public void setSnapshotVisible(boolean visible) {
        if (visible) {
            snapshotView.show();
        } else {
            snapshotView.hide();
        }
    }

    /**
     * Receives the "notification_background" broadcast; it resets the camera only if the
     * controller is paused, the splash flag is set and the app is in the background, and it always
     * clears the flag afterwards.
     */
    private class BackgroundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (cameraController != null && cameraController.isPaused()) {
                if (WSApplication.getInstance().showSplash) {
                    if (DetectAppBackGroundService.isAppInBackground())
                        cameraController.resetState();
                }
            }
            WSApplication.getInstance().showSplash = false;
        }
    }

}
