/*
 * Shows a non-focusable popup of capture settings rows, each a rotating icon inside a clickable
 * row container, and forwards every click on them to one ItemClickListener. Icon images and
 * enabled states come from PrefsUtil values and from the capture controller's type, read by the
 * refresh methods. showAnchoredTo records the anchor's screen bounds, and onTouch later tests
 * outside touches against them to tell the controller whether the popup counts as shown. dismiss
 * drops the listeners and view references; showAnchoredTo finds the views again in the retained
 * content view when levelContainer is null.
 */
package app.share.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.PrefsUtil;

import com.alletro.RotateImageView;
import com.ui.ViewUtils;

import milero.activity.capture.DisplayUtil;
import milero.activity.capture.EffectCaptureLayout;

public class CaptureSettingsPopup extends PopupWindow implements View.OnClickListener, View.OnTouchListener {

    /**
     * Last horizontal offset given to animateRows; showAnchoredTo replays it, and dismiss resets
     * it to 0.
     */
    private int offsetX;
    
    private EffectCaptureLayout captureController;
    private View contentView;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    private int offsetY = 0;
    // Screen bounds of the anchor view
    private Rect popupRect = new Rect();
    /**
     * Reused buffer for getLocationOnScreen, with x at index 0 and y at index 1.
     */
    private final int[] location = new int[2];
    private RotateImageView levelButton; // 时光静止、笑脸识别 button

    // Top level image buttons
    private RotateImageView soundButton; // 拍照声音 button
    private RotateImageView cameraLevelIcon; // 水平校正 button
    private RotateImageView hdrBtn;
    private RotateImageView gridButton;
    private RotateImageView ratioButton;

    // Rows of settings
    private LinearLayout levelContainer;
    private LinearLayout soundContainer;
    private LinearLayout hdrContainer;
    private LinearLayout gridContainer;
    private LinearLayout ratioContainer;

    private TextView smileLabel;
    private LinearLayout smileContainer;

    /**
     * Binds the content view at once, so the controller must be non-null: bindViews calls its
     * getType without a check. The popup is not focusable but is outside-touchable, so the window
     * underneath keeps focus while touches outside still reach onTouch as ACTION_OUTSIDE.
     */
    public CaptureSettingsPopup(Context context, int width, int height, EffectCaptureLayout controller) {
        super(context);
        this.context = context;
        captureController = controller;
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        setTouchInterceptor(this);
        DisplayUtil.init(this.context);
        DisplayUtil.initDensity(this.context);
        setWidth(width);
        setHeight(height);
        // Transparent background
        setBackgroundDrawable(new BitmapDrawable());
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(2131427490, null);
        setContentView(contentView);
        bindViews();
        refreshAll();
    }

    public CaptureSettingsPopup(Context context, EffectCaptureLayout controller) {
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup sizes itself to the inflated
        // layout.
        this(context, -2, -2, controller);
        this.context = context;
    }

    /**
     * Can run again on the same contentView, which is how showAnchoredTo restores the views after
     * dismiss.
     */
    private void bindViews() {
        levelButton = (RotateImageView) contentView.findViewById(2131231603);
        soundButton = (RotateImageView) contentView.findViewById(2131231645);
        cameraLevelIcon = (RotateImageView) contentView.findViewById(2131231329);
        hdrBtn = (RotateImageView) contentView.findViewById(2131231521);
        gridButton = (RotateImageView) contentView.findViewById(2131231199);
        ratioButton = (RotateImageView) contentView.findViewById(2131231106);
        smileLabel = (TextView) contentView.findViewById(2131231605);
        TextView expert_camera_sound_textview = (TextView) contentView.findViewById(2131231648);
        TextView expert_camera_level_textview = (TextView) contentView.findViewById(2131231331);
        TextView expert_capture_hdr_textview = (TextView) contentView.findViewById(2131231523);
        // For controller type 10 two views become GONE, so they take no space in the layout.
        if (captureController.getType() == 10) {
            contentView.findViewById(2131231728).setVisibility(View.GONE);
            contentView.findViewById(2131231726).setVisibility(View.GONE);
        }

        levelContainer = (LinearLayout) contentView.findViewById(2131231604);
        soundContainer = (LinearLayout) contentView.findViewById(2131231646);
        hdrContainer = (LinearLayout) contentView.findViewById(2131231330);
        gridContainer = (LinearLayout) contentView.findViewById(2131231522);
        ratioContainer = (LinearLayout) contentView.findViewById(2131231200);
        smileContainer = (LinearLayout) contentView.findViewById(2131231107);
        // Set up click listeners
        levelButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        cameraLevelIcon.setOnClickListener(this);
        hdrBtn.setOnClickListener(this);
        gridButton.setOnClickListener(this);
        ratioButton.setOnClickListener(this);
        levelContainer.setOnClickListener(this);
        soundContainer.setOnClickListener(this);
        hdrContainer.setOnClickListener(this);
        gridContainer.setOnClickListener(this);
        ratioContainer.setOnClickListener(this);
        smileContainer.setOnClickListener(this);
    }

    /**
     * Sets up水平校正 icon.
     */
    public void refreshLevelIcon() {
        // Any non-zero stored value selects the first image; 0, or a missing key through the
        // default, selects the second.
        int level = PrefsUtil.getInt("camera_level_switch", 0);
        if (level != 0) {
            cameraLevelIcon.setImageResource(2131166207);
        } else {
            cameraLevelIcon.setImageResource(2131166206);
        }
    }

