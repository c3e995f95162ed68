/*
 * Runs the bottom capture toolbar. It finds its views in the given container, debounces clicks by
 * 500 ms, maps each click to a numeric action for the PanelListener, and rotates the shutter and
 * preview views when the OrientationListener reports a rotation. Setters switch the views between
 * idle, recording and hidden states and change icons by mode. The preview thumbnail loads at once
 * from a path or from the first database item. When that item's file is missing, a validation
 * callback posts a found path back through the handler, and loadSuppressed drops that result if a
 * load, reset or release happened first.
 */
package milero.activity.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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

import app.handler.ActivityHandler;
import app.os.OrientationListener;
import com.ui.ViewUtils;
import milero.R;

/**
 * Bottom capture toolbar (shutter / mode / preview / effect).
 */
public class CapturePanel implements View.OnClickListener, OrientationListener.Listener, Handler.Callback {

    /**
     * Receives every click that passes the debounce. buttonId is the action code from onClick (1,
     * 2, 3, 5 or 6, or 0 for an unmatched id), not the view's resource id.
     */
    public interface PanelListener {
        void onPanelAction(int buttonId, View view, CapturePanel panel);
    }

    /**
     * These views come from findViewById on the container in the constructor and are used without
     * null checks, so the container's layout must contain each of these ids.
     */
    private ImageView shootButton;
    public RelativeLayout shutterLayout;
    private ImageButton shutterButton;
    private ImageView modeButton;
    private ImageView recordingIndicator;
    private ImageView previewImage;
    private ImageView advancedButton;

    private RelativeLayout bottomBar;
    private RelativeLayout effectLayout;
    private RelativeLayout sideLayout;
    private RelativeLayout previewLayout;
    private View overlayView;

    /**
     * The container and host are set to null by release, so methods that read them cannot run
     * after release.
     */
    private Context context;
    private ViewGroup container;
    private OrientationListener host;
    /**
     * Handler bound to this panel through handleMessage; LoadCallback sends its what=2 message
     * here with the found path.
     */
    private Handler handler;
    /**
     * Created on the first showRecording and reused after that, so every recording uses the same
     * infinite fade.
     */
    private Animation fadeAnimation;
    private PanelListener listener;

    /**
     * Placeholder size only; the constructor replaces both with 40dp converted to pixels before
     * any thumbnail is made.
     */
    private int thumbWidth = 64;
    private int thumbHeight = 64;
    /**
     * When true, a successful thumbnail load also slides the preview layout up from one full
     * height below its place over 500 ms.
     */
    private boolean animateLoad = false;
    /**
     * True after a thumbnail is shown, on reset and on release; false only while a database
     * validation is pending. Async results are used only while it is false.
     */
    private boolean loadSuppressed;
    /**
     * Time of the last accepted click. Starting at 0 lets the first click through, and reset sets
     * it back to 0.
     */
    private long lastClickTime = 0;

    /**
     * Wires the panel in this order: views, click listeners, orientation listener and initial
     * rotation. Controls start disabled until a caller enables them.
     */
    public CapturePanel(Context context, ViewGroup container, OrientationListener host) {
        this.context = context;
        this.container = container;
        this.host = host;
        container.findViewById(R.id.left_layout);
        this.shutterButton = (ImageButton) container.findViewById(R.id.bottombar_shutter_button);
        this.modeButton = (ImageView) container.findViewById(R.id.bottombar_mode_button);
        LinearLayout bottomBarLayout = (LinearLayout) container.findViewById(R.id.bottom_bar_layout);
        this.recordingIndicator = ((ImageView) container.findViewById(R.id.recording_indicator));
        this.previewImage = ((ImageView) container.findViewById(R.id.preview_image));
        this.shootButton = ((ImageView) container.findViewById(R.id.bottombar_shoot_button));
        this.shutterLayout = ((RelativeLayout) container.findViewById(R.id.bottombar_shutter_layout));
        this.bottomBar = ((RelativeLayout) container.findViewById(R.id.bottom_bar));
        this.effectLayout = ((RelativeLayout) container.findViewById(R.id.bottombar_effect_layout));
        this.sideLayout = ((RelativeLayout) container.findViewById(R.id.bottombar_switch_layout));
        this.previewLayout = ((RelativeLayout) container.findViewById(R.id.frame_layout));
        this.overlayView = container.findViewById(R.id.vg_right_layout);
        this.advancedButton = ((ImageView) container.findViewById(R.id.bottombar_pro_button));
        this.advancedButton.setOnClickListener(this);
        // On old Android the advanced button is removed at once, and setRecordingLayout keeps it
        // hidden there as well.
        if (app.util.ApplicationUtils.isOldAndroid()) {
            this.advancedButton.setVisibility(View.GONE);
        }
        this.handler = new ActivityHandler(this);
        this.recordingIndicator.setVisibility(View.INVISIBLE);
        // Controls start disabled, so shutter, shoot, mode and preview ignore taps until
        // setControlsEnabled(true) is called.
        setControlsEnabled(false);
        this.shutterButton.setOnClickListener(this);
        this.shootButton.setOnClickListener(this);
        this.modeButton.setOnClickListener(this);
        this.shutterLayout.setOnClickListener(this);
        this.effectLayout.setOnClickListener(this);
        this.sideLayout.setOnClickListener(this);
        this.host.addListener(this);
        // A duration of 0 snaps the views straight to the current orientation; later changes
        // animate over 500 ms in onOrientationChanged.
        animateLayouts(0, this.host.getOrientation(), 0);
        // With no stored capture_mode, -1 is passed, which keeps the default mode and indicator
        // icons.
        int mode = app.util.PrefsUtil.getInt("capture_mode", -1);
        setModeIcons(mode);
        this.thumbWidth = app.util.ApplicationUtils.dpToPx(40);
        this.thumbHeight = app.util.ApplicationUtils.dpToPx(40);
    }

