/*
 * Builds the bottom camera control bar: it looks up its views, forwards debounced taps to one
 * outside listener as KClick codes, and turns the mode, gallery and effect views to follow device
 * orientation. It also runs the blinking overlay on the capture button and enables or disables
 * buttons for recording and capture states. It sets the gallery thumbnail from a given file, or
 * from the newest database entry. If that entry's file is missing, it asks the database for a
 * background check, and the check's result comes back through the handler. The checkStop flag is
 * shared by all of these steps and cancels any pending result once a thumbnail is shown or the bar
 * is paused or released.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.database.DBContent;
import com.database.DataBaseManager;
import com.tools.OrientationEx;
import com.tools.WeakHandler;
import com.ui.ViewHelper;
import com.utils.BitmapHelper;
import com.utils.FileHelper;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;

import milero.activity.R;

public class CameraControlBar implements View.OnClickListener, OrientationEx.Listener, Handler.Callback {

    /**
     * Click codes passed to OnClickListener.onClick; onClick sends KClickNone for any view id it
     * does not map.
     */
    protected static final int KClickNone = 0;
    protected static final int KClickModel = 1;
    protected static final int KClickEffect = 2;
    protected static final int KClickCapture = 3;
    protected static final int KClickSetting = 4;
    protected static final int KClickGallery = 5;
    protected static final int KClickCaptureScreen = 6;
    /**
     * 刷新相册图标,TYPE:String
     */
    private static final int KMessageUpdateGalleryThumb = 2;
    private Handler handler;
    private Context context;
    private ViewGroup mCameraControl;
    private OnClickListener mClickListener;
    private ImageButton mButtonModel;
    private ImageView mButtonEffect;
    private ImageView mButtonGallery;
    public RelativeLayout layoutEffect;
    private RelativeLayout galleryLayout;
    private RelativeLayout layoutGallery;
    private RelativeLayout layoutModel;
    private View layoutCameraControl;
    private ImageView mButtonCapture;
    private ImageView mButtonCaptureF;
    /**
     * Orientation source that this bar registers with in the constructor and unregisters from in
     * release().
     */
    private OrientationEx mOrientationEx;
    private RelativeLayout mLayoutBottom;
    /**
     * The 64 pixel defaults are replaced by 40 dp in pixels at the end of the constructor, before
     * any thumbnail is decoded.
     */
    private int gallery_w = 64;
    private int gallery_h = 64;
    /**
     * True only during updateGalleryThumbFromCapture or updateVideoThumbFromCapture; when set, the
     * thumbnail slides in with an animation.
     */
    private boolean capture = false;
    /**
     * When true, pending database check results are dropped; set in pause, release and whenever a
     * thumbnail bitmap is shown, and cleared only when a new check starts.
     */
    private boolean checkStop;
    /**
     * Time of the last accepted click in milliseconds, used by deltaTime; 0 lets the next click
     * through at once.
     */
    private long lastSwitchTime = 0;
    private LinearLayout layoutControl;
    private View modelNotice;
    /**
     * Blinking alpha animation, created on first use and reused after that.
     */
    private Animation animation;
    private ImageView button_capture_screen;

    /**
     * The views are looked up in cameraControl, so that layout must contain every id used here, or
     * the later calls on these fields fail on null.
     */
    public CameraControlBar(Context context, ViewGroup cameraControl, OrientationEx orientationEx) {

        this.context = context;
        mCameraControl = cameraControl;

        mOrientationEx = orientationEx;

        layoutCameraControl = cameraControl.findViewById(R.id.layout_camera_control);

        mButtonModel = (ImageButton) cameraControl.findViewById(R.id.button_module);
        mButtonCapture = (ImageView) cameraControl.findViewById(R.id.button_capture);

        layoutControl = (LinearLayout) cameraControl.findViewById(R.id.layout_camera_bottom_control);
        mButtonCaptureF = (ImageView) cameraControl.findViewById(R.id.button_capture_f);
        mButtonGallery = (ImageView) cameraControl.findViewById(R.id.button_gallery);
        mButtonEffect = (ImageView) cameraControl.findViewById(R.id.ctl_button_effect);
        layoutEffect = (RelativeLayout) cameraControl.findViewById(R.id.ctl_layout_effect);

        mLayoutBottom = (RelativeLayout) cameraControl.findViewById(R.id.layout_bottom);

        layoutGallery = (RelativeLayout) cameraControl.findViewById(R.id.layout_button_gallery);
        layoutModel = (RelativeLayout) cameraControl.findViewById(R.id.layout_button_module);
        galleryLayout = (RelativeLayout) cameraControl.findViewById(R.id.gallery_layout);
        modelNotice = cameraControl.findViewById(R.id.model_notice);
        button_capture_screen = (ImageView) cameraControl.findViewById(R.id.button_capture_screen);
        button_capture_screen.setOnClickListener(this);
        if (com.utils.Utils.notSupportVideoEffect() ) {
            button_capture_screen.setVisibility(View.GONE );
        }

        // The handler calls back into handleMessage, which is how background check results reach
        // the UI.
        handler = new WeakHandler(this);
        mButtonCaptureF.setVisibility(View.INVISIBLE);
        // All buttons start disabled; the caller has to enable them, for example with
        // enableAll(true), once the camera is ready.
        enableAll(false);

        mButtonModel.setOnClickListener(this);
        mButtonEffect.setOnClickListener(this);
        mButtonCapture.setOnClickListener(this);
        layoutEffect.setOnClickListener(this);
        layoutGallery.setOnClickListener(this);
        layoutModel.setOnClickListener(this);

        mOrientationEx.addListener(this);
        // A duration of 0 snaps the views straight to the current angle with no animation.
        rotateAction(0, mOrientationEx.getAngle(), 0);
        // A missing preference gives -1, which setModelSrc maps to the default capture drawables.
        int model = SharedPrefsUtil.getInt("capture_mode", -1);
        setModelSrc(model);

        gallery_w = com.utils.Utils.dpToPixel(40);
        gallery_h = com.utils.Utils.dpToPixel(40);
    }

    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Plays the rotate_135_dismiss animation on the mode button.
     */
    public void showButtonModelAnimation() {
        mButtonModel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_135_dismiss));
    }

    public void setModelNotice(boolean isShow) {
        if (isShow) {
            modelNotice.setVisibility(View.VISIBLE);
        } else {
            modelNotice.setVisibility(View.GONE);
        }
    }

    public void setLayoutCameraControl(boolean isTransparent) {
        if (isTransparent) {
            layoutCameraControl.setBackgroundColor(context.getResources().getColor(R.color.color_transparent));
        } else {
            layoutCameraControl.setBackgroundColor(context.getResources().getColor(R.color.color_layout));
        }
    }

    /**
     * While recording, the gallery, effect and mode controls are hidden and made non-clickable.
     * The screen capture button is shown only when video effects are supported. When not
     * recording, the controls come back, effect controls only with that support, and the screen
     * capture button is hidden.
     */
    public void setVideoRecordView(boolean isRecord) {
        if (isRecord) {
            layoutGallery.setVisibility(View.GONE);
            mButtonEffect.setVisibility(View.GONE);
            layoutModel.setVisibility(View.GONE);
            layoutEffect.setVisibility(View.GONE);
            layoutEffect.setClickable(false);
            mButtonEffect.setClickable(false);
            if (com.utils.Utils.notSupportVideoEffect() ) {
                button_capture_screen.setVisibility(View.GONE );
            } else {
                button_capture_screen.setVisibility(View.VISIBLE );
            }
        } else {
            layoutGallery.setVisibility(View.VISIBLE);
            if (com.utils.Utils.notSupportVideoEffect() ) {
                layoutEffect.setVisibility(View.GONE );
                mButtonEffect.setVisibility(View.GONE );
                layoutEffect.setClickable(false);
                mButtonEffect.setClickable(false);
            } else {
                mButtonEffect.setVisibility(View.VISIBLE);
                layoutEffect.setVisibility(View.VISIBLE);
                layoutEffect.setClickable(true);
                mButtonEffect.setClickable(true);
            }
            layoutModel.setVisibility(View.VISIBLE);
            button_capture_screen.setVisibility(View.GONE );
        }
    }

    /**
     * isMore is stored as a tag on the effect layout so the click listener can read it. Because
     * performClick goes through onClick, the 500 ms debounce applies, and a call too soon after
     * another click is dropped.
     */
    public void performClickEffect(boolean isMore) {
        if (layoutEffect != null) {
            layoutEffect.setTag(isMore);
            layoutEffect.performClick();
        }
    }

    /**
     * Stops pending thumbnail results and the blink animation, and detaches from orientation
     * updates. Methods that use mCameraControl, such as getWidth, must not be called afterwards.
     */
    public void release() {
        checkStop = true;
        stopCaptureAnimation();
        mButtonGallery.setImageDrawable(null);
        mOrientationEx.removeListener(this);
        mCameraControl = null;
        mOrientationEx = null;
        mClickListener = null;
    }

    /**
     * Resetting lastSwitchTime means the first click after resuming is never debounced.
     */
    public void pause() {
        checkStop = true;
        lastSwitchTime = 0;
    }

    /**
     * Before layout the view reports a width of 0, so the background drawable's intrinsic width is
     * used instead.
     */
    public int getWidth() {

        int width = mCameraControl.getWidth();
        if (width < 1) {
            width = mCameraControl.getBackground().getIntrinsicWidth();
        }

        return width;
    }

    /**
     * Height of the bottom strip, falling back to its background's intrinsic height before layout.
     */
    public int getHeight() {

        int width = mLayoutBottom.getHeight();
        if (width < 1) {
            width = mLayoutBottom.getBackground().getIntrinsicHeight();
        }

        return width;
    }

    public int getMaxHeight() {

        int width = mCameraControl.getHeight();
        if (width < 1) {
            width = mCameraControl.getBackground().getIntrinsicHeight();
        }

        return width;
    }

    /**
     * Space above the bottom strip, for example a maximum height of 300 minus a strip height of
     * 120 gives 180.
     */
    public int getDstHeight() {
        return getMaxHeight() - getHeight();
    }

    /**
     * Pass true while capturing to disable mode, effect and gallery; the capture button itself
     * stays as it is.
     */
    public void enableButton(boolean isCapture) {
        mButtonModel.setEnabled(!isCapture);
        mButtonEffect.setEnabled(!isCapture);
        layoutEffect.setEnabled(!isCapture);
        mButtonGallery.setEnabled(!isCapture);
    }

    public void setEffectButtonState(boolean isEnable) {
        mButtonEffect.setEnabled(isEnable);
        layoutEffect.setEnabled(isEnable);
        mButtonEffect.setClickable(isEnable);
        layoutEffect.setClickable(isEnable);
    }

    /**
     * For the effect layout this changes the enabled state, not clickability, unlike the other
     * views here.
     */
    public void enableClickable(boolean clickable) {
        mButtonModel.setClickable(clickable);
        mButtonEffect.setClickable(clickable);
        layoutEffect.setEnabled(clickable);
        mButtonCapture.setClickable(clickable);
        mButtonGallery.setClickable(clickable);
    }

    public void setButtonCaptureEnable(boolean enabled) {
        mButtonCapture.setEnabled(enabled);
    }

    public void enableAll(boolean enabled) {
        mButtonModel.setEnabled(enabled);
        mButtonEffect.setEnabled(enabled);
        layoutEffect.setEnabled(enabled);
        mButtonCapture.setEnabled(enabled);
        mButtonGallery.setEnabled(enabled);
    }

    public void enableEffect(boolean enable) {
        mButtonEffect.setEnabled(enable);
        layoutEffect.setEnabled(enable);
    }

    public void enableCapture(boolean enable) {
        mButtonCapture.setEnabled(enable);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case KMessageUpdateGalleryThumb:
                Object obj = msg.obj;
                msg.obj = null;
                if (!checkStop && obj instanceof String) {
                    updateGalleryThumb((String) obj);
                }
                break;
        }
        return true;
    }

    /**
     * Shows the overlay on the capture button fading from full alpha to 0.1 every second without
     * end, and blocks the gallery, mode and effect controls. For capture modes 0, 7, 9 and 10 the
     * effect controls are also disabled; stopCaptureAnimation undoes exactly these steps.
     */
    public void startCaptureAnimation() {   // 启动拍照按钮闪动的动画

        if (animation == null) {
            animation = new AlphaAnimation(1.0f, 0.1f);
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
        }
        mButtonCaptureF.setVisibility(View.VISIBLE);   //使拍照按钮的闪动层可见且并闪动
        // Clearing first restarts the shared animation from the beginning if it is already
        // running.
        mButtonCaptureF.clearAnimation();
        mButtonCaptureF.startAnimation(animation);
        layoutGallery.setClickable(false);
        mButtonModel.setClickable(false);
        layoutModel.setClickable(false);
        mButtonEffect.setClickable(false);
        layoutEffect.setClickable(false);

        // Here the default is 0, not the -1 used in the constructor, so a missing preference
        // counts as mode 0.
        int model = SharedPrefsUtil.getInt("capture_mode", 0);
        if (model == 0 || model == 9 || model == 7 || model == 10) {
            mButtonEffect.setEnabled(false);
            layoutEffect.setEnabled(false);
        }
    }

    public void captureFVisible(boolean isVisible) { // 设置拍照按钮的闪动层是否可见
        if (isVisible) {// true:可见  false:不可见
            mButtonCaptureF.setVisibility(View.VISIBLE);
        } else {
            mButtonCaptureF.setVisibility(View.INVISIBLE);
        }
    }

    public void stopCaptureAnimation() {  //停止拍照按钮闪动的动画
        mButtonCaptureF.clearAnimation();
        mButtonCaptureF.setVisibility(View.INVISIBLE);

        layoutGallery.setClickable(true);
        mButtonModel.setClickable(true);
        layoutModel.setClickable(true);
        mButtonEffect.setClickable(true);
        layoutEffect.setClickable(true);

        int model = SharedPrefsUtil.getInt("capture_mode", 0);
        if (model == 0 || model == 9 || model == 7 || model == 10) {
            mButtonEffect.setEnabled(true);
            layoutEffect.setEnabled(true);
        }
    }

    /**
     * 从截拍后生成的缩略图刷新到相册图标
     *
     * @param imagePath 刷新相册图标
     */
    public void updateGalleryThumbFromCapture(String imagePath) {

        // Setting capture around the call makes updateGalleryThumb play the slide-in animation for
        // this one update only.
        capture = true;
        updateGalleryThumb(imagePath);
        capture = false;
    }

    /**
     * 从截拍后生成的缩略图刷新到相册图标
     *
     * @param videoPath 刷新相册图标
     */
    public boolean updateVideoThumbFromCapture(String videoPath) {

        capture = true;
        Bitmap bitmap = MediaFile.getVideoThumbnail(videoPath, gallery_w, gallery_h, MediaStore.Video.Thumbnails.MICRO_KIND, false);
        boolean isSucceed = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            // A shown bitmap also cancels any database check still pending, so an older result
            // cannot overwrite this thumbnail.
            checkStop = true;

            mButtonGallery.setImageBitmap(bitmap);
            if (capture) { // 如果需要显示刷新动画
                // The thumbnail starts one full own height below its place and slides up to rest
                // over 500 ms.
                Animation bottomRranslate = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);

                bottomRranslate.setDuration(500);
                galleryLayout.startAnimation(bottomRranslate);
            }
            isSucceed = true;
        } else {
            // On a failed or recycled thumbnail the image is cleared and the default picture is
            // shown as the background.
            mButtonGallery.setImageBitmap(null);
            mButtonGallery.setBackgroundResource(R.drawable.pic_default);
        }
        capture = false;
        return isSucceed;
    }

    /**
     * Uses imagePath if that file exists. If it does not and no database check is running, it uses
     * the newest database entry. If that entry's file is gone, it starts a check whose first
     * existing entry comes back through handleMessage and calls this method again with that path.
     * Until then, and whenever no bitmap is made, the default picture is shown.
     */
    public void updateGalleryThumb(String imagePath) {

        if (mButtonGallery != null) {
            Bitmap bitmap = null;

            if (FileHelper.exists(imagePath)) {
                // The suffix is whatever follows the last dot, for example "clip.mp4" gives "mp4".
                // A path with no dot gives lastIndexOf -1, so the whole path is compared and the
                // file is treated as an image.
                String suffix = imagePath.substring(imagePath.lastIndexOf(".") + 1);
                if (suffix.equals("mp4") || suffix.equals("3gp") ) { // 以视频结尾的缩略图生成
                    bitmap = MediaFile.getVideoThumbnail(imagePath, gallery_w, gallery_h, MediaStore.Video.Thumbnails.MICRO_KIND, false);
                } else {
                    bitmap = BitmapHelper.getFitCropBitmap(imagePath, gallery_w, gallery_h, Bitmap.Config.ARGB_8888);
                }
            } else if ( ! DataBaseManager.getInstance().isChecking() ) {

                DBContent content = DataBaseManager.getInstance().queryLatest();
                if (content != null) {

                    // The newest entry points to a deleted file, so the search for a usable file
                    // is handed to the database.
                    if (!FileHelper.exists(content.path)) {

                        // Clearing checkStop lets the listener and handleMessage accept the result
                        // of this new check.
                        checkStop = false;
                        // The message is taken from the handler now and filled with a path only
                        // when an existing entry is found.
                        Message message = handler.obtainMessage(KMessageUpdateGalleryThumb);
                        DataBaseManager.OnCheckListener listener = new MyCheckListener(message);
                        DataBaseManager.getInstance().checkContents(listener);

                    } else {
                        String suffix = content.path.substring(content.path.lastIndexOf(".") + 1);
                        if (suffix.equals("mp4") || suffix.equals("3gp") ) { // 以视频结尾的缩略图生成

                            MediaFile.getInstance();
                            bitmap = MediaFile.getVideoThumbnail(content.path, gallery_w, gallery_h, MediaStore.Video.Thumbnails.MICRO_KIND, false);
                        } else {
                            bitmap = BitmapHelper.getFitCropBitmap(content.path, gallery_w, gallery_h, Bitmap.Config.RGB_565);
                            content.release();
                        }
                    }
                }
            }

            // A null bitmap covers every failure: an undecodable file, no database entry, a check
            // still running, or a check just started.
            if (bitmap != null && !bitmap.isRecycled()) {
                checkStop = true;

                mButtonGallery.setImageBitmap(bitmap);
                if (capture) { // 如果需要显示刷新动画
                    Animation bottomTranslate = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);

                    bottomTranslate.setDuration(500);
                    galleryLayout.startAnimation(bottomTranslate);
                }
            } else {
                mButtonGallery.setImageBitmap(null);
                mButtonGallery.setBackgroundResource(R.drawable.pic_default);
            }
        }
    }

    /**
     * Chooses the capture button image for whether the fragment is ready.
     */
    public void setFragmentOkRes(boolean isOk) {
        if (isOk) {
            mButtonCapture.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_fragment_bg_selecter));
        } else {
            mButtonCapture.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_bg));
        }
    }

    /**
     * Sets both the capture button and its blinking overlay, so the two always show the same
     * recording state.
     */
    public void setCaptureIRes(boolean isVideo) {
        if (isVideo) {
            mButtonCapture.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_videoing_bg));
            mButtonCaptureF.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_vidioing_flash));
        } else {
            mButtonCapture.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_video_bg));
            mButtonCaptureF.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_capture_video_flash));
        }

    }

    /**
     * Mode 10 gets the video drawables; every other value, including ones not listed in the
     * switch, keeps the default capture drawables.
     */
    public void setModelSrc(int model) {
        int resid = R.drawable.bottom_capture_bg;
        int fresid = R.drawable.bottom_capture_flash;

        switch (model) {
            case -1:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 0:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 1:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 2:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 5:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 7:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 9:
                resid = R.drawable.bottom_capture_bg;
                fresid = R.drawable.bottom_capture_flash;
                break;
            case 10:
                resid = R.drawable.bottom_capture_video_bg;
                fresid = R.drawable.bottom_capture_video_flash;
                break;
        }

        mButtonCapture.setImageDrawable(context.getResources().getDrawable(resid));
        mButtonCaptureF.setImageDrawable(context.getResources().getDrawable(fresid));
    }

    /**
     * Returns true and records the current time only when more than setTime milliseconds have
     * passed since the last accepted call. For example, with 500, clicks at 1000 and 1300 ms let
     * only the first through, and a click at 1600 ms passes again.
     */
    private boolean deltaTime(long setTime) {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastSwitchTime > setTime) {
            result = true;
            lastSwitchTime = currentTime;
        }

        return result;
    }

    @Override
    public void onClick(View v) {

        // Taps within 500 ms of the last accepted one are ignored, across all buttons together.
        if (deltaTime(500)) {
            int click_id = KClickNone;
            int id = v.getId();

            switch (id) {
                case R.id.button_capture:
                    click_id = KClickCapture;
                    break;
                case  R.id.button_capture_screen:
                    click_id = KClickCaptureScreen;
                    break;
                case R.id.layout_button_module:
                case R.id.button_module:
                    click_id = KClickModel;
                    break;
                case R.id.ctl_layout_effect:
                case R.id.ctl_button_effect:
                    click_id = KClickEffect;
                    break;
                case R.id.layout_button_gallery:
                    click_id = KClickGallery;
                    break;
            }

            // Unmapped view ids are still forwarded with KClickNone.
            if (mClickListener != null) {
                mClickListener.onClick(click_id, v, this);
            }
        }

    }

    /**
     * Each angle is replaced by 360 minus itself before rotating, for example a device angle of 90
     * rotates the views to 270. The mode button, gallery and effect views are rotated together so
     * they stay aligned.
     */
    private void rotateAction(int src_angle, int dst_angle, int time) {
        src_angle = 360 - src_angle;
        dst_angle = 360 - dst_angle;

        ViewHelper.rotateView(this.mButtonModel, src_angle, dst_angle, time);
        ViewHelper.rotateView(this.galleryLayout, src_angle, dst_angle, time);
        ViewHelper.rotateView(this.layoutEffect, src_angle, dst_angle, time);
    }

    public LinearLayout getLayout() {
        return layoutControl;
    }

    @Override
    public void onOrientationChanged(int src_angle, int dst_angle) {
        // Orientation changes animate over 500 ms, unlike the instant rotation done in the
        // constructor.
        rotateAction(src_angle, dst_angle, 500);
    }

    /**
     * Unlike setVideoRecordView, showing the controls here makes the effect controls visible
     * whether or not video effects are supported.
     */
    public void hideAll(boolean hided) {
        if (hided) {
            layoutGallery.setVisibility(View.GONE);
            layoutEffect.setVisibility(View.GONE);
            mButtonEffect.setVisibility(View.GONE);
            layoutModel.setVisibility(View.GONE);
        } else {
            layoutGallery.setVisibility(View.VISIBLE);
            layoutEffect.setVisibility(View.VISIBLE);
            mButtonEffect.setVisibility(View.VISIBLE);
            layoutModel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the database entries during a check and sends the held message with the first entry
     * whose file exists. The message is nulled once it is used or a stop is seen, so it is sent at
     * most once.
     */
    private class MyCheckListener implements DataBaseManager.OnCheckListener {

        private Message message;

        protected MyCheckListener(Message message) {
            this.message = message;
        }

        @Override
        public boolean onChecking(DBContent content, boolean exist, boolean isEnd) {

            boolean forward_next = false;

            if (checkStop) {
                message = null;
            } else {
                if (exist) {
                    Message msg = message;
                    message = null;
                    if (msg != null) {
                        msg.obj = content.path;
                        msg.sendToTarget();
                    }
                } else {
                    forward_next = true;
                }
            }

            return forward_next;
        }
    }

    /**
     * Receives one of the KClick codes, the tapped view and this bar.
     */
    public interface OnClickListener {
        void onClick(int id, View v, CameraControlBar controlBar);
    }

}
