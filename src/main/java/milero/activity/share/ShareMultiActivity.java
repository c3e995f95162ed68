/*
 * Runs the compose screen for posting photos with a short text to several social networks at once.
 * The user picks photos, writes up to 140 characters, selects logged-in networks from a grid, and
 * can add mentions, topics and a place. On sharing, one ShareTask is built per selected network
 * per photo that exists on disk, and the tasks go to ShareUtils. The selection is stored as a
 * list's toString under "last_sns_selection", and that stored string drives toggling and the grid
 * icons. onCreate must run initState before initViews, and onResume reloads the grid lists that
 * onPause empties.
 */
package milero.activity.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApplicationUtils;
import app.util.BitmapHelper;
import app.util.Pair;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import app.share.popup.MoreMenu;

import com.talmetec.AnalyticsUtil;
import com.location.GeoAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import milero.activity.ActivityHelper;
import milero.activity.BaseActivity;
import milero.activity.CaptureActivity;
import milero.activity.LoadPictureActivity;
import milero.activity.capture.DisplayUtil;
import milero.activity.wxapi.WechatInstallChecker;
import milero.share.PhotosView;
import milero.share.friends.SimpleTextWatcher;
import milero.share.friends.TopicPopup;
import milero.share.friends.TopicStore;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareTarget;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsList;
import milero.share.provider.SnsShareBase;

import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.ShareTask;

