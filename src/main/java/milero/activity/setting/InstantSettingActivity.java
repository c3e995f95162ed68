/*
 * Lists the share platforms and lets the user log in to or out of each one and pick one as the
 * instant-share target. Rows are index-aligned with ShareLabels.labels and ShareLabels.aliases, so
 * a list position is also an index into both arrays. Login state is kept in a boolean preference
 * keyed by each platform label. The chosen target is held in curSnsEnabled and written to
 * preferences only when the back button is pressed. Login results come back through onShareResult,
 * which marks the platform as logged in and refreshes its row.
 */
package milero.activity.setting;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.BaseDialog;
import app.dialog.MessageDialog;
import app.util.ApplicationUtils;
import app.util.PrefsUtil;
import app.util.ToastUtil;

import java.io.File;

import milero.activity.BaseActivity;
import milero.activity.R;
import milero.activity.share.ShareDialog;
import milero.share.friends.FriendStore;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;

public class InstantSettingActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ShareDialog.ShareResultListener {

    /**
     * Preference key holding the id of the chosen platform; it is read with -1 as the value for
     * none.
     */
    private static final String INSTANT_CURRENT_SELECT = "instant_current_selection";

    private String[] platformIds;
    private String[] platformNames;
    private ListView listView;
    private SettingAdapter settingAdapter;
    private Resources res;
    /**
     * Label of the selected platform, or null for none; the adapter's checkboxes both read and
     * change it.
     */
    private String curSnsEnabled;
    private String friendsDirectory;

    public InstantSettingActivity() {
        platformIds = ShareLabels.labels;
        platformNames = ShareLabels.aliases;
    }

    private void initData() {
        this.res = getResources();
        // Restores the saved choice as a label; onCreate runs initData before initViews so the
        // first getView already sees it.
        curSnsEnabled = ShareUtils.getSnsNameById(PrefsUtil.getInt(INSTANT_CURRENT_SELECT, -1));
        if (curSnsEnabled == null)
            return;
        SnsShareBase service = ShareTargetFactory.getByName(this, curSnsEnabled);
        // A saved choice whose platform is no longer authorized is dropped both here and in
        // preferences, so no row shows it as checked.
        if (!service.isAuthorized()) {
            curSnsEnabled = null;
            PrefsUtil.remove(INSTANT_CURRENT_SELECT);
        }
    }

