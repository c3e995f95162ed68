/*
 * Runs a multi-shot collage capture. Each shutter press fills the next empty photo slot and
 * redraws a small mask of filled slots. Once all slots are filled, a further press hands the paths
 * to CollageSaver and queues the result with ImageManager. fragmentType picks the layout: types 1
 * and 2 take two or three shots drawn as stacked bars, and type 3 takes two shots drawn as a frame
 * with a circle. photoPaths, savedEntries and shotCount are the shared slot state, rebuilt by
 * resetSlots and emptied one slot at a time by deleteSlot. Follow-up UI work is posted to the
 * handler as codes 1536 to 1541.
 */
package milero.activity.capture;

import milero.activity.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.camera.CameraManager;
import com.alletro.CameraCapture;
import com.alletro.CaptureInfo;
import com.alletro.CaptureLayout;
import com.alletro.FragmentView3;
import com.alletro.ImageManager;
import com.alletro.gl.FrameRenderer;
import com.database.MediaStoreUtils;
import com.ui.ViewUtils;

import app.effect.EffectInfo;
import app.effect.EffectManager;
import app.effect.EffectPresets;
import app.share.popup.ConfirmPopup;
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

import milero.activity.CaptureActivity;

/**
 * Implements the slot-tap, collage-save result, crop-gesture and style-selection callbacks, and
 * all of them work on the same slot state kept in the fields below.
 */