public class ShareMultiActivity extends BaseActivity implements ShareTarget, View.OnClickListener, ShareDialog.ShareResultListener, PhotosView.PhotosViewListener, AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares it; onKeyDown treats "loginPage" as a sub-page that Back
     * closes, resetting the value to "sharePage".
     */
    public static String pageState = "sharePage";
    private CheckBox roundCheck;
    private ImageView extraIcon;
    private GeoAddress location;
    private PhotosView photosView;
    private EditText statusEdit;
    private SnsAdapter adapter;
    private InputMethodManager inputMethodManager;
    private View inputView;
    private TextView countBadge;
    private ImageView mentionButton;
    private TextView textCounter;
    private TopicPopup topicPopup;
    TextView locationText;
    TextView titleView;
    private RelativeLayout loginLayout;
    private RelativeLayout shareLayout;
    private LinearLayout loginPanel;
    private GridView gridView;
    /**
     * Keys of the selected networks; selectSns and deselectSns rebuild it from the stored string,
     * and its toString (for example "[sina, tencent]") is what gets stored back.
     */
    private ArrayList<String> selectedSns = new ArrayList<String>();
    private ArrayList<String> photoPaths = new ArrayList<String>();
    private ArrayList<ShareTask> shareTasks = new ArrayList<ShareTask>();
    private boolean layoutAdjusted = false;
    private HashMap<String, ArrayList<String>> mentionMap = new HashMap();
    /**
     * While "tencent" is deselected, its mention list is parked here so that syncSelection can
     * bring it back when it is selected again; savedSina does the same for "sina".
     */
    private HashMap<String, ArrayList<String>> savedTencent = new HashMap();
    private HashMap<String, ArrayList<String>> savedSina = new HashMap();
    /**
     * loadSnsLists copies these into iconList, in grid order next to the labels and keys.
     */
    private int[] iconIds = new int[] { R.drawable.share_logo_selected_sina_weibo, R.drawable.share_logo_selected_tencent_weibo, R.drawable.share_logo_selected_renren,
            R.drawable.share_logo_selected_wechat, R.drawable.share_logo_selected_wechat_group, R.drawable.share_logo_selected_qzone };
    /**
     * Grid position i indexes the label shown, the key used for preferences and sharing, and the
     * icon; the three lists must stay the same length and order.
     */
    private String snsLabelArray[] = SnsList.labels;
    private String snsKeyArray[] = SnsList.keys;
    private ArrayList<String> snsLabels = new ArrayList<String>();
    private ArrayList<String> snsKeys = new ArrayList<String>();
    private ArrayList<Integer> iconList = new ArrayList<Integer>();
    /**
     * Both are captured in beforeTextChanged so that onTextChanged can roll back an edit that goes
     * past 140 characters.
     */
    private String previousText = "";
    private int cursorPos = 0;

    /**
     * Uses findViewById, so it must run after setContentView; clearing the parked lists starts
     * each screen with no hidden mentions.
     */
    private void initState() {
        savedTencent.clear();
        savedSina.clear();
        inputView = findViewById(R.id.layout_input);
        ApplicationUtils.setRepeatTileBackground(inputView);
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        new MoreMenu(inputView);
        // Fills selectedSns before onResume calls syncSelection, so the mention button and badge
        // match the restored selection.
        restoreSelection();
    }

    /**
     * Clearing first keeps a repeated share tap from adding the same tasks twice; the selection is
     * stored before the tasks are built.
     */
    private void prepareShare() {
        shareTasks.clear();
        PrefsUtil.putString("last_sns_selection", selectedSns.toString());
        buildShareTasks();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid1);
        roundCheck = (CheckBox) findViewById(R.id.check);
        String textRound = this.getResources().getString(R.string.check_round);
        roundCheck.setText(textRound);
        // Stores the checkbox state as it is when the views are built.
        if (roundCheck.isChecked()) {
            PrefsUtil.putBoolean("check_round", true);
        }
        else {
            PrefsUtil.putBoolean("check_round", false);
        }
        ImageButton leftBtn = (ImageButton) findViewById(R.id.btnLeft);
        leftBtn.setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);
        mentionButton = (ImageView) findViewById(R.id.btnr);
        mentionButton.setOnClickListener(this);
        mentionButton.setEnabled(false);
        locationText = (TextView) findViewById(R.id.locationText);
        findViewById(R.id.topicBtn).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setOnClickListener(this);
        shareLayout = (RelativeLayout) findViewById(R.id.mentionListLayout);
        shareLayout.setOnClickListener(this);
        statusEdit = (EditText) findViewById(R.id.status_edit);
        // Puts the caret after any existing text.
        statusEdit.setSelection(statusEdit.getText().toString().length());
        statusEdit.addTextChangedListener(new SimpleTextWatcher() {

            // cursorPos is the selection end minus one and becomes the caret if onTextChanged
            // restores previousText.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Editable editable = statusEdit.getText();
                previousText = s.toString();
                cursorPos = Selection.getSelectionEnd(editable) - 1;
            }


            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = statusEdit.getText();
                int len = statusEdit.length();
                // Over the limit there are two cases. If the text was already exactly 140 long,
                // the whole edit is undone. Otherwise, such as a paste taking 130 characters to
                // 160, the text is cut to its first 140 and the caret (160) is clamped to 140.
                // setText fires this watcher again, and the nested call sees 140 characters and
                // only updates the counter.
                if (len > 140) {
                    if (previousText.length() == 140) {
                        statusEdit.setText(previousText);
                        editable = statusEdit.getText();
                        len = editable.length();
                        if (cursorPos > len) cursorPos = len;
                        Selection.setSelection(editable, cursorPos);
                    } else {
                        String newStr = editable.toString();
                        cursorPos = Selection.getSelectionEnd(editable);
                        statusEdit.setText(newStr.substring(0, 140));
                        editable = statusEdit.getText();
                        len = editable.length();
                        if (cursorPos > len) cursorPos = len;
                        Selection.setSelection(editable, cursorPos);
                    }
                }
                // Shows the final length, so after a cut it reads "140/140".
                textCounter.setText(String.format("%d/140", len));
            }


            public void afterTextChanged(Editable s) {
            }
        });
        // The photo strip goes into the text field's parent, left of the field; adjustLayoutSizes
        // later gives it a third of the field's width.
        photosView = new PhotosView(this);
        RelativeLayout topLayout = (RelativeLayout) statusEdit.getParent();
        topLayout.addView(photosView, 0, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photosView.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.status_edit);
        photosView.setLayoutParams(params);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.share_pic_icon);
        // A 25 dp icon, also added at index 0, so it comes before the strip in drawing order and
        // the strip draws over it.
        topLayout.addView(imageView, 0, new RelativeLayout.LayoutParams(DisplayUtil.dipToPx(this, 25), DisplayUtil.dipToPx(this, 25)));
        LayoutParams iconParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        iconParams.addRule(RelativeLayout.LEFT_OF, R.id.status_edit);
        imageView.setPadding(DisplayUtil.dipToPx(this, 5), 0, 0, 0);
        iconParams.topMargin = DisplayUtil.dipToPx(this, 10);
        imageView.setLayoutParams(iconParams);
        photosView.setPhotosViewListener(this);
        extraIcon = (ImageView) findViewById(R.id.ex_button);
        extraIcon.setOnClickListener(this);
        // Shows the total number of mentioned names; it stays hidden until updateCount finds at
        // least one.
        countBadge = (TextView) findViewById(R.id.title);
        countBadge.setText(String.valueOf(0));
        countBadge.setVisibility(View.INVISIBLE);
        textCounter = (TextView) findViewById(R.id.wordCount);
        textCounter.setText(String.format("%d/140", 0));
        loginLayout = (RelativeLayout) findViewById(R.id.friendsLayout);
        loginPanel = (LinearLayout) findViewById(R.id.cameraLayout);
    }

    /**
     * Runs only on the first window focus, once layout has given the text field a real size;
     * earlier its width and height would be zero. For example, a field 600 px wide gives the strip
     * 198 px and the field 402 px.
     */
    private void adjustLayoutSizes() {
        if (!layoutAdjusted) {
            View statusLayout = findViewById(R.id.status_edit);
            int width = statusLayout.getWidth();
            int height = statusLayout.getHeight();
            LayoutParams photosParams = (RelativeLayout.LayoutParams) photosView.getLayoutParams();
            photosParams.width = (int) (width * 0.33);
            photosParams.height = height;
            photosView.setLayoutParams(photosParams);
            LayoutParams statusParams = (RelativeLayout.LayoutParams) statusLayout.getLayoutParams();
            statusParams.width = width - photosParams.width;
            statusParams.height = height;
            layoutAdjusted = true;

        }
    }


    /**
     * Stays on the screen when no task was built, such as when none of the photo files exist, or
     * when shareWithFeedback returns false.
     */
    private void shareNow() {
        prepareShare();
        if ((shareTasks.size() > 0) && ShareUtils.shareWithFeedback(shareTasks, this)) {
            finish();
        }

    }

    /**
     * Sums the name lists of every network. For example, two sina names and one tencent name show
     * "3". The badge is visible only while the count is above zero and the mention button is
     * enabled.
     */
    private void updateCount() {
        int count = 0;
        for (String sns : mentionMap.keySet()) {
            ArrayList list = mentionMap.get(sns);
            count += list.size();
        }
        if (count > 0) {
            countBadge.setText(String.valueOf(count));
            if (mentionButton.isEnabled()) {
                countBadge.setVisibility(View.VISIBLE);
            } else {
                countBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            countBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs at least one selected network. The sina and tencent keys get null placeholders so
     * MentionActivity receives one entry per selected mention network. The map goes in a Bundle
     * under "datas" with request code 101. If the map is still empty, nothing is launched.
     */
    private void openMention() {
        if (selectedSns.size() == 0) {
            ToastUtil.showResId(this, R.string.select_at_least_one_sns, Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent(this, MentionActivity.class);

        if (selectedSns.contains("sina") && !mentionMap.containsKey("sina")) {
            mentionMap.put("sina", null);
        }
        if (selectedSns.contains("tencent") && !mentionMap.containsKey("tencent")) {
            mentionMap.put("tencent", null);
        }
        if (mentionMap.size() > 0) {
            Bundle bundle = new Bundle();
            for (String sns : mentionMap.keySet()) {
                bundle.putStringArrayList(sns, mentionMap.get(sns));
            }
            intent.putExtra("datas", bundle);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Keeps mentionMap in step with the selection for the two networks that support mentions. A
     * selected network gets its parked names back. They are appended when the current list lacks
     * some of them; otherwise the parked list replaces the entry. A deselected network has its
     * non-null list parked and its entry removed. Either network being selected enables the
     * mention button.
     */
    private void syncSelection() {
        if (selectedSns.contains("sina")) {
            ArrayList list = savedSina.get("sina");
            if (list != null) {
                if (mentionMap.get("sina") != null && !mentionMap.get("sina").containsAll(list)) {
                    mentionMap.get("sina").addAll(list);
                } else {
                    mentionMap.put("sina", list);
                }
                savedSina.remove("sina");
            }
            mentionButton.setEnabled(true);
        } else {
            if (mentionMap.get("sina") != null) {
                savedSina.put("sina", mentionMap.get("sina"));
            }
            mentionMap.remove("sina");
        }
        if (selectedSns.contains("tencent")) {
            ArrayList list = savedTencent.get("tencent");
            if (list != null) {
                if (mentionMap.get("tencent") != null && !mentionMap.get("tencent").containsAll(list)) {
                    mentionMap.get("tencent").addAll(list);
                } else {
                    mentionMap.put("tencent", list);
                }
                savedTencent.remove("tencent");
            }
            mentionButton.setEnabled(true);
        } else {
            if (mentionMap.get("tencent") != null) {
                savedTencent.put("tencent", mentionMap.get("tencent"));
            }
            mentionMap.remove("tencent");
        }
        // With neither mention network selected, the button is disabled, which also keeps the
        // badge hidden in updateCount.
        if (!selectedSns.contains("sina") && !selectedSns.contains("tencent")) {
            mentionButton.setEnabled(false);
        }
        updateCount();
    }

    private void buildShareTasks() {
        String text = statusEdit.getText().toString();
        // Updates the stored topic counts from the text before it is shared.
        checkText(text);
        String placeName = "";
        String latitude = "";
        String longitude = "";
        if (location != null) {
            latitude = location.latitude;
            longitude = location.longitude;
            placeName = location.name;
        }
        for (String sns : selectedSns) {
            AnalyticsUtil.logAnalyticsGroupEvent("SocialWeb", sns);
            StringBuilder builder = new StringBuilder();
            ArrayList<String> list = mentionMap.get(sns);
            if (list != null) {
                for (String name : list) {
                    builder.append('@');
                    builder.append(name);
                    builder.append(' '); // SEPARATOR
                }
            }
            String statusText = builder.append(text).toString();
            // counter advances only for files that exist, so the suffixes stay consecutive when a
            // path is missing.
            int counter = 0;
            for (String select : photoPaths) {
                if (new File(select).exists()) {
                    ShareTask task;
                    if (photoPaths.size() == 1) {
                        task = new ShareTask(select, sns, statusText, placeName, latitude, longitude, String.valueOf(System.currentTimeMillis()));

                    } else {
                        task = new ShareTask(select, sns, statusText + " _" + (++counter), placeName, latitude, longitude, String.valueOf(System.currentTimeMillis()));
                    }
                    task.setRealSize((int) new File(select).length());
                    shareTasks.add(task);
                }
            }
        }
    }

    /**
     * Parses the "[a, b]" form that List.toString produces by dropping the brackets and splitting
     * on ", ". A key is kept only if its login flag is true and it is a known key. For example,
     * "[sina, qzone]" with qzone's flag false gives [sina]. "[]" gives one empty piece, which
     * matches no key.
     */
    private void restoreSelection() {
        String string = PrefsUtil.getString("last_sns_selection", null);
        if (string != null) {
            string = string.substring(1, string.length() - 1);
            String split[] = string.split(", ");
            List allSnsNameList = Arrays.asList(SnsList.keys);
            for (String select : split) {
                if (PrefsUtil.getBoolean(select, false) && allSnsNameList.contains(select)) {
                    selectedSns.add(select);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 100 is the photo picker, whose result code 2 carries photos; 101 is
        // MentionActivity; 102 returns a place.
        switch (requestCode) {
            case 100:
                if ((resultCode == 2) && (data != null)) {
                    // Replaces the current photos with those in the returned intent.
                    applyIntent(data, true);
                }
                break;
            case 101:
                // Only names returned for a selected network overwrite its entry; other entries
                // are left as they were.
                if (resultCode == RESULT_OK) {
                    for (String sns : selectedSns) {
                        ArrayList<String> names = data.getStringArrayListExtra(sns);
                        if (names != null) {
                            mentionMap.put(sns, names);
                        }
                    }
                    updateCount();
                } else {
                    // cancelled, reset
                    mentionMap.clear();
                    countBadge.setText(String.valueOf(0));
                    countBadge.setVisibility(View.INVISIBLE);
                }
                break;
            case 102:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // The place is rebuilt from the returned string extras, and its address is
                    // shown under the text.
                    location = new GeoAddress();
                    location.latitude = bundle.getString("latitude");
                    location.longitude = bundle.getString("longitude");
                    location.id = bundle.getString("id");
                    location.name = bundle.getString("name");
                    location.type = bundle.getString("type");
                    location.address = bundle.getString("address");
                    locationText.setText(location.address);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches every click this activity listens to.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnr:
                openMention();
                break;
            case R.id.btnLeft:
            case R.id.btnBack:
                finish();
                break;

            case R.id.btnCamera:
                this.logSwitchView("CaptureActivity", "ShareActivity");
                ActivityHelper.launchActivity(this, CaptureActivity.class);
                finish();
                break;
            case R.id.topicBtn:
                // A topic adds at least "##", so with 139 characters or more it could not fit in
                // 140.
                if (statusEdit.getText().length() >= 139) {
                    return;
                }
                showTopicPopup(view);
                break;
            case R.id.mentionListLayout:
                if (!mentionButton.isEnabled()) {
                    ToastUtil.showResId(this, R.string.need_login_for_mention, Toast.LENGTH_SHORT);
                    return;
                }
                openMention();
                break;
            case R.id.share_button:
                // Checked in order: at least one network, at least one photo, then some network
                // connection.
                if (selectedSns.size() == 0) {
                    showToast(R.string.select_at_least_one_sns);
                    return;
                }
                if (photoPaths.size() == 0) {
                    showToast(R.string.select_at_least_photo);
                    return;
                }
                if (ShareUtils.getNetworkType(this) == ShareTarget.CONN_TYPE_NONE) {
                    showToast(R.string.network_seems_broken);
                    return;
                }
                shareNow();
                break;
            default:
                break;
        }
    }

    /**
     * applyIntent runs before restoreState, so after a recreation the saved photos and text
     * replace whatever the intent supplied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);
        initState();

        initViews();

        // share intent exists if this activity is called by another app
        applyIntent(getIntent(), true);
        restoreState(savedInstanceState);
    }

    /**
     * Releases the photos held by the strip when the screen goes away.
     */
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
        photosView.clearPhotos();
    }

    /**
     * For a logged-in network, a click toggles it based on whether the stored selection string
     * contains the key. For a network that is not logged in, it starts that network's logon with
     * this activity as both context and callback. The grid is redrawn afterwards so the icons show
     * the new state.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String label = snsKeys.get(position);
        if (PrefsUtil.getBoolean(snsKeys.get(position), false))
            if (PrefsUtil.getString("last_sns_selection", null) != null && PrefsUtil.getString("last_sns_selection", null).contains(label)) {
                deselectSns(label);
            } else {
                selectSns(label);
            }
        else
            ShareTargetFactory.getByName(this, snsKeys.get(position)).onLogon(this, this);
        syncSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the login sub-page, Back restores the friends layout, hides the panel and consumes
        // the key; otherwise it finishes the activity and still passes the key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pageState.equals("loginPage")) {
                loginLayout.setVisibility(View.VISIBLE);
                loginPanel.setVisibility(View.GONE);
                pageState = "sharePage";
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        applyIntent(intent, true);
    }

    @Override
    protected void onPause() {
        // Hides the keyboard and empties the grid lists, because loadSnsLists in onResume appends;
        // without this, each resume would duplicate every grid entry.
        inputMethodManager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        super.onPause();
        snsLabels.clear();
        snsKeys.clear();
        iconList.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh adapter and a transparent selector are set on each resume, and syncSelection
        // runs again because login states may have changed while paused.
        loadSnsLists();
        adapter = new SnsAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setSelector(new ColorDrawable(0x00000000));
        WechatInstallChecker.isWeChatInstalled(this);
        syncSelection();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back by restoreState when the activity is recreated.
        outState.putStringArrayList("photos", photoPaths);
        outState.putString("status", statusEdit.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // adjustLayoutSizes acts only the first time.
            adjustLayoutSizes();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public View getInputView() {
        return findViewById(R.id.layout_input);
    }

    public SnsAdapter getAdapter() {
        return adapter;
    }

    /**
     * Appends rather than replaces, which is why onPause clears the three lists.
     */
    public void loadSnsLists() {
        for (int index = 0; index < snsLabelArray.length; index++)
            snsLabels.add(snsLabelArray[index]);

        for (int index = 0; index < snsKeyArray.length; index++)
            snsKeys.add(snsKeyArray[index]);

        for (int index = 0; index < iconIds.length; index++)
            iconList.add(iconIds[index]);
    }

    /**
     * Maps a grid index to its key and selects that network.
     */
    private void selectSnsAt(int position, boolean init) {
        selectSns(snsKeys.get(position));
    }

    private void selectSns(String snsName) {
        // Rebuilds selectedSns from the persisted string, adds snsName if missing, and writes the result
        // back. The stored string, not the in-memory list, is the source of each toggle.
        String saved = PrefsUtil.getString("last_sns_selection", null);
        if (saved != null) {
            // For example, stored "[sina, renren]" and snsName "qzone" give [sina, renren, qzone];
            // stored "[]" yields one empty piece, which the length check drops.
            String[] split = saved.substring(1, saved.length() - 1).split(", ");
            selectedSns.clear();
            for (String s : split) {
                if (s.length() > 0) selectedSns.add(s);
            }
            if (!selectedSns.contains(snsName)) selectedSns.add(snsName);
        } else {
            selectedSns.clear();
            selectedSns.add(snsName);
        }
        if (selectedSns != null) PrefsUtil.putString("last_sns_selection", selectedSns.toString());
    }

    /**
     * Acts only when the stored string contains snsName. It rebuilds the list from that string,
     * removes the first matching entry and stores the rest, so "[sina, qzone]" minus sina becomes
     * "[qzone]".
     */
    private void deselectSns(String snsName) {
        String saved = PrefsUtil.getString("last_sns_selection", null);
        if (saved != null && saved.contains(snsName)) {
            String[] split = saved.substring(1, saved.length() - 1).split(", ");
            selectedSns.clear();
            for (String s : split) {
                selectedSns.add(s);
            }
            if (selectedSns != null) {
                selectedSns.remove(snsName); // remove instead of add.
                PrefsUtil.putString("last_sns_selection", selectedSns.toString());
            }
        }

    }

    /**
     * Draws one grid cell per network, and for logged-in ones it also checks the authorization
     * state. An unavailable or expired authorization shows the plain icon and removes the login
     * flag, so the next click starts a logon. An expired one also shows the not-authorized badge.
     * A valid one shows the account name and the alternate icon when the stored selection contains
     * the key.
     */
    public class SnsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return snsLabels.size();
        }

        @Override
        public Object getItem(int position) {
            return snsLabels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String label = snsKeys.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_item7, null);
            }
            // The cell's position is kept as its tag.
            convertView.setTag(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.account_icon);
            TextView snsName = (TextView) convertView.findViewById(R.id.name);
            TextView unAuthIcon = (TextView) convertView.findViewById(R.id.una);
            snsName.setText(snsLabels.get(position));
            if (PrefsUtil.getBoolean(label, false)) {
                SnsShareBase target = ShareTargetFactory.getByName(ShareMultiActivity.this, label);
                if (target.getOAuthState() == OAuthHelper.STATE_UNAVAILABLE) {
                    icon.setBackgroundResource(ShareUtils.getSnsLabelRes(label));
                    PrefsUtil.remove(label);
                } else if (target.getOAuthState() == OAuthHelper.STATE_NEED_REFRESH) {
                    icon.setBackgroundResource(ShareUtils.getSnsLabelRes(label));
                    PrefsUtil.remove(label);
                    unAuthIcon.setBackgroundResource(R.drawable.badge_not_authorized);
                } else {
                    if (target.getHelper().getAccount() != null) {
                        snsName.setText(target.getHelper().getAccount());
                    }
                    if (PrefsUtil.getString("last_sns_selection", null) != null && PrefsUtil.getString("last_sns_selection", null).contains(label))
                        icon.setBackgroundResource(ShareUtils.getSnsIconAltRes(label));
                    else
                        icon.setBackgroundResource(ShareUtils.getSnsLabelRes(label));
                }
            } else {
                icon.setBackgroundResource(ShareUtils.getSnsLabelRes(label));
            }
            return convertView;
        }

    }

    /**
     * Opens the picker with the current photos, no count limit and duplicates disallowed; the
     * result returns under request code 100.
     */
    @Override
    public void onAddPhotoClicked() {
        Intent intent = new Intent(this, LoadPictureActivity.class);
        intent.putExtra("title_id", R.string.select_images);
        intent.putExtra("max_count", Integer.MAX_VALUE);
        intent.putExtra("image_paths", photoPaths);
        intent.putExtra("allow_duplicate", false);
        startActivityForResult(intent, 100);

    }

    @Override
    public void onPhotoRemoved(String path) {
        photoPaths.remove(path);
    }

    /**
     * Runs only on recreation; the text is restored only when the saved text is non-empty.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            photoPaths.clear();
            photoPaths.addAll(savedInstanceState.getStringArrayList("photos"));
            photosView.setPhotoPaths(photoPaths);
            String status = savedInstanceState.getString("status");
            if (status != null && !status.equals("")) {
                statusEdit.setText(status);
            }
        }
    }

    /**
     * An intent with an action comes from another app, and its single shared file is taken.
     * Otherwise the paths of "image_paths" are taken. With clearData set, the previous
     * photos are dropped first.
     */
    private void applyIntent(Intent intent, boolean clearData) {
        // With clearData, the incoming photos replace the old ones instead of being added to them.
        if (clearData) photoPaths.clear();
        if (intent.getAction() != null) {
            String content = intent.getStringExtra(Intent.EXTRA_TEXT);
            // An intent from another app carries one shared file, so one path is added.
            String path = ShareUtils.getSharedFilePath(intent, this);
            photoPaths.add(path);
        } else {
            if (intent.hasExtra("image_paths")) {
                photoPaths.addAll(intent.getStringArrayListExtra("image_paths"));
            }
        }
        int h = -1, w = -1;
        if (photoPaths.size() != 0) {
            // inJustDecodeBounds reads only the first photo's dimensions without decoding its
            // pixels.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            String path = photoPaths.get(0);
            BitmapHelper.decodeFile(path, o);
            w = o.outWidth;
            if (w < 4000) {
                h = o.outHeight;
            }
        }
        // With no photos, the strip keeps what it showed before.
        if (photoPaths.size() != 0) {
            photosView.setPhotoPaths(photoPaths);
        }
    }

    @Override
    public void onShareResult(int snsId, boolean success) {
        Context c = getApplicationContext();
        final SnsShareBase destination = ShareTargetFactory.getById(c, snsId);
        if (success) {
            if (PrefsUtil.getBoolean("follow_us", true)) {
                new Thread() {

                    public void run() {
                        destination.followAuthor();
                    }
                }.start();
            }
            PrefsUtil.putBoolean(destination.getName(), true);

            selectSnsAt(ShareUtils.indexOfSns(destination.getName()), true);
            syncSelection();
        } else {
            showToast(R.string.login_failed);
        }

    }

    /**
     * Shows the topic popup anchored to the clicked view.
     */
    private void showTopicPopup(View view) {
        topicPopup = new TopicPopup(view, new TopicPopup.TopicListener() {

            @Override
            public void onAddTopic() {
                // Inserts "##" at the caret and places the caret between the two marks; for
                // example, at caret 5 the marks take positions 5 and 6 and the caret moves to 6.
                Pair<Integer, Integer> p = insertText(statusEdit, "##");
                statusEdit.setSelection(p.first + 1);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            @Override
            public void onTopicSelected(String topic) {
                // A chosen topic is inserted as given, at the caret.
                insertText(statusEdit, topic);

            }

        });
        topicPopup.notifyAddTopic();
    }

    /**
     * Inserts text at the selection end by rebuilding the whole text, so the 140-character watcher
     * runs and may cut it. The caret goes after the insert, clamped to the length, and the start
     * and end of the insert are returned. For example, "abc" with the caret at 2 and "##" gives
     * "ab##c", caret 4, and (2, 4).
     */
    private Pair<Integer, Integer> insertText(EditText editText, String text) {
        int idx = editText.getSelectionEnd();
        StringBuilder builder = new StringBuilder(editText.getText());
        builder.insert(idx, text);
        editText.setText(builder);
        editText.setSelection(Math.min(idx + text.length(), editText.length()));
        return new Pair<Integer, Integer>(idx, idx + text.length());
    }

    /**
     * Returns each span from one '#' to the next '#', both marks included. An unmatched last '#'
     * is dropped, so "a #x# b #y" gives ["#x#"].
     */
    private ArrayList<String> parseMentions(String string) {
        ArrayList<String> mentions = new ArrayList<String>();
        char[] chars = string.toCharArray();
        char c;
        int start = -1;
        int i = 0;
        int len = chars.length;
        for (; i < len; i++) {
            if ((c = chars[i]) == '#') {
                if (start == -1) {
                    start = i;
                } else {
                    mentions.add(string.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return mentions;
    }

    /**
     * Hands the topics found in the text to TopicStore to update their counts.
     */
    private void checkText(String text) {
        ArrayList<String> list = parseMentions(text);
        TopicStore store = new TopicStore(this);
        store.updateTopicCounts(list);

    }
}