    /**
     * Sets up 时光静止、笑脸识别 icon.
     */
    public void refreshSmileIcon() {
        // A missing key yields -1 and, like any value other than 2 or 3, takes the last branch.
        int index = PrefsUtil.getInt("time_smile_steady", -1);
        if (index == 3) {
            levelButton.setImageResource(2131166237);
            updateSmileEnabled();
        } else if (index == 2) {
            // Value 2 disables the row whatever the controller type is, and leaves the button's
            // current image as it was.
            levelButton.setEnabled(false);
            levelContainer.setEnabled(false);
            smileLabel.setTextColor(context.getResources().getColor(2131034255));
        } else {
            updateSmileEnabled();
            levelButton.setImageResource(2131166234);
        }
    }

    /**
     * Sets up声音图标icon.
     */
    public void refreshSoundIcon() {
        boolean s = PrefsUtil.getBoolean("sound", false);
        if (s) {
            soundButton.setImageResource(2131166242);
        } else {
            soundButton.setImageResource(2131166246);
        }
    }

    /**
     * Sets up all top-level image buttons.
     */
    public void refreshAll() {
        refreshLevelIcon();
        refreshSmileIcon();
        refreshSoundIcon();
    }

    @Override
    public void dismiss() {
        // Afterwards the view fields are null, so the refresh methods and updateSmileEnabled must
        // not run until showAnchoredTo has rebound the views.
        super.dismiss();
        offsetX = 0;
        // The check makes a second dismiss skip listener removal, because the fields were already
        // cleared.
        if (levelButton != null) {
            levelButton.setOnClickListener(null);
            soundButton.setOnClickListener(null);
            cameraLevelIcon.setOnClickListener(null);
            hdrBtn.setOnClickListener(null);
            gridButton.setOnClickListener(null);
            ratioButton.setOnClickListener(null);
            levelContainer.setOnClickListener(null);
            soundContainer.setOnClickListener(null);
            hdrContainer.setOnClickListener(null);
            gridContainer.setOnClickListener(null);
            ratioContainer.setOnClickListener(null);
            smileContainer.setOnClickListener(null);
        }
        levelContainer = null;
        soundContainer = null;
        hdrContainer = null;
        gridContainer = null;
        ratioContainer = null;
        smileContainer = null;

        levelButton = null;
        soundButton = null;
        cameraLevelIcon = null;
        hdrBtn = null;
        gridButton = null;
        ratioButton = null;
        smileLabel = null;
    }

    /**
     * Controller types 7 and 1 disable the row and set the first label color; any other type, or a
     * null controller, enables it with the second color.
     */
    public void updateSmileEnabled() {
        if (captureController != null
                && (captureController.getType() == 7 || 
                captureController.getType() == 1)) {
            levelButton.setEnabled(false);
            smileLabel.setTextColor(context.getResources().getColor(2131034255));
            levelContainer.setEnabled(false);
        } else {
            levelButton.setEnabled(true);
            levelContainer.setEnabled(true);
            smileLabel.setTextColor(context.getResources().getColor(2131034254));
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Example: an anchor at screen (100, 200) sized 50×40 gives popupRect (100, 200, 150,
        // 240). An outside touch at raw (120, 220) falls inside it and marks the popup shown. One
        // at (300, 220) falls through and marks it not shown. Before the first showAnchoredTo the
        // rect is empty at the origin, so only a touch at exactly (0, 0) matches.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (event.getRawX() <= popupRect.right && popupRect.left <= event.getRawX() && event.getRawY() >= popupRect.top && event.getRawY() <= popupRect.bottom) {
                captureController.setPopupShown(true);
                onVisibilityChanged(false);
                return false;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            captureController.setPopupShown(false);
        }
        onVisibilityChanged(false);
        // Returning false never consumes the touch, so the PopupWindow's own handling, including
        // dismissal on an outside touch, still runs.
        return false;
    }

    /**
     * Saves the offsets for later replays and applies them to all six row containers over the
     * given duration.
     */
    public void animateRows(int offsetX, int offsetY, int degree, long duration) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        ViewUtils.rotateView(levelContainer, offsetX, offsetY, duration);
        ViewUtils.rotateView(soundContainer, offsetX, offsetY, duration);
        ViewUtils.rotateView(hdrContainer, offsetX, offsetY, duration);
        ViewUtils.rotateView(gridContainer, offsetX, offsetY, duration);
        ViewUtils.rotateView(ratioContainer, offsetX, offsetY, duration);
        ViewUtils.rotateView(smileContainer, offsetX, offsetY, duration);
    }

    public void showAnchoredTo(View v) {
        // A null levelContainer means dismiss cleared the views, so they are looked up again in
        // the retained contentView before use.
        if (levelContainer == null) {
            this.bindViews();
        }
        v.getLocationOnScreen(location);

        // onTouch compares outside touches against the anchor's screen bounds, not the popup's.
        popupRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
        showAsDropDown(v);
        // Replays the stored offsets with a duration of 100; after a dismiss offsetX is 0 while
        // offsetY keeps its last value.
        animateRows(offsetX, offsetY, 0, 100);
    }

    public void setItemClickListener(ItemClickListener ItemClickListener) {
        this.itemClickListener = ItemClickListener;
    }

    /**
     * Empty hook that onTouch calls with false on every touch.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    public interface ItemClickListener {
        /**
         * Receives the clicked icon or row view itself.
         */
        void onItemClick(View v);
    }

}