public class CapturePanel3 extends EffectCaptureLayout implements CaptureLayout.OnViewItemClickListener,
        CollageSaver.SaveCallback, FragmentView3.CropListener, StylePanel.OnTypeSelectedListener {
    /**
     *类型
     */
    private int fragmentType = PrefsUtil.getInt("fragment_type", 1);
    /**
     *选择区域数量
     */
    private int slotCount;
    /**
     * Number of slots filled so far. performCapture compares it with slotCount to choose between
     * taking another shot and saving, and the delete confirm callbacks decrement it.
     */
    private int shotCount;
    /**
     * One entry per slot, in slot order; null marks an empty slot, and the first null is filled by
     * the next shot. resetSlots(false) leaves it null, and resetSlots(true) rebuilds it with
     * slotCount nulls.
     */
    private List<String> photoPaths;
    /**
     *滑动框布局
     */
    private CaptureLayout captureView;
    /**
     * Delete confirmation opened from onItemClick2 or onCropAction; replaced on each request and
     * set to null on cancel.
     */
    private ConfirmPopup confirmDialog;

    //预览图片
    private ImageView previewImage;

    /**
     * Maps each captured temp path to a one-entry map of preset effect name to decoration name.
     * Its size is compared with slotCount to decide whether all shots are done, and its contents
     * become the note of the saved collage. Entries are in capture order until saveCollageResult
     * rebuilds them in slot order.
     */
    private LinkedHashMap<String, Map<String, String>> savedEntries = new LinkedHashMap<String, Map<String, String>>();
    /**
     * bitmapSrc is the shot drawable, used only for its width and height. bitmapDest is the slot
     * mask shown in previewImage, and it is recycled and replaced on every createSlotMask call.
     */
    private Bitmap bitmapSrc, bitmapDest;
    //底部布局
    private RelativeLayout bottomLayout, paddingLayout;

    /**
     * Whether the front camera was live at the first shot of a sequence. startCapture stores it
     * per type, and it is used to return to that camera after saving or deleting.
     */
    private boolean cameraDirection = false;

    /**
     * Set when opening the style panel had to hide the help overlay, so updateTopViewState can
     * show it again; cleared once a type is chosen.
     */
    private boolean layoutHidden = false;

    /**
     * Restores the camera facing saved for the current type under fragment_model_N and switches
     * the preview if it differs. For type 3 the capture view is also given the direction and
     * registered as frame listener only for the front camera. Slots are built before the mask
     * because createSlotMask reads photoPaths.
     */
    public CapturePanel3(final CaptureActivity activity, final ViewGroup container, final int containerWidth,
                         final int containerHeight, final int id) {
        super(activity, container, containerWidth, containerHeight, id);
        captureView = activity.getEffectView();
        if (null != captureView) {
            captureView.setOnViewItemClickListener(this);
            captureView.setOnFragmentItemClickListener(this);
        }

        captureView.setCameraCapture(this.captureSession);

        boolean frontCamera = false;
        switch (fragmentType) {
            case 1:
                frontCamera = PrefsUtil.getBoolean("fragment_model_1", false);
                if (frontCamera != captureSession.isFrontCamera()) {
                    this.updatePreview(frontCamera);
                }
                break;
            case 2:
                frontCamera = PrefsUtil.getBoolean("fragment_model_2", false);
                if (frontCamera != captureSession.isFrontCamera()) {
                    this.updatePreview(frontCamera);
                }
                break;
            case 3:
                frontCamera = PrefsUtil.getBoolean("fragment_model_3", false);
                if (frontCamera != captureSession.isFrontCamera()) {
                    this.updatePreview(frontCamera);
                }

                captureView.setCameraBtnDirection(frontCamera);
                if (frontCamera) {
                    captureSession.setRendererListener(captureView);
                } else {
                    captureSession.setRendererListener((FrameRenderer.FrameListener) null);
                }
                break;
        }

        resetSlots(true);

        // Decoded only so that its width and height can size the mask drawn next.
        bitmapSrc = BitmapFactory.decodeResource(activity.getResources(), R.drawable.shot);

        bitmapDest = createSlotMask();

        previewImage.setImageBitmap(bitmapDest);
    }

    /**
     * 设置分屏图片路径，执行拍摄
     * Capture an image in multiple mode
     */
    private void captureNextSlot() {
        // Takes one shot into the first empty slot. Message 1536 shows the snapshot overlay now,
        // and 1537, posted 100 ms later, hides it. The temp file is kept only when it exists; in
        // that case the path and its effect names are recorded, shotCount rises, and for types 1
        // and 3 the camera flips for the next slot. If no slot is empty or the file is missing,
        // photoPath stays empty and nothing is counted.
        handler.sendEmptyMessage(1536);
        activity.layoutGridView(View.GONE);
        activity.layoutLevelView(View.GONE);

        if (PrefsUtil.getInt("camera_level_touch", 0) == 0) {
            setLevelTouch(false);
        }

        setMuted(PrefsUtil.getBoolean("sound", false));
        // When the sound preference is off, the system shutter sound is played from the first of
        // two known files that exists; if neither exists, no sound plays.
        if (!PrefsUtil.getBoolean("sound", false)) {
            File shutterFile = new File("/system/media/audio/ui/camera_click.ogg");
            if (shutterFile.exists()) {
                ApplicationUtils.playSoundFile("/system/media/audio/ui/camera_click.ogg");
            } else if (new File("/system/media/audio/ui/Camera_Sound.ogg").exists()) {
                ApplicationUtils.playSoundFile("/system/media/audio/ui/Camera_Sound.ogg");
            }
        }

        int captureIndex = -1;
        CaptureInfo captureInfo = null;
        String photoPath = "";

        int effectId = PrefsUtil.getInt("effect_type_id", 0);
        captureParams.effectParam = effectId;

        captureParams.captureType = 0;

        // Only the first null slot is captured; later empty slots wait for later presses.
        for (int i = 0; i < photoPaths.size(); i++) {
            if (null == photoPaths.get(i)) {
                captureIndex = i;
                captureInfo = captureSession.captureRegion(captureParams, fragmentType, slotCount, captureIndex);
                break;
            }
        }
        if (null != captureInfo) {
            String tempPath = captureInfo.getTempPath();
            if (null != tempPath && !"".equals(tempPath) && new File(tempPath).exists()) {
                photoPath = tempPath;
                // Type 3 shrinks one of its two photos. With camera switching it shrinks the one
                // taken by the front camera; without switching it shrinks the second shot, because
                // shotCount is still 1 here, before the increment below.
                if (this.fragmentType == 3) {
                    if (CameraManager.isSwitchSupported()) {
                        if (CameraManager.isFrontFacing()) {//if first is front camera,halfsize
                            captureSession.saveHalfSize(photoPath);
                        }
                    } else {
                        if (shotCount == 1) {
                            captureSession.saveHalfSize(photoPath);
                        }
                    }

                }

                // Stored after the optional halving, so the slot points at the final file.
                this.photoPaths.set(captureIndex, photoPath);

                //效果名
                EffectInfo presetEffect = EffectManager.getPresetById(effectId);
                String presetEffectName = "";
                if (null != presetEffect) {
                    presetEffectName = presetEffect.getName();
                }
                //设置特效名
                EffectInfo decorateEffect = EffectPresets.getEffectById(
                        PrefsUtil.getInt("special_effect_decorate_id", 0));
                String decorateEffectName = "";
                if (null != decorateEffect) {
                    decorateEffectName = decorateEffect.getName();
                }

                // A fresh one-entry map per shot, so each path carries exactly one effect and
                // decoration pair.
                Map<String, String> effectNameAndDecorateName = new HashMap<String, String>();
                effectNameAndDecorateName.put(presetEffectName, decorateEffectName);
                /**
                 *key=路径
                 *value=<特效名,装饰名>
                 */
                savedEntries.put(photoPath, effectNameAndDecorateName);
            }
        }

        // Run after the path is stored so the size checks see the new entry count.
        updateSwitchAndEffects();
        updateControlsVisibility();

        notifyShutterIdle();//设置快门按钮可用

        handler.sendEmptyMessageDelayed(1537, 100);
        // Counted only when a file was actually kept.
        if (!"".equals(photoPath)) {
            shotCount++;
        }

        //是否继续拍摄
        if ((fragmentType == 1 || fragmentType == 3) && !"".equals(photoPath)) {
            if (shotCount < slotCount) {
                captureSession.setRendererListener((FrameRenderer.FrameListener) null);

                if (CameraManager.isSwitchSupported()) {// check support direction
                    if (CameraManager.isFrontFacing()) {// check current direction
                        this.updatePreview(false);
                    } else {
                        this.updatePreview(true);
                        if (this.fragmentType == 3) {
                            captureSession.setRendererListener(captureView);
                        }
                    }
                } else {
                    if (this.fragmentType == 3 && photoPaths.get(0) != null) {
                        captureSession.setRendererListener(captureView);
                    }
                }
            }
        }

        //设置背景图
        activity.setEffectBackground(photoPaths);
        //auto capture
        int capmode = PrefsUtil.getInt("time_smile_steady", -1);
        // Auto capture modes 2 and 3 re-enable the controls and trigger the next shot through
        // pressLevelButton until every slot is filled.
        if (capmode == 2 || capmode == 3) {
            setControlsEnabled(true);

            if (shotCount < slotCount) {
                pressLevelButton();
            }
        }
    }

    /**
     * 设置切换摄像头和特效按钮是否可用
     * Update the states of the effects scroller and camera switch button.
     * If the user has taken the last needed shot, then disable effects browsing
     * and camera switching.
     */
    private void updateSwitchAndEffects() {
        // Camera switching is allowed only before the first kept shot, so every later slot follows
        // the alternation set up in captureNextSlot. Effects are enabled only when savedEntries
        // holds one entry per slot, for example 2 of 2 for types 1 and 3.
        if (CameraManager.isSwitchSupported()) {//判断是否支持切换摄像头
            if (savedEntries.size() == 0) {
                cameraSwitchButton.setEnabled(true);
            } else {
                cameraSwitchButton.setEnabled(false);
            }
        }
        //特效
        if (savedEntries.size() == slotCount) {//若图片拍摄完成，则设置特效可用
            effectBar.setEffectsEnabled(true);
        } else {
            effectBar.setEffectsEnabled(false);
        }
    }

    /**
     * Redraws the slot map from scratch after recycling the previous mask, using fill_color for
     * filled slots and line_color for empty ones. When bitmapSrc is null after release, it returns
     * the current mask unchanged. Types 1 and 2 stack one bar per slot, each one source high and
     * two or three sources wide, separated by a 2 dp gap. For example, a 40x30 source with a 4 px
     * gap gives an 84x68 mask for type 1, with bars at y 0..30 and 34..64.
     */
    private Bitmap createSlotMask() {
        if (bitmapSrc == null) {
            return bitmapDest;
        }
        // recycle existing mask bitmap
        BitmapHelper.recycleBitmap(bitmapDest);

        int margin_line_width = ApplicationUtils.dpToPx(2);

        int bitmap_width = bitmapSrc.getWidth();
        int bitmap_height = bitmapSrc.getHeight();

        Paint paint = null;
        Canvas canvas = null;

        if (this.fragmentType == 1) {
            bitmapDest = Bitmap.createBitmap(bitmap_width * 2 + margin_line_width, (bitmap_height + margin_line_width) * 2, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmapDest);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            for (int i = 0; i < 2; i++) {
                if (photoPaths.get(i) != null) {
                    paint.setColor(activity.getResources().getColor(R.color.fill_color));
                } else {
                    paint.setColor(activity.getResources().getColor(R.color.line_color));
                }

                canvas.drawRect(0, (bitmap_height + margin_line_width) * i,
                        bitmap_width * 2, (bitmap_height + margin_line_width) * i + bitmap_height, paint);
            }
        } else if (this.fragmentType == 2) {
            bitmapDest = Bitmap.createBitmap(bitmap_width * 3 + margin_line_width, (bitmap_height + margin_line_width) * 3, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmapDest);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            for (int i = 0; i < 3; i++) {
                if (photoPaths.get(i) != null) {
                    paint.setColor(activity.getResources().getColor(R.color.fill_color));
                } else {
                    paint.setColor(activity.getResources().getColor(R.color.line_color));
                }

                canvas.drawRect(0, (bitmap_height + margin_line_width) * i,
                        bitmap_width * 3, (bitmap_height + margin_line_width) * i + bitmap_height, paint);
            }
        } else {
            bitmapDest = Bitmap.createBitmap(bitmap_width * 3, bitmap_height * 3, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmapDest);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Type 3 colours the whole rectangle by one slot and a circle by the other, and
            // cameraDirection decides which is which. With cameraDirection true, slot 1 is the
            // background and slot 0 is the circle.
            int cameraIndex = this.cameraDirection ? 1 : 0;
            if (photoPaths.get(cameraIndex) != null) {
                paint.setColor(activity.getResources().getColor(R.color.fill_color));
            } else {
                paint.setColor(activity.getResources().getColor(R.color.line_color));
            }

            canvas.drawRect(0, 0, bitmap_width * 3, bitmap_height * 3, paint);

            // The circle centre sits at half the width and three quarters of the height; for a
            // 40x30 source the mask is 120x90 and the centre is (60, 67) with integer division.
            int centerX = bitmap_width * 3 / 2;
            int centerY = bitmap_height * 3 * 3 / 4;

            // CLEAR punches a hole 2 dp wider than the circle drawn next, leaving a transparent
            // ring; with the numbers above and a 4 px gap, radius 34 is cleared and radius 30 is
            // filled.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setColor(activity.getResources().getColor(R.color.transparent));
            canvas.drawCircle(centerX, centerY, bitmap_width * 3 / 4 + margin_line_width, paint);

            // Reset so that the circle below is painted with its colour instead of clearing again.
            paint.setXfermode(null);

            cameraIndex = this.cameraDirection ? 0 : 1;
            if (photoPaths.get(cameraIndex) != null) {
                paint.setColor(activity.getResources().getColor(R.color.fill_color));
            } else {
                paint.setColor(activity.getResources().getColor(R.color.line_color));
            }

            canvas.drawCircle(centerX, centerY, bitmap_width * 3 / 4, paint);
        }


        return bitmapDest;
    }

    /**
     * Hide the capture controls once every needed shot is taken,
     * otherwise show them again.
     */
    private void updateControlsVisibility() {
        // Once every slot is filled, all capture controls, the drawer, zoom and effect panel are
        // hidden so only saving remains. Otherwise they are shown again and the level layout
        // follows updateLevelVisibility. The steady grid belongs to mode 3 and the timer labels to
        // mode 2.
        if (savedEntries.size() == slotCount) {
            cameraSwitchButton.setVisibility(View.GONE);
            flashButton.setVisibility(View.GONE);
            levelButton.setVisibility(View.GONE);
            timerButton.setVisibility(View.GONE);
            smileButton.setVisibility(View.GONE);
            drawer.setVisibility(View.GONE);
            zoomSeekBar.setVisibility(View.GONE);
            effectBar.setPanelHidden(true);
            levelLayout.setVisibility(View.GONE);
            if (PrefsUtil.getInt("time_smile_steady", -1) == 3) {
                steadyGrid.setVisibility(View.GONE);
            }
        } else {
            cameraSwitchButton.setVisibility(View.VISIBLE);
            flashButton.setVisibility(View.VISIBLE);
            levelButton.setVisibility(View.VISIBLE);
            timerButton.setVisibility(View.VISIBLE);
            smileButton.setVisibility(View.VISIBLE);// 微笑按钮
            drawer.setVisibility(View.VISIBLE);
            zoomSeekBar.setVisibility(View.VISIBLE);
            effectBar.setPanelHidden(false);
            updateLevelVisibility();

            int capmode = PrefsUtil.getInt("time_smile_steady", -1);
            if (capmode == 3) {// 智能模式，防抖：显示网格线；智能模式，微笑：显示打开微笑的提示
                steadyGrid.setVisibility(View.VISIBLE);
            } else if (capmode == 2) {
                timerLabel.setVisibility(View.VISIBLE);
                timerHintLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 保存结果
     */
    private void saveCollageResult() {
        // Rebuilds savedEntries in slot order from photoPaths, so the saved note follows slot
        // order rather than capture order, then asks CollageSaver to write the collage; the
        // outcome returns through onResult. Types 1 and 2 use saveCollage. Type 3 uses saveTwoPage
        // with the capture view's fragment position and, where switching exists, its camera
        // direction.
        CollageSaver collageSaver = new CollageSaver(this.activity, this);
        LinkedHashMap<String, Map<String, String>> resultMap = new LinkedHashMap<String, Map<String, String>>();
        for (int i = 0; i < photoPaths.size(); i++) {
            // A path that has no entry in savedEntries maps to null in the rebuilt map.
            resultMap.put(photoPaths.get(i), savedEntries.get(photoPaths.get(i)));
        }
        savedEntries.clear();
        savedEntries = resultMap;
        collageSaver.setFastMode(true);
        switch (fragmentType) {
            case 1:
            case 2:
                collageSaver.prepareInputs(1, slotCount, photoPaths);
                collageSaver.saveCollage();
                break;
            case 3:
                collageSaver.prepareInputs(1, slotCount, photoPaths);
                collageSaver.setViewSize(captureView
                        .getFragmentLeft(), captureView.getFragmentTop());
                if (CameraManager.isSwitchSupported()) {
                    collageSaver.saveTwoPage(captureView.getCameraDirection());
                } else {
                    collageSaver.saveTwoPage(false);
                }
                break;
        }
    }

    /**
     * Persists the type and resets the slots, which deletes any shots taken under the previous
     * layout; callers redraw the mask afterwards.
     */
    private void setFragmentType(int type) {
        PrefsUtil.putInt("fragment_type", type);
        fragmentType = type;
        captureView.setType(fragmentType);
        if (fragmentType == 3) {
            captureView.setCameraBtnDirection(captureSession.isFrontCamera());
        }
        resetSlots(true);
    }

    /**
     * Brings back the help overlay hidden when the style panel opened, before the base class
     * updates the top views.
     */
    @Override
    protected void updateTopViewState() {
        if (layoutHidden) {
            activity.getPreviewContainer().setVisibility(View.VISIBLE);
        }

        super.updateTopViewState();
    }

    /**
     * Hides the level layout once all slots are filled. Otherwise it is shown only when the
     * level-touch preference is on and getType is 0, 9 or 16; that check passes here because
     * getType returns 16.
     */
    @Override
    protected void updateLevelVisibility() {
        if (savedEntries != null && savedEntries.size() == slotCount) {
            levelLayout.setVisibility(View.GONE);
        } else {
            if (null != levelLayout) {
                if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
                    if ((getType() == 0)
                            || (getType() == 9)
                            || (getType() == 16)) {
                        levelLayout.setVisibility(View.VISIBLE);
                    } else {
                        levelLayout.setVisibility(View.GONE);
                    }
                } else {
                    levelLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Also disables the mask button and the slot views while the effect UI is hidden; showEffectUi
     * reverses both.
     */
    @Override
    public void hideEffectUi() {
        super.hideEffectUi();
        if (null != previewImage) {
            previewImage.setEnabled(false);
        }
        if (null != captureView) {
            captureView.setViewEnable(false);
        }
    }

    @Override
    protected void resetEffectState() {
        super.resetEffectState();

        showEffectUi();
    }

    /**
     * After re-enabling, the drawer stays hidden when every slot is filled, matching
     * updateControlsVisibility.
     */
    @Override
    public void showEffectUi() {
        super.showEffectUi();

        if (null != previewImage) {
            previewImage.setEnabled(true);
        }
        if (null != captureView) {
            captureView.setViewEnable(true);
        }

        if (savedEntries != null && savedEntries.size() == slotCount) {//设置特效是否可用
            drawer.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored while the capture view reports the preview as not ready; updatePreview clears that
     * flag before each camera switch. On the first shot of a sequence, the current facing is kept
     * in cameraDirection and stored for the type, and the constructor reads it next time.
     */
    @Override
    protected void startCapture() {
        if (captureView.getPreviewStartEnd()) {
            if (shotCount == 0) {
                cameraDirection = CameraManager.isFrontFacing();// front or back camera

                switch (fragmentType) {
                    case 1:
                        PrefsUtil.putBoolean(
                                "fragment_model_1", cameraDirection);
                        break;
                    case 2:
                        PrefsUtil.putBoolean(
                                "fragment_model_2", cameraDirection);
                        break;
                    case 3:
                        PrefsUtil.putBoolean(
                                "fragment_model_3", cameraDirection);
                        break;
                    default:
                        break;
                }
            }

            performCapture();
        }
    }

    /**
     * Returns the live list, not a copy; it is null after resetSlots(false).
     */
    public List<String> getPhotoPaths() {
        return photoPaths;
    }

    /**
     * Take the next shot, or start saving the collage once every slot is filled
     */
    protected void performCapture() {
        // Does nothing unless the preview is running. With empty slots it takes the next shot and
        // redraws the mask, and when that shot fills the last slot it places the help hints not
        // yet dismissed. With all slots filled it detaches the frame listener, hides the overlay
        // and posts 1539, whose handler shows progress and starts the save.
        if (null != captureSession && captureSession.isPreviewRunning()) {
            if (shotCount < slotCount) {
                captureNextSlot();
                bitmapDest = createSlotMask();
                previewImage.setImageBitmap(bitmapDest);

                // after the last shot, show the help hints that have not been dismissed yet
                if (shotCount == slotCount) {
                    // Hint positions follow the layout: a quarter down for type 1 and half down
                    // for type 2. For type 3, hint A sits a quarter down and hint B three quarters
                    // down and a third across. Each hint keeps appearing until its preference is
                    // cleared by the matching tap, delete or move.
                    switch (fragmentType) {
                        case 1: {
                            if (PrefsUtil.getBoolean("first_fragment_model_1", true)) {
                                FrameLayout helpLayout = activity.getPreviewContainer();
                                helpLayout.setVisibility(View.VISIBLE);
                                View helpView = helpLayout.findViewById(R.id.help_3_a);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpView.getLayoutParams();
                                layoutParams.topMargin = captureView.getHeight() / 4;
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                helpView.setLayoutParams(layoutParams);
                            }
                        }
                        break;
                        case 2: {
                            if (PrefsUtil.getBoolean("first_fragment_model_2", true)) {
                                FrameLayout helpLayout = activity.getPreviewContainer();
                                helpLayout.setVisibility(View.VISIBLE);
                                View helpView = helpLayout.findViewById(R.id.help_3_a);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpView.getLayoutParams();
                                layoutParams.topMargin = captureView.getHeight() / 2;
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                helpView.setLayoutParams(layoutParams);
                            }
                        }
                        break;
                        case 3: {
                            FrameLayout helpLayout = activity.getPreviewContainer();
                            View helpViewA = helpLayout.findViewById(R.id.help_3_a);
                            View helpViewB = helpLayout.findViewById(R.id.help_3_b);
                            if (PrefsUtil.getBoolean("first_fragment_model_3_1", true)) {
                                helpViewA.setVisibility(View.VISIBLE);
                                helpLayout.setVisibility(View.VISIBLE);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpViewA.getLayoutParams();
                                layoutParams.topMargin = captureView.getHeight() / 4;
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                helpViewA.setLayoutParams(layoutParams);
                            } else {
                                helpViewA.setVisibility(View.GONE);
                            }
                            if (PrefsUtil.getBoolean("first_fragment_model_3_2", true)) {
                                helpViewB.setVisibility(View.VISIBLE);
                                helpLayout.setVisibility(View.VISIBLE);
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpViewB.getLayoutParams();
                                layoutParams.topMargin = captureView.getHeight() * 3 / 4;
                                layoutParams.leftMargin = captureView.getWidth() / 3;
                                layoutParams.gravity = Gravity.LEFT;
                                helpViewB.setLayoutParams(layoutParams);
                            } else {
                                helpViewB.setVisibility(View.GONE);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            } else {
                captureSession.setRendererListener((FrameRenderer.FrameListener) null);
                activity.getPreviewContainer().setVisibility(View.GONE);
                handler.sendEmptyMessage(1539);
            }
        }
    }

    /**
     * Until all slots are filled, the base shutter handling applies. After that, a press goes
     * straight to startCapture, which reaches the save branch of performCapture.
     */
    @Override
    protected void handleShutterMode() {
        if (shotCount < slotCount) {
            super.handleShutterMode();

        } else {
            // every slot is filled: save the collage
            updateTopViewState();
            startCapture();
        }
    }

    /**
     * Marks the capture view's preview as not started before switching, so startCapture ignores
     * presses during the switch.
     */
    @Override
    public void updatePreview(boolean isFrontCamera) {
        if (null != captureView) {
            captureView.setPreviewStartEnd(false);
        }

        super.updatePreview(isFrontCamera);
    }


    /**
     * Reapplies the slot-based enabling after the base class toggles buttons, so the camera switch
     * stays disabled once a shot exists.
     */
    @Override
    protected void updateOnScreenButtons(boolean enabled) {
        super.updateOnScreenButtons(enabled);

        updateSwitchAndEffects();
    }

    /**
     * 1536 and 1537 show and hide the snapshot, and 1539 starts the save. 1540 carries the saved
     * path in obj and the result code in arg1, and 1541 clears deleteBusy. Any code not marked
     * handled here goes to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (null == activity) {
            return false;
        }
        boolean ret = false;

        switch (msg.what) {
            case 1536: {
                activity.setSnapshotVisible(true);

                ret = true;
            }
            break;
            case 1537: {
                activity.setSnapshotVisible(false);

                ret = true;
            }
            break;
            case 1539:
                activity.showProgressDialog();
                logAnalyticsState();
                saveCollageResult();
                ret = true;
                break;

            case 1540:
                String filePath = (String) msg.obj;
                handleSaveResult(filePath, msg.arg1);
                ret = true;
                break;
            case 1541:
                // ret stays false after clearing the flag, so the base class also receives 1541.
                deleteBusy = false;
            default:
                break;
        }

        if (ret)
            return ret;
        else
            return super.handleMessage(msg);
    }

    /**
     * Reset the captured image array and counters
     */
    public void resetSlots(boolean resetSize) {

        // Sets slotCount from the type: 2 for types 1 and 3, 3 for type 2, and any other type
        // keeps the old count. It then deletes every captured file and its media store entry from
        // both photoPaths and savedEntries. With resetSize true, a new list of slotCount nulls is
        // built and the background is cleared to it; with false, photoPaths stays null.
        switch (fragmentType) {
            case 1:
            case 3:
                slotCount = 2;
                break;
            case 2:
                slotCount = 3;
                break;
        }

        if (photoPaths != null) {
            for (int i = 0; i < photoPaths.size(); i++) {
                String imagePath = photoPaths.get(i);
                if (imagePath != null) {
                    FileUtils.deleteDirectory(imagePath);
                    if (activity != null) {
                        MediaStoreUtils.deleteFromMediaStore(
                                activity.getApplicationContext(), imagePath);
                    }
                }
            }
            photoPaths.clear();
            photoPaths = null;
        }

        if (savedEntries != null) {
            for (Map.Entry<String, Map<String, String>> mapEntry : savedEntries
                    .entrySet()) {
                FileUtils.deleteDirectory(mapEntry.getKey());
                if (activity != null) {
                    MediaStoreUtils.deleteFromMediaStore(
                            activity.getApplicationContext(),
                            mapEntry.getKey());
                }
            }

            savedEntries.clear();
        }

        if (resetSize) {
            photoPaths = new ArrayList<String>();
            for (int i = 0; i < slotCount; i++)
                photoPaths.add(null);

            activity.setEffectBackground(photoPaths);
        }

        updateSwitchAndEffects();
        updateControlsVisibility();

        shotCount = 0;
    }

    /**
     * Tapping the mask opens the style panel, reusing the current panel only if it is already a
     * StylePanel. The drawer is closed and the help overlay hidden, with layoutHidden remembering
     * to restore it. Tapping the fragment view in type 3 re-applies type 3, which clears all
     * slots.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.style_option: {
                if (null == captureConfig) {
                    return;
                }

                PanelCaptureModel panelCaptureModel = captureConfig.getPanel();
                if (!(panelCaptureModel instanceof StylePanel)) {
                    panelCaptureModel = new StylePanel(activity, container,
                            v, R.layout.layout_collage_effect_selection, this, this);
                }

                // close level panel
                if (drawer != null) {
                    if (drawer.isOpened()) {
                        drawer.close();
                    }
                }
                activity.layoutGridView(View.GONE);
                activity.layoutLevelView(View.GONE);
                activity.layoutGridView(View.GONE);
                activity.layoutLevelView(View.GONE);
                if (activity.getPreviewContainer().getVisibility() == View.VISIBLE) {
                    layoutHidden = true;
                    activity.getPreviewContainer().setVisibility(View.GONE);
                }
                captureConfig.switchPanel(panelCaptureModel);
            }
            break;
            case R.id.fragment_view: {
                if (this.fragmentType == 3) {
                    this.setFragmentType(3);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Panel modes are zero-based: modes 0, 1 and 2 select types 1, 2 and 3. The mask is redrawn
     * after setFragmentType because the slot count may have changed.
     */
    @Override
    public void onTypeSelected(int mode) {
        layoutHidden = false;

        setFragmentType(mode + 1);

        bitmapDest = createSlotMask();

        previewImage.setImageBitmap(bitmapDest);
    }

    /**
     * Frees both bitmaps, clears the background and removes pending messages 1536 to 1541 so none
     * runs after the panel is gone. The null bitmapSrc then makes createSlotMask return without
     * drawing.
     */
    @Override
    public void release() {
        BitmapHelper.recycleBitmap(bitmapSrc);
        bitmapSrc = null;

        previewImage.setImageBitmap(null);
        BitmapHelper.recycleBitmap(bitmapDest);
        bitmapDest = null;
        activity.getPreviewContainer().setVisibility(View.GONE);
        activity.setEffectBackground(new ArrayList<String>());

        for (int i = 1536; i <= 1541; i++)
            handler.removeMessages(i);

        super.release();
    }

    /**
     * Event type 1 ends a save: the progress dialog closes, the controls come back, the capture
     * payload is handled and the slots are reset. With the preview preference off, a new empty
     * slot list and mask are built, and type 3 reattaches the frame listener for the front
     * direction. Finally the camera returns to the facing of the first shot. Other events go to
     * the base class.
     */
    @Override
    public boolean onEvent(final CameraCapture.PendingEvent event, final CameraCapture capture) {
        if (event.eventType == 1) {
            activity.dismissProgressDialog();

            if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
                setLevelTouch(true);
            }
            setControlsEnabled(true);
            pressLevelButton();

            Object payload = event.eventPayload;
            if (payload instanceof CaptureInfo) {
                handleCaptured((CaptureInfo) payload);
            }

            notifyShutterIdle();
            boolean capLock = PrefsUtil.getBoolean("preview", true);
            // Slot files are deleted either way; a new slot list is built only when the preference
            // is false.
            resetSlots(!capLock);

            if (!capLock) {
                bitmapDest = createSlotMask();
                previewImage.setImageBitmap(bitmapDest);

                if (fragmentType == 3) {
                    if (this.captureView.getCameraDirection()) {
                        captureSession.setRendererListener(captureView);
                    } else {
                        captureSession.setRendererListener((FrameRenderer.FrameListener) null);
                    }
                }
            }

            if (cameraDirection != captureSession.isFrontCamera()) {
                this.updatePreview(cameraDirection);
            }

            return true;
        } else {
            return super.onEvent(event, capture);
        }
    }

    /**
     * The mask image doubles as the style button. The bottom bar is lifted by the activity's
     * offsets plus 5 dp, and the bottom offset is applied as padding on the divider instead of the
     * root.
     */
    @Override
    protected ViewGroup createView(final CaptureActivity activity, final int layoutId) {
        rootView = super.createView(activity, layoutId);

        previewImage = (ImageView) rootView.findViewById(R.id.style_option);
        previewImage.setOnClickListener(this);

        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.bottom_view);
        paddingLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_divider_top);

        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

        mLayoutParams.bottomMargin = activity.getDefaultOffset() + activity.getBottomOffset() + ApplicationUtils.dpToPx(5);
        bottomLayout.setLayoutParams(mLayoutParams);

        rootView.setPadding(0, 0, 0, 0);
        if (null != paddingLayout) {
            paddingLayout.setPadding(0, 0, 0, activity.getBottomOffset());
        }

        return rootView;
    }

    /**
     * Empties one slot: deletes its file, nulls the entry and drops its names, then redraws the
     * mask and the control state. Callers adjust shotCount themselves.
     */
    private void deleteSlot(int offset) {
        String imagePath = null;
        if (offset <= photoPaths.size() - 1) {
            imagePath = photoPaths.get(offset);
            FileUtils.deleteDirectory(imagePath);
            photoPaths.set(offset, null);
        }

        savedEntries.remove(imagePath);

        bitmapDest = createSlotMask();
        previewImage.setImageBitmap(bitmapDest);

        updateSwitchAndEffects();

        updateControlsVisibility();
    }

    /**
     * Handle the end of the collage save; errorCode 0 means the file was written
     */
    private void handleSaveResult(String filePath, int errorCode) {
        // Slot files are deleted first, but savedEntries keeps its keys, so the names can still be
        // read below. On success, a CaptureInfo for the collage is queued with ImageManager. On
        // failure, the controls are restored, the slots reset and the camera returned to the first
        // shot's facing.
        for (Map.Entry<String, Map<String, String>> mapEntry : savedEntries.entrySet()) {
            FileUtils.deleteDirectory(mapEntry.getKey());
            MediaStoreUtils.deleteFromMediaStore(
                    activity.getApplicationContext(),
                    mapEntry.getKey());
        }

        if (null != filePath && errorCode == 0) {
            CaptureInfo info = CaptureInfo.create();
            info.effectType = 0;
            info.rotation = 0;

            // Builds the note from each slot's effect and decoration names in slot order. For
            // entries {A:B} then {C:D} it appends "A,B,C,D,", and the substring then cuts at the
            // last comma.
            for (Iterator<Map.Entry<String, Map<String, String>>> iter = savedEntries.entrySet().iterator(); iter
                    .hasNext(); ) {
                Map.Entry<String, Map<String, String>> item = iter.next();
                Iterator<Map.Entry<String, String>> itemIter = item
                        .getValue().entrySet().iterator();

                while (itemIter.hasNext()) {
                    Map.Entry<String, String> itemEntry = itemIter
                            .next();

                    info.note += itemEntry.getKey() + ","
                            + itemEntry.getValue() + ",";
                }
            }
            info.note = info.note.substring(0,
                    info.note.lastIndexOf(","));
            info.mode = 0;
            info.processed = false;
            // Decodes only the bounds, so width and height are read without loading the pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            info.width = options.outWidth;
            info.height = options.outHeight;
            info.setFilePath(filePath);
            info.applyOverlay = PrefsUtil.getBoolean(
                    "time_stamp", false);

            info.setActive(false);
            ImageManager.getInstance().enqueue(info);
        } else {
            activity.dismissProgressDialog();

            if (PrefsUtil.getInt("camera_level_touch", 0) != 0) {
                setLevelTouch(true);
            }
            setControlsEnabled(true);
            pressLevelButton();
            notifyShutterIdle();

            resetSlots(true);

            if (cameraDirection != captureSession.isFrontCamera()) {
                this.updatePreview(cameraDirection);
            }
        }

    }

    /**
     * Keeps the mask button rotated together with the rest of the capture UI.
     */
    @Override
    protected void onRotationChanged(int fromDegrees, int toDegrees, int duration) {
        super.onRotationChanged(fromDegrees, toDegrees, duration);
        ViewUtils.rotateView(previewImage, fromDegrees, toDegrees, duration);
    }

    /**
     * Offers to delete a filled slot. For types 1 and 2, tapping hides the help overlay and marks
     * that type's hint as seen. On confirm, the slot is emptied and counted down. For type 1 with
     * a shot left, the camera is set to the one that took the deleted slot: slot 0 came from
     * cameraDirection and slot 1 from the opposite, since the camera alternates. Cancel shows the
     * image again.
     */
    @Override
    public void onItemClick2(final int offset) {
        if (photoPaths.size() > offset) {
            if (photoPaths.get(offset) != null) {
                switch (fragmentType) {
                    case 1:
                        if (activity.getPreviewContainer().getVisibility() == View.VISIBLE) {
                            activity.getPreviewContainer().setVisibility(View.GONE);
                            PrefsUtil.putBoolean(
                                    "first_fragment_model_1", false);
                        }
                        break;
                    case 2:
                        if (activity.getPreviewContainer().getVisibility() == View.VISIBLE) {
                            activity.getPreviewContainer().setVisibility(View.GONE);
                            PrefsUtil.putBoolean(
                                    "first_fragment_model_2", false);
                        }
                        break;
                    case 3:
                        break;
                }

                captureView.setDeleteImage(offset);
                confirmDialog = null;
                confirmDialog = new ConfirmPopup(activity.getRootView(),
                        new ConfirmPopup.Listener() {

                            @Override
                            public void onConfirm() {
                                deleteSlot(offset);

                                shotCount--;
                                if (fragmentType == 1) {
                                    if (shotCount == 0) {
                                        if (cameraDirection != captureSession.isFrontCamera()) {
                                            updatePreview(cameraDirection);
                                        }
                                    } else {
                                        switch (offset) {
                                            case 0:
                                                if (cameraDirection != captureSession.isFrontCamera()) {
                                                    updatePreview(cameraDirection);
                                                }
                                                break;
                                            case 1:
                                                if (cameraDirection == captureSession.isFrontCamera()) {
                                                    updatePreview(!cameraDirection);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                activity.setEffectBackground(photoPaths);
                            }

                            @Override
                            public void onCanceled() {
                                captureView.showImage(offset);
                                confirmDialog = null;
                            }
                        });
                confirmDialog.setCancelText(R.string.camera_cancel);
                confirmDialog.setConfirmText(R.string.action_remove);

                confirmDialog.show(Gravity.BOTTOM);
            }
        }
    }

    /**
     * Called by CollageSaver; the result is posted to the handler as 1540. arg1 is 0 only when
     * isTimeLapse is true, and handleSaveResult treats only 0 as success.
     */
    @Override
    public boolean onResult(String path, boolean isTimeLapse) {
        Message message = handler.obtainMessage();
        message.what = 1540;
        message.arg1 = isTimeLapse ? 0 : -1;
        message.obj = path;

        handler.sendMessage(message);

        return false;
    }

    /**
     * Blocks a second crop-delete request until message 1541 clears it, 500 ms after the first.
     */
    boolean deleteBusy = false;

    /**
     * Type 3 counterpart of onItemClick2; isFrontCamera tells which slot is being removed. The
     * gesture dismisses hint A, and also the whole overlay if hint B is already gone. On confirm
     * with one shot left, the camera switches to the one that took the removed slot so the retake
     * matches. With none left, the camera follows the capture view's direction. The frame listener
     * is attached only while the front camera is live.
     */
    @Override
    public void onCropAction(final boolean isFrontCamera, final int offset) {
        if (deleteBusy) {
            return;
        }
        deleteBusy = true;
        confirmDialog = null;
        captureView.setDeleteImage(offset);
        ViewGroup pt = activity.getPreviewContainer();
        if (activity.getPreviewContainer().getVisibility() == View.VISIBLE) {
            ((PrefsUtil) null).putBoolean(
                    "first_fragment_model_3_1", false);
        }
        if (pt.getVisibility() == View.VISIBLE) {
            View ct = pt.findViewById(R.id.help_3_a);
            if (ct.getVisibility() == View.VISIBLE) {
                ct.setVisibility(View.GONE);
            }

            View ct2 = pt.findViewById(R.id.help_3_b);
            if (ct2.getVisibility() == View.GONE) {
                activity.getPreviewContainer().setVisibility(View.GONE);
            }
        }
        confirmDialog = new ConfirmPopup(activity.getRootView(), new ConfirmPopup.Listener() {

            @Override
            public void onConfirm() {
                deleteSlot(offset);

                shotCount--;

                // shotCount has already been decremented, so 1 means the other slot is still
                // filled.
                if (shotCount == 1) {
                    if (isFrontCamera) {// 若删去的为前摄头选框，且当前为后摄像头
                        if (!captureSession.isFrontCamera()) {// 改为前摄像头
                            updatePreview(true);
                            captureSession.setRendererListener(captureView);
                        }
                    }

                    if (!isFrontCamera) {// 若删去的为后摄像头选框，且当前为前摄像头
                        if (captureSession.isFrontCamera()) {// 改为后摄像头
                            updatePreview(false);
                            captureSession.setRendererListener((FrameRenderer.FrameListener) null);
                        }
                    }
                } else {
                    if (captureView.getCameraDirection()) {
                        if (!captureSession.isFrontCamera()) {
                            updatePreview(true);
                        }
                        captureSession.setRendererListener(captureView);
                    } else {
                        if (captureSession.isFrontCamera()) {
                            updatePreview(false);
                        }
                        captureSession.setRendererListener((FrameRenderer.FrameListener) null);
                    }
                }

                activity.setEffectBackground(photoPaths);
            }

            @Override
            public void onCanceled() {
                captureView.showImage(offset);
                confirmDialog = null;
            }
        });
        confirmDialog.setCancelText(R.string.camera_cancel);
        confirmDialog.setConfirmText(R.string.action_remove);

        confirmDialog.show(Gravity.BOTTOM);
        handler.sendEmptyMessageDelayed(1541, 500);

    }

    /**
     * Moving the fragment marks hint B as seen and hides it; the overlay closes only if hint A is
     * already gone.
     */
    @Override
    public void onPositionChanged() {
        ViewGroup pt = activity.getPreviewContainer();
        if (activity.getPreviewContainer().getVisibility() == View.VISIBLE) {
            PrefsUtil.putBoolean(
                    "first_fragment_model_3_2", false);
        }
        if (pt.getVisibility() == View.VISIBLE) {
            View ct2 = pt.findViewById(R.id.help_3_b);
            if (ct2.getVisibility() == View.VISIBLE) {
                ct2.setVisibility(View.GONE);
            }

            View ct = pt.findViewById(R.id.help_3_a);
            if (ct.getVisibility() == View.GONE) {
                activity.getPreviewContainer().setVisibility(View.GONE);
            }
        }

    }

    /**
     * Value checked by updateLevelVisibility, which accepts 16.
     */
    @Override
    public int getType() {
        return 16;
    }

}