    private void initViews() {
        findViewById(R.id.setting_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.share_list);
        settingAdapter = new SettingAdapter();
        listView.setAdapter(settingAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_back:
                if (curSnsEnabled != null) {
                    // Only this path persists the choice; leaving the screen any other way keeps
                    // the previously stored value.
                    PrefsUtil.putInt(INSTANT_CURRENT_SELECT, ShareUtils.getSnsId(curSnsEnabled));
                    // show a toast tip
                    String str = res.getString(R.string.instant_toast);
                    int index = ShareUtils.indexOfSns(curSnsEnabled);
                    // The SNS_NAME placeholder in the string becomes the display name at the same
                    // index in platformNames.
                    str = str.replace("SNS_NAME", platformNames[index]);
                    Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                } else {
                    PrefsUtil.remove(INSTANT_CURRENT_SELECT);
                }
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_setting_instant);
        ApplicationUtils.setRepeatTileBackground(findViewById(R.id.titlebar));
        initData();
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String key = ShareLabels.labels[position];
        final SnsShareBase target = ShareTargetFactory.getByName(this, platformIds[position]);

        // Without the login flag for this label a login starts, with this activity receiving the
        // result in onShareResult; with it, a logout confirmation is shown.
        if (!PrefsUtil.getBoolean(key, false)) {
            target.onLogon(this, this);
        } else {
            MessageDialog dialog = new MessageDialog(this, R.style.ui_dialog);
            dialog.setMessage(String.format(getString(R.string.share_exit_dialog_tip), platformNames[position]));
            dialog.setFirstButtonText(R.string.dialog_save);
            dialog.setSecondButtonText(R.string.confirm_cancel);
            dialog.setListener(new BaseDialog.BaseListener() {

                @Override
                public void onResult(int which, Dialog dialog) {
                    // Only the first button (which is 0) logs out; any other result just closes
                    // the dialog.
                    if (which == 0) {
                        target.logout();

                        // clear the cache
                        friendsDirectory = getFilesDir() + File.separator + "friends" + File.separator + target.getName();
                        FriendStore.deleteFile(friendsDirectory);

                        PrefsUtil.remove(key);
                        updateItemState(position, false);

                        final int id = PrefsUtil.getInt(INSTANT_CURRENT_SELECT, -1);
                        // The stored choice is cleared only when it holds this platform's id, so
                        // logging out of one platform keeps another platform's selection.
                        if (ShareUtils.getSnsId(key) == id) {
                            PrefsUtil.remove(INSTANT_CURRENT_SELECT);
                        }
                        if (key.equals(curSnsEnabled)) {
                            curSnsEnabled = null;
                        }
                        if (settingAdapter != null) {
                            settingAdapter.notifyDataSetChanged();
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Each time the screen comes back it scrolls 20 dp down inside the ScrollView.
        scrollView.smoothScrollTo(0, ApplicationUtils.dpToPx(20));
    }

    public View getHeaderView() {
        return findViewById(R.id.titlebar);
    }

    private void updateItemState(int index, boolean boundToFb) {
        // Rows carry their position as an Integer tag set in getView, so this finds the row for
        // index; checkboxes carry String tags, which never equal an Integer, so this lookup cannot
        // return a box.
        View currentView = listView.findViewWithTag(index);
        TextView state = (TextView) currentView.findViewById(R.id.share_item_state);
        ImageView logo = (ImageView) listView.findViewById(R.id.share_item_logo);

        if (boundToFb) {
            state.setText(R.string.share_already_bound);
            logo.setImageResource(ShareUtils.getSnsIconAltRes(platformIds[index]));
        } else {
            state.setText(R.string.share_login_label);
            logo.setImageResource(ShareUtils.getSnsLabelRes(platformIds[index]));
        }

        // The refresh makes getView rebuild the rows from preferences, and that rebuilt state is
        // what the row finally shows.
        if (settingAdapter != null)
            settingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onShareResult(int type, boolean result) {
        // type is the platform id handed back by the login flow.
        final SnsShareBase tShare = ShareTargetFactory.getById(this, type);

        if (result) {
            // The follow call runs on a new thread so it does not block the UI thread; it is
            // skipped when the "follow_us" preference is false, which defaults to true.
            if (PrefsUtil.getBoolean("follow_us", true)) {
                new Thread() {
                    @Override
                    public void run() {
                        tShare.followAuthor();
                    }
                }.start();
            }
            // Marks the platform as logged in under its name, the same key that onItemClick and
            // getView read.
            PrefsUtil.putBoolean(tShare.getName(), true);
            updateItemState(ShareUtils.indexOfSns(tShare.getName()), true);
        } else {
            ToastUtil.showResId(getApplicationContext(), R.string.preferences_share_manage_tip_auth_not_success, Toast.LENGTH_SHORT);
        }
    }

    private class SettingAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

        @Override
        public int getCount() {
            return platformNames.length;
        }

        @Override
        public Object getItem(int position) {
            return platformNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final String key = platformIds[position];

            if (view == null)
                view = LayoutInflater.from(InstantSettingActivity.this).inflate(R.layout.item_setting_share, null);

            // The Integer tag is reset on every call because a recycled convertView may still
            // carry another position.
            view.setTag(Integer.valueOf(position));

            ImageView iconView = (ImageView) view.findViewById(R.id.share_item_icon);
            TextView title = (TextView) view.findViewById(R.id.share_item_name);
            ImageView logo = (ImageView) view.findViewById(R.id.share_item_logo);
            TextView state = (TextView) view.findViewById(R.id.share_item_state);
            CheckBox check = (CheckBox) view.findViewById(R.id.share_item_check);

            title.setText(platformNames[position]);
            // The box is tagged with its SNS key, which onCheckedChanged reads; the listener is
            // attached only after the box shows the current choice.
            check.setOnCheckedChangeListener(null);
            check.setTag(key);
            check.setChecked(key.equals(curSnsEnabled));
            check.setOnCheckedChangeListener(this);

            // A stored login flag is rechecked against the service: if authorization was lost, the
            // row shows the login label and the flag is cleared, so the next tap starts a login.
            if (PrefsUtil.getBoolean(key, false)) {
                SnsShareBase service = ShareTargetFactory.getByName(InstantSettingActivity.this, key);
                if (!service.isAuthorized()) {
                    state.setText(R.string.share_login_label);
                    logo.setImageResource(ShareUtils.getSnsLabelRes(key));
                    PrefsUtil.remove(key);
                } else {
                    // When authorized, the state text is replaced only if the helper has an
                    // account name; otherwise it keeps whatever the layout or a recycled row left
                    // there.
                    if (service.getHelper().getAccount() != null) {
                        state.setText(service.getHelper().getAccount());
                    }
                    logo.setImageResource(ShareUtils.getSnsIconAltRes(key));
                }
            } else {
                state.setText(R.string.share_login_label);
                logo.setImageResource(ShareUtils.getSnsLabelRes(key));
            }

            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String key = buttonView.getTag().toString();

            if (isChecked) {
                // wechat needs no login; any other item must be logged in before it can be selected
                if (key.equals("wechat") || PrefsUtil.getBoolean(key, false)) {
                    // curSnsEnabled is switched before the old box is unchecked, because that
                    // uncheck calls back here with false for the old label, which then no longer
                    // matches curSnsEnabled, so the new choice survives. The box is null when the
                    // old row is off screen or nothing was chosen.
                    String old = curSnsEnabled;
                    curSnsEnabled = key;
                    CheckBox box = (CheckBox) listView.findViewWithTag(old);
                    if (box != null)
                        box.setChecked(false);

                } else {
                    // The tap is reverted and a login starts instead; a successful login marks the
                    // row through onShareResult but does not select it.
                    buttonView.setChecked(false);
                    SnsShareBase service = ShareTargetFactory.getByName(getApplicationContext(), key);
                    service.onLogon(InstantSettingActivity.this, InstantSettingActivity.this);
                }
            } else if (key.equals(curSnsEnabled)) {
                // Unchecking the selected box leaves no target, and pressing back then removes the
                // stored choice.
                curSnsEnabled = null;
            }
        }

        @Override
        public void onClick(View v) {

        }

    }
}