    /**
     * Before the first layout pass getHeight() is 0, so the background drawable's intrinsic height
     * stands in for it.
     */
    public int getBottomBarHeight() {
        int i = this.bottomBar.getHeight();
        if (i < 1) {
            i = this.bottomBar.getBackground().getIntrinsicHeight();
        }
        return i;
    }

    public void layoutBottomBar() {
        this.bottomBar.requestLayout();
    }

    /**
     * Same fallback as getBottomBarHeight, applied to the container. It reads the container, so it
     * needs a panel that has not been released.
     */
    public int getContainerHeight() {
        int i = this.container.getHeight();
        if (i < 1) {
            i = this.container.getBackground().getIntrinsicHeight();
        }
        return i;
    }

    /**
     * Only accepted clicks move lastClickTime. With a 500 ms cooldown, clicks at 1000 and 1400
     * give accept and reject, and a click at 1501 is accepted because 1501 - 1000 = 501 > 500.
     */
    private boolean isClickAllowed(long cooldownMs) {
        long now = System.currentTimeMillis();
        if (now - this.lastClickTime > cooldownMs) {
            this.lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * Rotates against the device rotation: angles are 360 minus each rotation, so going from 0 to
     * 90 animates from 360 to 270.
     */
    private void animateLayouts(int lastRotation, int rotation, int duration) {
        int angleA = 360 - lastRotation;
        int angleB = 360 - rotation;
        ViewUtils.rotateView(this.shutterButton, angleA, angleB, duration);
        ViewUtils.rotateView(this.previewLayout, angleA, angleB, duration);
        ViewUtils.rotateView(this.shutterLayout, angleA, angleB, duration);
    }

    @Override
    public void onClick(View view) {
        // A rejected click is dropped before the id is read, so the listener never sees it.
        if (!isClickAllowed(500)) {
            return;
        }
        int id = view.getId();
        int action = 0;
        // Shoot button and shutter layout share action 2, and shutter button and switch layout
        // share action 1. The listener can tell them apart only by the view it receives.
        switch (id) {
            case R.id.bottombar_effect_layout:
                action = 5;
                break;
            case R.id.bottombar_mode_button:
                action = 3;
                break;
            case R.id.bottombar_shoot_button:
            case R.id.bottombar_shutter_layout:
                action = 2;
                break;
            case R.id.bottombar_pro_button:
                action = 6;
                break;
            case R.id.bottombar_shutter_button:
            case R.id.bottombar_switch_layout:
                action = 1;
                break;
            default:
                break;
        }

        // With no listener set the click is swallowed, and it still counts toward the cooldown.
        if (this.listener != null) {
            this.listener.onPanelAction(action, view, this);
        }
    }

    @Override
    public void onOrientationChanged(int oldRotation, int newRotation) {
        animateLayouts(oldRotation, newRotation, 500);
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the requested state as the shutter layout's tag, then clicks it. The click goes
     * through onClick as action 2, passes that view with its tag to the listener, and is subject
     * to the same 500 ms cooldown.
     */
    public void triggerShutter(boolean startRecording) {
        if (this.shutterLayout != null) {
            this.shutterLayout.setTag(Boolean.valueOf(startRecording));
            this.shutterLayout.performClick();
        }
    }

    /**
     * Height left above the bar, for example 1920 - 200 = 1720 px.
     */
    public int getPreviewOffset() {
        return getContainerHeight() - getBottomBarHeight();
    }

    /**
     * Affects enabled state only; clickability and visibility are handled by the recording and
     * layout methods.
     */
    public void setControlsEnabled(boolean enabled) {
        this.shutterButton.setEnabled(enabled);
        this.shootButton.setEnabled(enabled);
        this.shutterLayout.setEnabled(enabled);
        this.modeButton.setEnabled(enabled);
        this.previewImage.setEnabled(enabled);
    }

    /** The effect button: off until a collage has all its shots. */
    public void setEffectsEnabled(boolean enabled) {
        this.effectLayout.setEnabled(enabled);
    }

    public void setSwitchEnabled(boolean enabled) {
        this.modeButton.setEnabled(enabled);
    }

    /**
     * Covers both shutter targets that map to action 2 in onClick.
     */
    public void setShutterEnabled(boolean enabled) {
        this.shootButton.setEnabled(enabled);
        this.shutterLayout.setEnabled(enabled);
    }

    public void setRecordIndicator(boolean on) {
        if (on) {
            this.recordingIndicator.setVisibility(android.view.View.VISIBLE);
        } else {
            this.recordingIndicator.setVisibility(android.view.View.INVISIBLE);
        }
    }

    /**
     * Makes a micro video thumbnail for the path. On success it always slides the preview in,
     * because animateLoad is set true on entry. On a null or recycled bitmap it shows the grey
     * placeholder and returns false, which VideoCaptureMode treats as a failed recording.
     */
    public boolean loadBitmap(String videoPath) {
        this.animateLoad = true;
        Bitmap bitmap = app.util.MediaStorage.createVideoThumbnail(videoPath, thumbWidth, thumbHeight, android.provider.MediaStore.Video.Thumbnails.MICRO_KIND, false);
        if ((bitmap == null) || (bitmap.isRecycled())) {
            this.previewImage.setImageBitmap(null);
            this.previewImage.setBackgroundResource(R.drawable.base_shot_gray);
            this.animateLoad = false;
            return false;
        }
        // A shown thumbnail marks loading as settled, so a pending validation result will not
        // replace it.
        this.loadSuppressed = true;
        this.previewImage.setImageBitmap(bitmap);
        if (this.animateLoad) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            animation.setDuration(500L);
            this.previewLayout.startAnimation(animation);
        }
        this.animateLoad = false;
        return true;
    }

    /**
     * Uses the given path if the file exists. Otherwise, unless the database is copying, it falls
     * back to the first stored item. The extension after the last dot decides between a video
     * thumbnail and a centre-cropped decode, so "clip.mp4" is a video and "photo.jpg" is decoded.
     * The comparison is case-sensitive.
     */
    public void loadImage(String imagePath) {
        if (this.previewImage == null) {
            return;
        }
        Bitmap bitmap = null;
        if (app.util.FileUtils.exists2(imagePath)) {
            String suffix = imagePath.substring(imagePath.lastIndexOf(".") + 1);
            if ((suffix.equals("mp4")) || (suffix.equals("3gp"))) {
                bitmap = app.util.MediaStorage.createVideoThumbnail(imagePath, this.thumbWidth, this.thumbHeight, android.provider.MediaStore.Video.Thumbnails.MICRO_KIND, false);
            } else {
                bitmap = app.util.BitmapHelper.decodeCenterCrop(imagePath, this.thumbWidth, this.thumbHeight, Bitmap.Config.ARGB_8888);
            }
        } else if (!com.database.FilterDbManager.getInstance().isCopying()) {
            com.database.GifContent firstItem = com.database.FilterDbManager.getInstance().getFirstItem();
            if (firstItem != null) {
                if (app.util.FileUtils.exists2(firstItem.path)) {
                    String suffix = firstItem.path.substring(firstItem.path.lastIndexOf(".") + 1);
                    if ((suffix.equals("mp4")) || (suffix.equals("3gp"))) {
                        app.util.MediaStorage.prepareThumbnails();
                        bitmap = app.util.MediaStorage.createVideoThumbnail(firstItem.path, this.thumbWidth, this.thumbHeight, android.provider.MediaStore.Video.Thumbnails.MICRO_KIND, false);
                    } else {
                        // The database item is decoded as RGB_565, while a direct path uses
                        // ARGB_8888. The item's own thumbnail is recycled after the decode.
                        bitmap = app.util.BitmapHelper.decodeCenterCrop(firstItem.path, this.thumbWidth, this.thumbHeight, Bitmap.Config.RGB_565);
                        firstItem.recycleThumb();
                    }
                } else {
                    // The first item's file is gone, so loading is reopened and a validation pass
                    // is started. Its callback sends the first existing path as message 2, which
                    // calls loadImage again. Meanwhile bitmap is still null and the placeholder is
                    // shown below.
                    this.loadSuppressed = false;
                    Message message = this.handler.obtainMessage(2);
                    LoadCallback callback = new LoadCallback(message);
                    com.database.FilterDbManager.getInstance().validateItems(callback);
                }
            }
        }
        // Any path that produced no usable bitmap ends here with the grey placeholder.
        if ((bitmap == null) || (bitmap.isRecycled())) {
            this.previewImage.setImageBitmap(null);
            this.previewImage.setBackgroundResource(R.drawable.base_shot_gray);
            return;
        }
        this.loadSuppressed = true;
        this.previewImage.setImageBitmap(bitmap);
        if (this.animateLoad) {
            TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            animation.setDuration(500L);
            this.previewLayout.startAnimation(animation);
        }
    }

    /**
     * Turns the slide-in on for this one call only and turns it off afterwards.
     */
    public void loadImageAnimated(String imagePath) {
        this.animateLoad = true;
        loadImage(imagePath);
        this.animateLoad = false;
    }

    /**
     * Suppressing loads first means a validation result that arrives after release is ignored. The
     * references are cleared last, after the orientation listener has been removed.
     */
    public void release() {
        this.loadSuppressed = true;
        hideRecording();
        this.previewImage.setImageDrawable(null);
        this.host.removeListener(this);
        this.container = null;
        this.host = null;
        this.listener = null;
    }

    /**
     * Drops any pending async thumbnail and lets the next click through with no cooldown.
     */
    public void reset() {
        this.loadSuppressed = true;
        this.lastClickTime = 0;
    }

    public void setPanelHidden(boolean hidden) {
        if (hidden) {
            this.effectLayout.setVisibility(android.view.View.GONE);
            this.shutterLayout.setVisibility(android.view.View.GONE);
            this.shootButton.setVisibility(android.view.View.GONE);
            this.sideLayout.setVisibility(android.view.View.GONE);
        } else {
            this.effectLayout.setVisibility(android.view.View.VISIBLE);
            this.shutterLayout.setVisibility(android.view.View.VISIBLE);
            this.shootButton.setVisibility(android.view.View.VISIBLE);
            this.sideLayout.setVisibility(android.view.View.VISIBLE);
        }
    }

    public void setSwitchIcon(boolean useCamera) {
        if (useCamera) {
            this.modeButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.base_action_selected));
        } else {
            this.modeButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.base_add_to_more));
        }
    }

    public void setOverlayVisible(boolean visible) {
        if (visible) {
            this.overlayView.setVisibility(android.view.View.VISIBLE);
        } else {
            this.overlayView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Recording hides all four main controls and blocks shutter clicks, and shows the advanced
     * button except on old Android. Idle shows them again, but on old Android the shutter and
     * shoot button stay hidden and unclickable.
     */
    public void setRecordingLayout(boolean recording) {
        if (recording) {
            this.effectLayout.setVisibility(android.view.View.GONE);
            this.shootButton.setVisibility(android.view.View.GONE);
            this.sideLayout.setVisibility(android.view.View.GONE);
            this.shutterLayout.setVisibility(android.view.View.GONE);
            this.shutterLayout.setClickable(false);
            this.shootButton.setClickable(false);
            if (app.util.ApplicationUtils.isOldAndroid()) {
                this.advancedButton.setVisibility(android.view.View.GONE);
            } else {
                this.advancedButton.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            this.effectLayout.setVisibility(android.view.View.VISIBLE);
            if (app.util.ApplicationUtils.isOldAndroid()) {
                this.shutterLayout.setVisibility(android.view.View.GONE);
                this.shootButton.setVisibility(android.view.View.GONE);
                this.shutterLayout.setClickable(false);
                this.shootButton.setClickable(false);
            } else {
                this.shootButton.setVisibility(android.view.View.VISIBLE);
                this.shutterLayout.setVisibility(android.view.View.VISIBLE);
                this.shutterLayout.setClickable(true);
                this.shootButton.setClickable(true);
            }
            this.sideLayout.setVisibility(android.view.View.VISIBLE);
            this.advancedButton.setVisibility(android.view.View.GONE);
        }
    }

    public void setRecordIcons(boolean active) {
        if (active) {
            this.modeButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.base_add_to_favorite));
            this.recordingIndicator.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_video_active));
        } else {
            this.modeButton.setImageDrawable(this.context.getResources().getDrawable(R.drawable.base_dialog_separator));
            this.recordingIndicator.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_video_idle));
        }
    }

    /**
     * Of the checked values only 10 passes the whole condition. Mode 10 gets the video icons, and
     * any other mode, including -1 for unset, gets the defaults.
     */
    public void setModeIcons(int mode) {
        int indicatorResource = R.drawable.capture_mode_indicator;
        int resource = R.drawable.base_add_to_more;
        if ((mode != -1) && (mode != 0) && (mode != 1) && (mode != 2) && (mode != 5) && (mode != 7) && (mode != 9) && (mode == 10)) {
            resource = R.drawable.base_dialog_separator;
            indicatorResource = R.drawable.icon_video_idle;
        }
        this.modeButton.setImageDrawable(this.context.getResources().getDrawable(resource));
        this.recordingIndicator.setImageDrawable(this.context.getResources().getDrawable(indicatorResource));
    }

    public void animateShutter() {
        this.shutterButton.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.textview_scale_anim));
    }

    /**
     * Blinks the indicator from full to 10% alpha every second without end. It blocks clicks on
     * five controls, and in capture modes 0, 7, 9 and 10 it also disables the shoot targets. Here
     * an unset capture_mode counts as 0.
     */
    public void showRecording() {
        if (this.fadeAnimation == null) {
            this.fadeAnimation = new AlphaAnimation(1.0F, 0.1F);
            this.fadeAnimation.setDuration(1000L);
            this.fadeAnimation.setRepeatCount(Animation.INFINITE);
        }
        this.recordingIndicator.setVisibility(android.view.View.VISIBLE);
        this.recordingIndicator.clearAnimation();
        this.recordingIndicator.startAnimation(this.fadeAnimation);
        this.effectLayout.setClickable(false);
        this.shutterButton.setClickable(false);
        this.sideLayout.setClickable(false);
        this.shootButton.setClickable(false);
        this.shutterLayout.setClickable(false);
        int mode = app.util.PrefsUtil.getInt("capture_mode", 0);
        if ((mode == 0) || (mode == 9) || (mode == 7) || (mode == 10)) {
            this.shootButton.setEnabled(false);
            this.shutterLayout.setEnabled(false);
        }
    }

    /**
     * Undoes showRecording for the same mode set, so the two calls must be made in pairs.
     */
    public void hideRecording() {
        this.recordingIndicator.clearAnimation();
        this.recordingIndicator.setVisibility(android.view.View.INVISIBLE);
        this.effectLayout.setClickable(true);
        this.shutterButton.setClickable(true);
        this.sideLayout.setClickable(true);
        this.shootButton.setClickable(true);
        this.shutterLayout.setClickable(true);
        int mode = app.util.PrefsUtil.getInt("capture_mode", 0);
        if ((mode == 0) || (mode == 9) || (mode == 7) || (mode == 10)) {
            this.shootButton.setEnabled(true);
            this.shutterLayout.setEnabled(true);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 2) {
            Object tag = message.obj;
            message.obj = null;
            if ((!this.loadSuppressed) && ((tag instanceof String))) {
                loadImage((String) tag);
            }
        }
        return true;
    }

    /**
     * Sends the path of the first existing item back to the panel's handler.
     */
    private class LoadCallback implements com.database.FilterDbManager.FileCheckCallback {
        /**
         * Holds the message until the first existing item is found. Clearing it on use means at
         * most one path is sent.
         */
        private android.os.Message message;

        protected LoadCallback(android.os.Message message) {
            this.message = message;
        }

        @Override
        public boolean onCheckResult(com.database.GifContent gif, boolean exists, boolean normal) {
            if (CapturePanel.this.loadSuppressed) {
                message = null;
                return false;
            }
            if (exists) {
                android.os.Message pending = this.message;
                this.message = null;
                if (pending != null) {
                    pending.obj = gif.path;
                    pending.sendToTarget();
                }
                return false;
            }
            return true;
        }
    }
}
