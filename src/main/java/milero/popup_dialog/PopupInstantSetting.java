/*
 * Shows a full-width popup listing social network accounts, where the user logs in or out of each
 * network and picks one as the instant share target. Login state is kept in shared preferences as
 * one boolean per network, keyed by the network name. The chosen target is kept as a network id
 * under "instant_current_selection". The constructor inflates the view and builds the PopupWindow,
 * and show() rereads the stored selection before each display. Row clicks toggle login or logout,
 * the row checkbox logs in or commits the selection, and login results arrive through
 * onOauthResult, which marks the row.
 */
package milero.popup_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.SharedPrefsUtil;
import app.util.ToastUtil;

import milero.activity.R;
import milero.activity.share.OAuthDialog;
import milero.dialog.DialogAlert;
import milero.dialog.DialogBase;
import milero.share.snsmanager.AbstractSns;
import milero.share.snsmanager.SnsConfiguration;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;

class PopupInstantSetting implements View.OnClickListener, OAuthDialog.OAuthDialogListener,
        AdapterView.OnItemClickListener {

    private String mCurrentSnsName;
    private Resources mRes;

    private SnsAdapter mAdapter;
    private OnDismissListener mListener;
    private ListView mSnsLV;
    private Activity mActivity;
    private View mAnchor;
    private PopupWindow mPopup;
    private View mRootView;

    /**
     * These two arrays are parallel and indexed by list position: mSnsNames holds the preference
     * keys and factory names, and mSnsViewNames holds the display labels. getCount uses the label
     * array but getView indexes both, so they must be the same length.
     */
    private String[] mSnsNames = SnsConfiguration.sns_names;
    private String[] mSnsViewNames = SnsConfiguration.sns_viewNames;

    /**
     * Everything is built here, so setAnimationStyle and show can be called straight after
     * construction.
     */
    public PopupInstantSetting(View anchor, Activity activity) {
        mActivity = activity;

        mAnchor = anchor;
        init();
    }

    public void setAnimationStyle(int animStyle) {
        mPopup.setAnimationStyle(animStyle);
    }

    public void show(int gravity) {
        preShow();
        mPopup.showAtLocation(mAnchor, gravity, 0, 0);
    }

    /**
     * A stored selection is kept only if the network it names is still flagged as logged in. For
     * example, if the stored id maps to a name whose flag is false, mCurrentSnsName becomes null.
     */
    private void preShow() {
        int snsId = SharedPrefsUtil.getInt("instant_current_selection",
                -1);
        if (snsId != -1
                && SharedPrefsUtil.getBoolean(SnsUtils.getSnsNameById(snsId),
                        false))
            mCurrentSnsName = SnsUtils.getSnsNameById(snsId);
        else
            mCurrentSnsName = null;
        // Rebinding every row makes getView reread each login flag and token.
        mAdapter.notifyDataSetChanged();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mListener = listener;
    }

    private void init() {
        mRes = mActivity.getResources();
        prepareView();
        preparePopup();
    }

    private void prepareView() {
        mRootView = View.inflate(mActivity,
                R.layout.popup_instant_account_setting, null);
        mRootView.setFocusable(true);
        mRootView.setFocusableInTouchMode(true);

        // Only the back key closes the popup and is consumed; other keys pass through.
        mRootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consume = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mPopup.dismiss();
                    consume = true;
                }
                return consume;
            }
        });

        // Touch coordinates are relative to the root view. A down event at x = -5, or at y equal
        // to or past the height, lies outside and closes the popup.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                boolean consume = false;
                // a touch outside the content bounds dismisses the popup
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && (x < 0 || x >= mRootView.getWidth() || y < 0 || y >= mRootView
                                .getHeight())) {
                    mPopup.dismiss();
                    consume = true;
                }
                return consume;
            }
        });

        View cancelButn = mRootView.findViewById(R.id.cancel_butn);
        cancelButn.setOnClickListener(this);
        mSnsLV = (ListView) mRootView.findViewById(R.id.sns_listview);
        mAdapter = new SnsAdapter();
        mSnsLV.setAdapter(mAdapter);
        mSnsLV.setOnItemClickListener(this);
    }

    private void preparePopup() {
        mPopup = new PopupWindow(mActivity);
        // With no background drawable, back presses and outside touches are handled by the root
        // view's own listeners above.
        mPopup.setBackgroundDrawable(null);
        mPopup.setFocusable(true);
        mPopup.setTouchable(true);
        mPopup.setOutsideTouchable(true);

        mPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // The dismiss is forwarded only when a listener was registered; a null listener is
        // allowed.
        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mListener != null)
                    mListener.onDismiss();
            }
        });

        mPopup.setContentView(mRootView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_butn:
            mPopup.dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * position indexes both parallel arrays. The network's id is saved as the instant target and
     * the confirmation toast is built by replacing the "SNS_NAME" placeholder with the display
     * label. The popup closes in both branches.
     */
    private void commit(int position) {
        mCurrentSnsName = mSnsNames[position];
        if (mCurrentSnsName != null) {
            SharedPrefsUtil.saveInt("instant_current_selection",
                    SnsUtils.getSnsIdByName(mCurrentSnsName));
            String toast = mRes.getString(R.string.setting_oneshot_swit_on_tip);
            toast = toast.replace("SNS_NAME", mSnsViewNames[position]);
            Toast.makeText(mActivity, toast, Toast.LENGTH_LONG).show();
        } else {
            SharedPrefsUtil.remove("instant_current_selection");
        }
        mPopup.dismiss();
    }

    private class SnsAdapter extends BaseAdapter implements View.OnClickListener {

        public SnsAdapter() {

        }

        @Override
        public int getCount() {
            return mSnsViewNames.length;
        }

        @Override
        public Object getItem(int position) {
            return mSnsViewNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in full except for the check mark, which is only changed
            // for networks flagged as logged in.
            String snsName = mSnsNames[position];
            if (convertView == null)
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.item_share_snslist, null);

            // The row is tagged with its position so updateSnsListItemState can find it again with
            // findViewWithTag.
            convertView.setTag(position);
            ImageView snslist_check = (ImageView) convertView
                    .findViewById(R.id.snslist_check);
            ImageView image_snsList = (ImageView) convertView
                    .findViewById(R.id.image_snsList);
            TextView text_snsList = (TextView) convertView
                    .findViewById(R.id.text_snsList);
            text_snsList.setText(mSnsViewNames[position]);
            View snslist_checkBox = convertView.findViewById(R.id.snslist_checkBox);
            // The checkbox carries its position too, because its click handler has no other way to
            // know its row.
            snslist_checkBox.setTag(position);
            snslist_checkBox.setOnClickListener(this);

            image_snsList.setImageResource(SnsUtils.getSnsLogoResId(snsName));

            // A login flag whose token is no longer available is corrected while binding: the mark
            // is hidden and the flag removed, so later clicks treat the network as logged out.
            if (SharedPrefsUtil.getBoolean(snsName, false)) {
                AbstractSns sns = SnsFactory.getSns(mActivity, snsName);
                if (!sns.isTokenAvailable()) {
                    snslist_check.setVisibility(View.GONE);
                    SharedPrefsUtil.remove(snsName);
                } else {
                    snslist_check.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.snslist_checkBox:
                // The tag was stored as an Integer and is read back through its string form.
                int position = Integer.parseInt(v.getTag().toString());
                final String snsName = SnsConfiguration.sns_names[position];
                final AbstractSns sns = SnsFactory.getSns(mActivity,
                        mSnsNames[position]);
                // if status is not login
                if (!SharedPrefsUtil.getBoolean(snsName, false)) {
                    sns.login(PopupInstantSetting.this, mActivity);
                    ((CheckBox) v).setChecked(false);
                } else {
                    // if status is login
                    commit(position);
                }
                break;
            }

        }
    }

    public interface OnDismissListener {
        public abstract void onDismiss();
    }

    /**
     * The row is found by its position tag among the views the ListView holds, and its check mark
     * is shown or hidden.
     */
    private void updateSnsListItemState(int position, boolean access_available) {
        View itemView = mSnsLV.findViewWithTag(position);
        ImageView snslist_check = (ImageView) itemView
                .findViewById(R.id.snslist_check);
        if (access_available)
            snslist_check.setVisibility(View.VISIBLE);
        else
            snslist_check.setVisibility(View.GONE);
    }

    @Override
    public void onOauthResult(final int snsId, boolean success) {
        final AbstractSns sns = SnsFactory.getSns(mActivity, snsId);
        if (success) {
            if (SharedPrefsUtil.getBoolean("follow_us", true))
                new Thread(){
                    @Override
                    public void run(){
                        sns.followUs();
                    }
                }.start();
            SharedPrefsUtil.saveBoolean(sns.getSnsName(), true);
            // The network name is mapped back to its list position to locate the row.
            int position = SnsUtils.getSnsPosition(sns.getSnsName());
            updateSnsListItemState(position, true);
        } else {
            ToastUtil.showResId(mActivity,
                    R.string.share_error_oauth_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            final int position, long id) {
        String snsName = SnsConfiguration.sns_names[position];
        final AbstractSns sns = SnsFactory.getSns(mActivity,
                mSnsNames[position]);
        if (SharedPrefsUtil.getBoolean(snsName, false)) {
            final String sName = snsName;
            DialogAlert dialog = new DialogAlert(mActivity, R.style.DialogStyle);
            dialog.setMessageText(R.string.share_dialog_logout);
            dialog.setPositiveText(R.string.common_ok);
            dialog.setNegativeText(R.string.common_cancel);
            dialog.setOnDialogListener(new DialogBase.OnDialogListener() {
                @Override
                public void onClick(int result, Dialog dialog) {
                    switch (result) {
                    case DialogBase.KResultPositive:
                        // Logout clears the token, the login flag and the row mark. If this
                        // network was the instant target, that selection is removed as well, so a
                        // stored id never points at a logged-out network.
                        sns.logout();
                        SharedPrefsUtil.remove(sName);
                        updateSnsListItemState(position, false);

                        // if this sns has been set as instant
                        // share, remove the related info
                        int instantSelection = SharedPrefsUtil
                                .getInt(
                                        "instant_current_selection",
                                        -1);
                        if (SnsUtils.getSnsIdByName(sName) == instantSelection)
                            SharedPrefsUtil
                                    .remove("instant_current_selection");
                        break;
                    default:
                        break;
                    }
                    // The dialog closes after either button.
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else {
            sns.login(this, mActivity);
        }
    }

}
