/*
 * Runs a settings panel over the camera capture screen, with three pages: a scrolling list of
 * toggle rows, a resolution picker and a grid-style picker. inflateView builds the views, sizes
 * them from the attach view's width, wires every click and checked-change listener and hides rows
 * that do not apply to the capture mode stored in preferences. Toggle changes and list picks are
 * written straight to SharedPrefsUtil, and a picked resolution is also applied to the camera.
 * pageNumber records the visible page: showPage slides a picker in, and backToSetting slides it
 * back out, whether reached from a back button, a list title, the back key or a handler message
 * sent after a pick. restoreState and the adapters read fields that inflateView sets, so
 * inflateView has to run first.
 */
package milero.activity.capture;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.camera.Size;
import com.alletro.CameraCapture;
import com.melrolin.ViewReflect;
import com.utils.Log;
import com.utils.SharedPrefsUtil;

import milero.activity.CaptureActivity;
import milero.activity.R;

/**
 * Acts as the checked-change listener for all six checkboxes itself, while ClickListener handles
 * row taps, back buttons and page switches.
 */
public class CameraSettingLayout extends AbstractScreenLayout implements
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "CameraSettingLayout";

    /**
     * Page ids stored in pageNumber; showPage and backToSetting branch on them to choose which
     * views to animate.
     */
    private static final int KPageSetting = 0;

    private static final int KPageGrid = 1;

    private static final int KPageResolution = 2;

    /**
     * Message code sent through handler after a resolution or grid row is picked; handleMessage
     * answers it by calling backToSetting.
     */
    private static final int KMessageBackToSetting = 1;

    /**
     * Indexed by the grid position saved under "grid", in parallel with Grid_drawable; GridAdapter
     * reports exactly three rows, so both arrays must keep three entries in the same order.
     */
    private static final int[] Grid_Style = {R.string.capture_setting_gridstyle_cancel,
            R.string.capture_setting_gridstyle_golden,
            R.string.capture_setting_gridstyle_normal};

    private static final int[] Grid_drawable = {R.drawable.grid_cancel,
            R.drawable.grid_golden, R.drawable.grid_normal};

    private CaptureActivity mActivity;

    private LayoutInflater mInflater;

    private CameraControlBar mCameraControlBar;

    private CameraCapture camera;

    private ClickListener listener;

    private LinearLayout settingRoot;

    private ScrollView scrollView;

    private LinearLayout resolutionListRoot, gridListRoot;

    private ListView mResolutionList, mGridList;

    private ResolutionAdapter mResolutionAdapter;

    private GridAdapter mGridAdapter;

    /**
     * Starts as camera.getPictureSize() and is changed in place with setSize; the resolution
     * label, the list preselection and the row check marks all compare against it.
     */
    private Size currentPicSize;

    /**
     * May be null, in which case initResolutionList builds no resolution list, though the grid
     * list is still set up.
     */
    private Size[] resolutions;

    private CheckBox previewCheckBox, saveOriCheckBox, soundCheckBox,
            touchCheckBox, liveCheckBox, timeStampBox;

    private ImageView resolutionImageView, gridImageView;

    private TextView resolutionTextView;

    private Button backButtonR, backButtonG;

    /**
     * Holds one of the KPage values; onBackKeyPressed uses it to decide whether the back key
     * closes a picker page or reaches the base class.
     */
    private int pageNumber;

    private LinearLayout rootView;

    public CameraSettingLayout(CaptureActivity activity,
            ViewGroup attachView, View switcher, int layoutId) {
        super(activity, attachView, switcher, layoutId);
        Log.v(TAG, "create CameraSettingLayout");

    }

    @Override
    public ViewGroup inflateView(CaptureActivity activity, int layoutId) {
        listener = new ClickListener();
        mActivity = activity;
        camera = mActivity.getCameraCapture();
        mCameraControlBar = mActivity.getCameraControlBar();

        // These values come from attachView's current size, so they are 0 if it has not been laid
        // out yet, and every width derived below is 0 as well.
        width = attachView.getWidth();
        height = attachView.getHeight();

        resolutions = camera.getPictureSizes();
        currentPicSize = camera.getPictureSize();

        mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (LinearLayout) mInflater.inflate(layoutId, null, false);
        // The panel takes a smaller share of wider screens: width 1080 gives 810, width 720 gives
        // 576 (4/5, since only widths above 720 get 3/4), 480 gives 400 and 320 gives 288;
        // multiplying before dividing keeps integer rounding to one step.
        int totalWidth;
        if (width > 720) {
            totalWidth = width * 3 / 4;
        } else if (width > 640) {
            totalWidth = width * 4 / 5;
        } else if (width >= 480) {
            totalWidth = width * 5 / 6;
        } else {
            totalWidth = width * 9 / 10;
        }

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_root);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        if (params != null) {
            params.width = totalWidth;
            scrollView.setLayoutParams(params);
        }

        resolutionListRoot = (LinearLayout) rootView
                .findViewById(R.id.resolution_list_root);
        params = resolutionListRoot.getLayoutParams();
        if (params != null) {
            params.width = totalWidth;
            // The resolution page's height is set to the attach view's full width, not totalWidth,
            // so the page is taller than it is wide.
            params.height = width;
            resolutionListRoot.setLayoutParams(params);
        }
        gridListRoot = (LinearLayout) rootView
                .findViewById(R.id.grid_list_root);
        params = gridListRoot.getLayoutParams();
        if (params != null) {
            params.width = totalWidth;
            gridListRoot.setLayoutParams(params);
        }

        previewCheckBox = (CheckBox) rootView.findViewById(R.id.preview_checkbox);
        saveOriCheckBox = (CheckBox) rootView.findViewById(R.id.ori_checkbox);
        soundCheckBox = (CheckBox) rootView.findViewById(R.id.sound_checkbox);
        touchCheckBox = (CheckBox) rootView.findViewById(R.id.touch_checkbox);
        liveCheckBox = (CheckBox) rootView.findViewById(R.id.effect_checkbox);
        timeStampBox = (CheckBox) rootView.findViewById(R.id.timestamp_checkbox);

        resolutionImageView = (ImageView) rootView.findViewById(R.id.resolution_imageview);
        gridImageView = (ImageView) rootView.findViewById(R.id.grid_imageview);
        resolutionTextView = (TextView) rootView.findViewById(R.id.resolution_text);
        backButtonR = (Button) rootView.findViewById(R.id.setting_back_butn);
        backButtonG = (Button) rootView.findViewById(R.id.setting_back_butn_grid);

        // A tap on the scroll root goes to ClickListener, which hands the screen to layoutControl.
        scrollView.setOnClickListener(listener);
        previewCheckBox.setOnCheckedChangeListener(this);
        saveOriCheckBox.setOnCheckedChangeListener(this);
        soundCheckBox.setOnCheckedChangeListener(this);
        touchCheckBox.setOnCheckedChangeListener(this);
        liveCheckBox.setOnCheckedChangeListener(this);
        timeStampBox.setOnCheckedChangeListener(this);
        resolutionImageView.setOnClickListener(listener);
        gridImageView.setOnClickListener(listener);
        backButtonG.setOnClickListener(listener);
        backButtonR.setOnClickListener(listener);

        View resolution_list_title = resolutionListRoot.findViewById(R.id.resolution_list_title);
        View grid_list_title = gridListRoot.findViewById(R.id.grid_list_title);
        View view_preview = scrollView.findViewById(R.id.view_preview);
        View view_grid = scrollView.findViewById(R.id.view_grid);
        View view_resolution = scrollView.findViewById(R.id.view_resolution);
        View view_touch = scrollView.findViewById(R.id.view_touch);
        View view_sound = scrollView.findViewById(R.id.view_sound);
        View view_ori = scrollView.findViewById(R.id.view_ori);
        View view_effect = scrollView.findViewById(R.id.view_effect);
        View view_timestamp = scrollView.findViewById(R.id.view_timestamp);
        View diver_sound = scrollView.findViewById(R.id.diver_sound);
        View diver_resolution = scrollView.findViewById(R.id.diver_resolution);
        View diver_grid = scrollView.findViewById(R.id.diver_grid);
        View diver_effect = scrollView.findViewById(R.id.diver_effect);
        resolution_list_title.setOnClickListener(listener);
        grid_list_title.setOnClickListener(listener);
        view_preview.setOnClickListener(listener);
        view_grid.setOnClickListener(listener);
        view_resolution.setOnClickListener(listener);
        view_touch.setOnClickListener(listener);
        view_ori.setOnClickListener(listener);
        view_sound.setOnClickListener(listener);
        view_effect.setOnClickListener(listener);
        view_timestamp.setOnClickListener(listener);
        // When the platform forces the shutter sound, the sound row and its divider are hidden, so
        // that toggle cannot be reached.
        if (com.utils.Utils.cameraSoundForced()) {
            diver_sound.setVisibility(View.GONE);
            view_sound.setVisibility(View.GONE);
        }

        // hide settings that do not apply to the last used capture mode
        int lastModel = SharedPrefsUtil.getInt("capture_mode", -1);
        // Mode 1 hides the resolution row, mode 5 hides the grid and effect rows, and mode 3 hides
        // the preview row along with the grid divider; the default of -1, and any other value,
        // hides nothing.
        if (lastModel == 1) {
            view_resolution.setVisibility(View.GONE);
            diver_resolution.setVisibility(View.GONE);
        } else if (lastModel == 5) {
            view_grid.setVisibility(View.GONE);
            diver_grid.setVisibility(View.GONE);
            view_effect.setVisibility(View.GONE);
            diver_effect.setVisibility(View.GONE);
        } else if (lastModel == 3) {
            view_preview.setVisibility(View.GONE);
            diver_grid.setVisibility(View.GONE);
        }

        // Must come after resolutions and currentPicSize are read above, since both the list and
        // its preselection use them.
        initResolutionList(rootView);

        pageNumber = KPageSetting;

        // settingRoot is the view that rotate turns; it is looked up after the pages are built.
        settingRoot = (LinearLayout)rootView.findViewById(R.id.capture_setting_root);

        return rootView;
    }

    /**
     * Builds both picker lists; each item click saves the choice, redraws the rows so the check
     * mark moves, and posts KMessageBackToSetting so the panel returns to the main page.
     */
    private void initResolutionList(ViewGroup rootView) {
        if (null != resolutions) {
            mResolutionList = (ListView) rootView.findViewById(R.id.resolution_list);

            mResolutionAdapter = new ResolutionAdapter(resolutions);
            mResolutionList.setAdapter(mResolutionAdapter);
            mResolutionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // Copies the chosen entry into currentPicSize, stores its resolution under a
                    // front or back camera key depending on camera.isFront, then applies the width
                    // and height to the camera.
                    currentPicSize.setSize(resolutions[position]);
                    if (camera.isFront()) {
                        SharedPrefsUtil.saveInt("f_image_resolution", currentPicSize.getResolution());
                    } else {
                        SharedPrefsUtil.saveInt("b_image_resolution", currentPicSize.getResolution());
                    }
                    camera.setPictureSize(currentPicSize.width,
                            currentPicSize.height);
                    mResolutionAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(KMessageBackToSetting);
                }
            });

            // Scrolls the list to the entry equal to the current size; if no entry matches, the
            // list stays at its top.
            for (int i = 0; i < resolutions.length; i++) {
                if (currentPicSize.equals(resolutions[i])) {
                    mResolutionList.setSelection(i);
                    break;
                }
            }
        }

        mGridList = (ListView) rootView.findViewById(R.id.grid_list);
        mGridAdapter = new GridAdapter();
        mGridList.setAdapter(mGridAdapter);
        mGridList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the row index, 0 to 2; GridAdapter.getView reads the same key, so
                // notifyDataSetChanged is enough to move the check mark.
                SharedPrefsUtil.saveInt("grid", position);
                mGridAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(KMessageBackToSetting);
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only KMessageBackToSetting does anything, but every message is reported as handled.
        switch (msg.what) {
        case KMessageBackToSetting:
            backToSetting();
            break;
        }
        return true;
    }

    @Override
    public void show() {
        super.show();
        // Capture stays disabled while the panel is up; dismiss turns it back on before the
        // activity and base class remove the panel.
        mCameraControlBar.enableCapture(false);
    }

    @Override
    public void dismiss() {
        mCameraControlBar.enableCapture(true);
        mActivity.dismissLayout(this);
        super.dismiss();
    }

    @Override
    public void rotate(int srcAngle, int dstAngle, int time) {
        // Turns settingRoot straight to dstAngle; the source angle and duration are not used here.
        ViewReflect.setRotation(settingRoot, dstAngle);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Dispatches on view id, so the checkbox rows, the image views and the rows next to
            // them share one instance.
            switch (v.getId()) {
            case R.id.scroll_root:
                Log.i(TAG, "scroll view clicked");
                // The scroll root ignores further taps after this first one, before the screen
                // switch is requested.
                v.setClickable(false);
                layoutControl.switchOnScreenLayout(CameraSettingLayout.this);
                break;
            case R.id.setting_back_butn:
            case R.id.setting_back_butn_grid:
            // List titles work as back buttons as well as the two explicit back buttons.
            case R.id.resolution_list_title:
            case R.id.grid_list_title:
                backToSetting();
                break;
            case R.id.resolution_imageview:
            case R.id.view_resolution:
                showPage(KPageResolution);
                break;
            case R.id.grid_imageview:
            case R.id.view_grid:
                showPage(KPageGrid);
                break;
            case R.id.view_ori:
                // Tapping a row flips its checkbox; setChecked then fires onCheckedChanged, which
                // stores the new value.
                saveOriCheckBox.setChecked(saveOriCheckBox.isChecked() ? false : true);
                break;
            case R.id.view_touch:
                touchCheckBox.setChecked(touchCheckBox.isChecked() ? false : true);
                break;
            case R.id.view_preview:
                previewCheckBox
                        .setChecked(previewCheckBox.isChecked() ? false : true);
                break;
            case R.id.view_sound:
                soundCheckBox.setChecked(soundCheckBox.isChecked() ? false : true);
                break;
            case R.id.view_effect:
                liveCheckBox.setChecked(liveCheckBox.isChecked() ? false : true);
                break;
            case R.id.view_timestamp:
                timeStampBox.setChecked(timeStampBox.isChecked() ? false : true);
                break;
            }
        }
    }

    /**
     * Steps to the next size in the cycle from nextSize, shows it with a slide-in animation and
     * stores it under the back-camera key before applying it to the camera.
     */
    @SuppressWarnings("unused")
    private void setPictureSize() {
        Size size = nextSize();

        resolutionTextView.setText(size.width + " x " + size.height);
        resolutionTextView.startAnimation(AnimationUtils.loadAnimation(
                mActivity.getApplicationContext(),
                R.anim.push_left_in));

        int resolution = size.getResolution();
        SharedPrefsUtil.saveInt("b_image_resolution", resolution);
        camera.setPictureSize(size.width, size.height);

    }

    /**
     * Does nothing if the page is already shown; only the grid and resolution pages have branches,
     * so a return to the settings page must go through backToSetting.
     */
    private void showPage(int page) {
        if (pageNumber != page) {
            switch (page) {
            case KPageGrid:
                Animation pushLeftOutG = AnimationUtils
                        .loadAnimation(mActivity.getApplicationContext(), R.anim.push_left_out);
                Animation pushLeftInG = AnimationUtils
                        .loadAnimation(mActivity.getApplicationContext(), R.anim.push_left_in);
                // Slides the settings list out and the chosen picker in from the same direction,
                // with the animations loaded fresh on each call.
                scrollView.startAnimation(pushLeftOutG);
                scrollView.setVisibility(View.GONE);
                gridListRoot.startAnimation(pushLeftInG);
                gridListRoot.setVisibility(View.VISIBLE);
                break;
            case KPageResolution:
                Animation pushLeftOutR = AnimationUtils
                        .loadAnimation(mActivity.getApplicationContext(), R.anim.push_left_out);
                Animation pushLeftInR = AnimationUtils
                        .loadAnimation(mActivity.getApplicationContext(), R.anim.push_left_in);
                scrollView.startAnimation(pushLeftOutR);
                scrollView.setVisibility(View.GONE);
                resolutionListRoot.startAnimation(pushLeftInR);
                resolutionListRoot.setVisibility(View.VISIBLE);
                break;
            }
            pageNumber = page;
        }
    }

    /**
     * Slides the open picker out to the right and the settings list back in; on the settings page
     * it only resets pageNumber.
     */
    private void backToSetting() {
        switch (pageNumber) {
        case KPageResolution:
            // Refreshes the label from currentPicSize, so a size picked on the resolution page
            // shows once the settings list is back.
            resolutionTextView.setText(currentPicSize.width + " x " + currentPicSize.height);
            Animation pushRightOutR = AnimationUtils
                    .loadAnimation(mActivity.getApplicationContext(), R.anim.push_right_out);
            Animation pushRightInR = AnimationUtils
                    .loadAnimation(mActivity.getApplicationContext(), R.anim.push_right_in);
            resolutionListRoot.startAnimation(pushRightOutR);
            resolutionListRoot.setVisibility(View.GONE);
            scrollView.startAnimation(pushRightInR);
            scrollView.setVisibility(View.VISIBLE);
            break;
        case KPageGrid:
            Animation pushRightOutG = AnimationUtils
                    .loadAnimation(mActivity.getApplicationContext(), R.anim.push_right_out);
            Animation pushRightInG = AnimationUtils
                    .loadAnimation(mActivity.getApplicationContext(), R.anim.push_right_in);
            gridListRoot.startAnimation(pushRightOutG);
            gridListRoot.setVisibility(View.GONE);
            scrollView.startAnimation(pushRightInG);
            scrollView.setVisibility(View.VISIBLE);
            break;
        }
        pageNumber = KPageSetting;
    }

    @Override
    public boolean onBackKeyPressed() {
        // On a picker page, the back key only returns to the settings page and is consumed; on the
        // main page it falls through to the base handling.
        if (pageNumber != KPageSetting) {
            backToSetting();
            return true;
        }

        return super.onBackKeyPressed();
    }

    @Override
    public void restoreState() {

        // Defaults when a key is unset: preview on, live effect from the activity, all others off.
        // setChecked fires onCheckedChanged only when the state actually changes, which writes the
        // same value back to preferences.
        previewCheckBox.setChecked(SharedPrefsUtil.getBoolean("preview", true));
        saveOriCheckBox.setChecked(SharedPrefsUtil.getBoolean("save_original", false));
        touchCheckBox.setChecked(SharedPrefsUtil.getBoolean("touch", false));
        soundCheckBox.setChecked(SharedPrefsUtil.getBoolean("sound", false));
        liveCheckBox.setChecked(SharedPrefsUtil.getBoolean("live_effect",
                mActivity.getDefaultLiveEffect()));
        timeStampBox.setChecked(SharedPrefsUtil.getBoolean("time_stamp", false));

        // Shows the current picture size, for example "1920 x 1080", and marks the settings page
        // as current.
        resolutionTextView.setText(currentPicSize.width + " x " + currentPicSize.height);
        pageNumber = KPageSetting;
    }

    /**
     * Returns the entry after the current size and wraps at the end: with three sizes and the
     * current one at index 2, (2 + 1) % 3 selects index 0. If no entry equals the current size,
     * index stays 0 and index 1 is chosen. An empty array makes the modulo divide by zero.
     */
    private Size nextSize() {
        Size size;

        int len = resolutions.length;
        int index = 0;
        for (int i = 0; i < len; i++) {
            if (resolutions[i].equals(currentPicSize)) {
                index = i;
                break;
            }
        }

        // Builds a new Size from the array entry, then copies it into currentPicSize so the field
        // tracks the new choice.
        size = new Size(resolutions[(index + 1) % len]);

        currentPicSize.setSize(size);

        return size;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each checkbox id to its preference key; any other id leaves tag null and nothing is
        // saved.
        String tag = null;
        switch (buttonView.getId()) {
        case R.id.preview_checkbox:
            tag = "preview";
            break;
        case R.id.ori_checkbox:
            tag = "save_original";
            break;
        case R.id.touch_checkbox:
            tag = "touch";
            break;
        case R.id.sound_checkbox:
            tag = "sound";
            break;
        case R.id.effect_checkbox:
            tag = "live_effect";
            break;
        case R.id.timestamp_checkbox:
            tag = "time_stamp";
            break;
        default:
            break;
        }
        if (null != tag) {
            SharedPrefsUtil.saveBoolean(tag, isChecked);
        }
    }

    /**
     * Always has three rows, matching Grid_Style and Grid_drawable; the item and id are just the
     * position.
     */
    private class GridAdapter extends BaseAdapter {

        public GridAdapter() {
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and reads the saved "grid" index, which defaults to
            // 0, to decide whether this row gets the check-on image.
            RelativeLayout gridListItem = (RelativeLayout) mInflater
                    .inflate(R.layout.grid_list_item, null, false);

            ImageView itemImage = (ImageView) gridListItem.findViewById(R.id.item_pic);
            itemImage.setImageResource(Grid_drawable[position]);
            TextView textView = (TextView) gridListItem.findViewById(R.id.grid_text);
            textView.setText(Grid_Style[position]);

            ImageView checkImage = (ImageView) gridListItem.findViewById(R.id.grid_check);
            int current = SharedPrefsUtil.getInt("grid", 0);
            Log.v("Homegape", "current " + current);
            if (current == position) {
                checkImage.setImageResource(R.drawable.butn_bg_check_on);
            } else {
                checkImage.setImageResource(R.drawable.butn_bg_check_off);
            }

            return gridListItem;
        }
    }

    /**
     * Lists the sizes array it is given and marks the single row whose entry equals
     * currentPicSize.
     */
    private class ResolutionAdapter extends BaseAdapter {

        private Size[] mSizes;

        public ResolutionAdapter(Size[] sizes) {
            mSizes = sizes;
        }

        @Override
        public int getCount() {
            return mSizes.length;
        }

        @Override
        public Object getItem(int position) {
            return mSizes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call; the text is width then height, as in "1280 x 720".
            RelativeLayout resolutionListItem = (RelativeLayout) mInflater.inflate(
                    R.layout.resolution_list_item, null, false);
            TextView textView = (TextView) resolutionListItem.findViewById(R.id.resolution_text);
            textView.setText(mSizes[position].width + " x " + mSizes[position].height);
            ImageView checkImage = (ImageView) resolutionListItem.findViewById(R.id.resolution_check);
            if (currentPicSize.equals(mSizes[position])) {
                checkImage.setImageResource(R.drawable.butn_bg_check_on);
            } else {
                checkImage.setImageResource(R.drawable.butn_bg_check_off);
            }

            return resolutionListItem;
        }
    }

}
