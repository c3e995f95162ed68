/*
 * Shows a full-width share popup over an anchor view and turns the user's pick into a share of the
 * current photo paths. The usual order is: construct, which builds the view and popup at once; set
 * the paths with setPhotoPath or setPhotoPaths; then call show. A click on a destination reports
 * one of the SHARE_FLAG values through OnShareListener.onPrepareToShare. startShare takes those
 * same values and runs the matching share routine. The instant-share account is read from shared
 * preferences and refreshed on each show and whenever the instant setting popup closes; release
 * drops the held references when the host is done.
 */
package milero.popup_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.DownLoader;
import com.downloader.DownloadTask;
import com.tools.WeakHandler;
import com.utils.MediaFile;
import com.utils.SharedPrefsUtil;
import app.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import milero.activity.ActivityHelper;
import milero.activity.R;
import milero.activity.share.ShareMultiActivity;
import milero.activity.wxapi.Wechat;
import milero.activity.wxapi.WechatUtil;
import milero.dialog.DialogAlert;
import milero.dialog.DialogBase;
import milero.dialog.DialogBase.OnDialogListener;
import milero.popup_dialog.PopupInstantSetting.OnDismissListener;
import milero.share.snsmanager.SnsConfiguration;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;

import wshz.share.utils.ShareTask;

public class SpecialPopupShare implements OnClickListener, Callback {

    /**
     * startShare accepts these values and ignores any other. onClick never reports
     * SHARE_FLAG_WECHAT_FRIEND, but startShare still handles it.
     */
    public static final int SHARE_FLAG_ALL = 0;
    public static final int SHARE_FLAG_INSTANT = 1;
    public static final int SHARE_FLAG_WECHAT_FRIEND = 2;
    public static final int SHARE_FLAG_WECHAT_GROUP = 3;
    public static final int SHARE_FLAG_MILIAO = 4;
    public static final int SHARE_FLAG_EMAIL = 5;

    /**
     * Every flag that onClick hands to onPrepareToShare is one startShare accepts, so a host can
     * pass it straight back. onCanceled is reported only for the cancel button, not for back-key
     * or outside-touch dismissal.
     */
    public interface OnShareListener {
        public void onPrepareToShare(int shareType);
        public void onCanceled();
    }

    private View mAnchor;
    private PopupWindow mPopup;
    private Activity mActivity;
    private OnShareListener mListener;
    private PopupInstantSetting mInstantSettingPopup;
    
    private TextView mInstantShareNameTV;

    /**
     * This is a private list that the setters clear and refill, so an earlier selection never
     * lingers. The mail and instant routines use every entry. The wechat, miliao routines use only
     * element 0, so they need at least one path.
     */
    private ArrayList<String> mPhotoPaths = new ArrayList<String>();
    /**
     * Null means no usable instant account. In that case a click on the instant entry opens the
     * account setting popup instead of reporting a share.
     */
    private String mInstantAccount;
    private View mRootView;
    private View mWechatGroupShare;
    private View mMailShare;
    private View mMiliaoShare;
    private View mWechatFriendsShare;
    
    /**
     * Built with this object as its Callback. A delayed message sent after the instant setting
     * popup closes lands in handleMessage, which shows this popup again.
     */
    private Handler mHandler;
    
    /**
     * Everything is built right away, so anchor and act must be non-null here. Nothing is
     * displayed until show is called.
     */
    public SpecialPopupShare(View anchor, Activity act) {
        mAnchor = anchor;
        mActivity = act;
        
        init();
    }
    
    public void setAnimationStyle(int style) {
        mPopup.setAnimationStyle(style);
    }
    
    /**
     * Copies the elements, so later changes to the caller's list do not affect what gets shared.
     */
    public void setPhotoPaths(ArrayList<String> photoPaths) {
        this.mPhotoPaths.clear();
        this.mPhotoPaths.addAll(photoPaths);
    }
    
    public void setPhotoPath(String photo) {
        this.mPhotoPaths.clear();
        this.mPhotoPaths.add(photo);
    }
    
    public void setShareListener(OnShareListener listener) {
        mListener = listener;
    }
    
    /**
     * Remembered so that handleMessage and the instant setting popup show at the same gravity as
     * the last show call.
     */
    private int mGravity;
    /**
     * preShow runs on every show, so changes to the paths, the locale or the selected account
     * since construction are picked up. The popup is placed with zero x and y offsets.
     */
    public void show(int gravity) {
        this.mGravity = gravity;
        preShow();
        mPopup.showAtLocation(mAnchor, gravity, 0, 0);
    }
    
    /**
     * Returns true only when getPackageInfo finds the package. The swallowed exception leaves pi
     * null, which yields false.
     */
    private boolean isTStoreAvailable() {
        boolean ret = true;

        PackageManager pm = mActivity.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo("com.skt.skaf.A000Z00040", 0);
        } catch (NameNotFoundException e) {
        }

        if (pi == null) {
            ret = false;
        }

        return ret;
    }
    
    private void preShow() {
        // hide the wechat group entry when multiple photos are selected or T store is installed
        if (mPhotoPaths.size() > 1 || isTStoreAvailable()) {
            mWechatGroupShare.setVisibility(View.GONE);
        } else {
            mWechatGroupShare.setVisibility(View.VISIBLE);
        }

        // Locale.CHINA is zh_CN, so only that exact locale shows the miliao entry and hides mail.
        // For example, zh_TW or en_US show mail instead.
        Configuration config = mActivity.getResources().getConfiguration();
        if ( config.locale.equals(Locale.CHINA) ) {
            mMailShare.setVisibility(View.GONE);
            mMiliaoShare.setVisibility(View.VISIBLE);
        } else {
            mMailShare.setVisibility(View.VISIBLE);
            mMiliaoShare.setVisibility(View.GONE);
        }

        prepareInstantShare();
    }

    /**
     * The order matters. prepareView must run first because preparePopup uses mRootView as the
     * content view, and prepareInstantShare writes into mInstantShareNameTV.
     */
    private void init() {
        mHandler = new WeakHandler(this);
        prepareView();
        preparePopup();
        prepareInstantShare();
    }
    
    /**
     * After this, show, onClick and the share routines would dereference null fields, so the
     * object must not be used again. Clearing the dismiss listener stops the setting popup from
     * calling back into prepareInstantShare and scheduling a reshow.
     */
    public void release() {
        mAnchor = null;
        mActivity = null;
        mPopup = null;
        if (mInstantSettingPopup != null) {
            mInstantSettingPopup.setOnDismissListener(null);
        }
        mInstantSettingPopup = null;
    }
    
    /**
     * The message content is ignored. Any message reshows the popup at the remembered gravity, and
     * returning true marks it handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        mPopup.showAtLocation(mAnchor, mGravity, 0, 0);
        return true;
    }

    /**
     * Focusable lets key events reach the root view's back-key listener. Outside touches are
     * delivered to the root view, where its touch listener dismisses the popup.
     */
    private void preparePopup() {
        mPopup = new PopupWindow(mAnchor.getContext());
        mPopup.setBackgroundDrawable(null);
        mPopup.setFocusable(true);
        mPopup.setTouchable(true);
        mPopup.setOutsideTouchable(true);
        mPopup.setWidth(LayoutParams.MATCH_PARENT);
        mPopup.setHeight(LayoutParams.WRAP_CONTENT);
        mPopup.setContentView(mRootView);
    }
    
    /**
     * The view is inflated without a parent and attached only through preparePopup.
     */
    private void prepareView() {
        mRootView = View.inflate(mActivity.getApplicationContext(), R.layout.popup_share, null);
        mRootView.setFocusableInTouchMode(true);
        mRootView.setFocusable(true);
        mRootView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // The back key is consumed whether or not the popup is showing, so it never
                // reaches other handlers while this view has focus.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mPopup.isShowing()) {
                        mPopup.dismiss();
                    }
                    ret = true;
                }
                return ret;
            }
        });
        mRootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // Coordinates are relative to the root view, so any value outside zero to width or
                // height means the press landed outside the popup content. Only ACTION_DOWN
                // triggers the dismiss.
                int x = (int) event.getX();
                int y = (int) event.getY();
                if ( (event.getAction() == MotionEvent.ACTION_DOWN) &&
                     (x < 0 || x >= mRootView.getWidth() || y < 0 || y >= mRootView.getHeight()) ) {
                    mPopup.dismiss();
                    ret = true;
                }
                return ret;
            }
        });
        
        // 推送分享
        View friendsShare = mRootView.findViewById(R.id.friends_share);
        friendsShare.setOnClickListener(this);
        
        // 即时分享
        View instantShare = mRootView.findViewById(R.id.instant_share);
        instantShare.setOnClickListener(this);
        mInstantShareNameTV = (TextView) mRootView.findViewById(R.id.instant_share_name);
        View instantShareSetting = mRootView.findViewById(R.id.instant_share_setting);
        instantShareSetting.setOnClickListener(this);

        // 微信朋友圈分享
        mWechatGroupShare = mRootView.findViewById(R.id.wechat_group_share);
        mWechatGroupShare.setOnClickListener(this);

        // 邮件分享
        mMailShare = mRootView.findViewById(R.id.mail_share);
        mMailShare.setOnClickListener(this);
        
        // 米聊分享
        mMiliaoShare = mRootView.findViewById(R.id.miliao_share);
        mMiliaoShare.setOnClickListener(this);

        // 取消分享
        View cancelButn = mRootView.findViewById(R.id.popup_cancel);
        cancelButn.setOnClickListener(this);
    }
    
    /**
     * -1 is the default when no selection has been stored. The account counts only if the id is
     * set and its token is available. The label is looked up in sns_viewNames by the position of
     * the account's name. Otherwise the generic label is shown and the account is cleared.
     */
    private void prepareInstantShare() {
        int currentId = SharedPrefsUtil.getInt("instant_current_selection", -1);
        
        // 确定这个账号存在且token有效
        if ( (currentId != -1) && SnsFactory.getSns(mActivity.getApplicationContext(), currentId).isTokenAvailable() ) {
            mInstantAccount = SnsUtils.getSnsNameById(currentId);
            mInstantShareNameTV.setText(SnsConfiguration.sns_viewNames[SnsUtils.getSnsPosition(mInstantAccount)]);
        } else { // the instant share account is not available
            mInstantShareNameTV.setText(R.string.share_instant);
            mInstantAccount = null;
        }
    }
    
    /**
     * Cancel and push share notify first and then dismiss. Instant share with an account only
     * notifies, and shareToInstant dismisses later. The wechat and miliao entries dismiss first
     * and notify only if the target app checks pass. Mail notifies unconditionally.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.popup_cancel:
            {
                if (mListener != null) {
                    mListener.onCanceled();
                }
                mPopup.dismiss();
            }
            break;
        case R.id.friends_share:
            {
                if (mListener != null) {
                    mListener.onPrepareToShare(SHARE_FLAG_ALL);
                }
                mPopup.dismiss();
            }
            break;
        case R.id.instant_share:
            {
                if (mInstantAccount != null) {
                    if (mListener != null) {
                        mListener.onPrepareToShare(SHARE_FLAG_INSTANT);
                    }
                } else {
                    settingInstantAccount();
                }
            }
            break;
        case R.id.instant_share_setting:
            {
                settingInstantAccount();
            }
            break;
        case R.id.wechat_group_share:
            {
                mPopup.dismiss();

                if ( prepareForWechat() ) {
                    mListener.onPrepareToShare(SHARE_FLAG_WECHAT_GROUP);
                }
            }
            break;
        case R.id.miliao_share:
            {
                mPopup.dismiss();

                if ( prepareForMilio() ) {
                    mListener.onPrepareToShare(SHARE_FLAG_MILIAO);
                }
            }
            break;
        case R.id.mail_share:
            {
                mPopup.dismiss();
                
                mListener.onPrepareToShare(SHARE_FLAG_EMAIL);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Each flag maps to exactly one routine. An unknown value does nothing.
     */
    public void startShare(int shareFlag) {
        switch (shareFlag) {
        case SHARE_FLAG_ALL:
            shareToAll();
            break;
        case SHARE_FLAG_INSTANT:
            shareToInstant();
            break;
        case SHARE_FLAG_WECHAT_GROUP:
            shareToWechatGroup();
            break;
        case SHARE_FLAG_WECHAT_FRIEND:
            shareToWechatFriends();
            break;
        case SHARE_FLAG_MILIAO:
            shareViaMiliao();
            break;
        case SHARE_FLAG_EMAIL:
            shareViaMail();
            break;
        }
    }
    
    /**
     * Builds one task per path, each with the instant account and an empty string. The last
     * argument is the current time in milliseconds as text, so tasks built within the same
     * millisecond carry equal values. With no paths, nothing is started.
     */
    private void shareToInstant() {
        mPopup.dismiss();
        
        ArrayList<ShareTask> taskList = new ArrayList<ShareTask>();
        for(String path : mPhotoPaths) {
            ShareTask task = new ShareTask(path,
                    mInstantAccount,
                    "", 
                    String.valueOf(System.currentTimeMillis()));
            taskList.add(task);
        }
        
        if(taskList.size() > 0) {
            SnsUtils.startShare(taskList, mActivity.getApplicationContext());
        }
    }
    
    /**
     * Existing ShareMultiActivity instances are finished first, so the new one replaces them. The
     * whole path list travels under the extra key "image_paths".
     */
    private void shareToAll() {
        ActivityHelper.finishActivitiesOfClass(ShareMultiActivity.class);
        Intent intent = new Intent(mActivity.getApplicationContext(), ShareMultiActivity.class);
        intent.putStringArrayListExtra("image_paths", this.mPhotoPaths);
        mActivity.startActivity(intent);
    }
    
    /**
     * Uses the same installed-package lookup as isTStoreAvailable. When the package is missing,
     * the prompt dialog is shown and false is returned, so onClick does not notify the listener.
     */
    private boolean prepareForMilio() {
        boolean ret = false;

        PackageInfo pi = null;
        try {
            pi = mActivity.getPackageManager().
                        getPackageInfo("com.xiaomi.channel", 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        if ( pi != null ) { // 如果米聊已经安装
            ret = true;
        } else { // not installed, then show dialog
            showMiliaoUnavailableDialog();
        }

        return ret;
    }

    /**
     * Only the first path is sent. setPackage limits delivery to that one app, and the flag starts
     * it in a new task.
     */
    private void shareViaMiliao() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.setPackage("com.xiaomi.channel");
        Uri uri = Uri.fromFile(new File(mPhotoPaths.get(0)));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(share);
    }

    /**
     * The dialog is built on the application context. A positive answer queues a download to the
     * temp path with a display name and icon path. Any answer dismisses the dialog.
     */
    private void showMiliaoUnavailableDialog() {
        final DialogAlert dialog = new DialogAlert(
                mActivity.getApplicationContext(), R.style.DialogStyle);
        dialog.setMessageText(R.string.share_miliao_unavailable_msg);
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onClick(int which, Dialog dialog) {
                if ( which == DialogBase.KResultPositive ) { // 如果点击了确定，则下载米聊
                    Uri uri = Uri.parse("https://mi1.cc/down302?c=4051_2_android");
                    
                    DownLoader downLoader = DownLoader.getSington(mActivity.getApplicationContext());
                    
                    downLoader.addTask(new DownloadTask(uri.toString(), MediaFile.getTempPath()+"MiLiao.apk", 
                            mActivity.getString(R.string.share_miliao), "popularize/icons/icon_miliao.png"));
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The main popup is closed while the setting popup is open. The setting popup is created only
     * once and reused with the same animation style. When it closes, the account label is
     * refreshed, then the main popup reappears 300 ms later through mHandler.
     */
    private void settingInstantAccount() {
        mPopup.dismiss();
        
        if(mInstantSettingPopup == null) {
            mInstantSettingPopup = new PopupInstantSetting(mAnchor, mActivity);
            mInstantSettingPopup.setAnimationStyle(mPopup.getAnimationStyle());
            mInstantSettingPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    prepareInstantShare();

                    mHandler.sendEmptyMessageDelayed(0, 300);
                }
            });
        }
        mInstantSettingPopup.show(mGravity);
    }
    
    /**
     * Installation is checked before API support, so each failure shows its own message. Only when
     * both pass does the method return true.
     */
    private boolean prepareForWechat() {
        boolean ret = false;
        
        Wechat wechat = Wechat.getInstance(mActivity.getApplicationContext());
        if ( !WechatUtil.isWechatAvailable(mActivity.getApplicationContext()) ) { 
            showWechatNotSupportDialog(R.string.share_wechat_unavailable);
        }
        else if (!wechat.isWXAppSupportAPI()) {
            showWechatNotSupportDialog(R.string.share_wechat_low_version);
        }
        else { 
            ret = true;
        }

        return ret;
    }

    private void shareToWechatFriends() {
        String imgPath = mPhotoPaths.get(0);
        File photo = new File(imgPath);
        // 10*1024*1024 is 10,485,760 bytes. The toast only informs the user, and the share call
        // below runs in either case. A missing file has length 0, so no toast is shown for it.
        if ( photo.length() >= ( 10*1024*1024 ) ) {
            ToastUtil.showResId(mActivity, R.string.share_wechat_file_too_large, 
                        Toast.LENGTH_LONG);
        }

        Wechat.getInstance(mActivity.getApplicationContext()).shareToFriend(imgPath, "");
    }
    
    private void shareToWechatGroup() {
        String imgPath = mPhotoPaths.get(0);
        File photo = new File(imgPath);
        if ( photo.length() >= ( 10*1024*1024 ) ) {
            ToastUtil.showResId(mActivity.getApplicationContext(), 
                        R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
        }

        Wechat.getInstance(mActivity.getApplicationContext()).shareToGroup(imgPath, "");
    }
    
    /**
     * A positive answer opens the fixed URI with a VIEW intent. Any answer dismisses the dialog.
     */
    private void showWechatNotSupportDialog(int msgId) {
        final DialogAlert dialog = new DialogAlert(
                mActivity.getApplicationContext(), R.style.DialogStyle);
        dialog.setMessageText(msgId);
        dialog.setOnDialogListener(new OnDialogListener() {
            @Override
            public void onClick(int which, Dialog dialog) {
                if ( which == DialogBase.KResultPositive ) { // 如果点击了确定，则仍去腾讯网下载
                    Uri uri = Uri.parse("http://hk.qq.com/r/288");

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    /**
     * Each path becomes a file Uri, so the order of attachments follows mPhotoPaths.
     */
    private void shareViaMail() {
        ArrayList<Uri> imageUris=new ArrayList<Uri>();
        for(String path :mPhotoPaths){
            Uri uri=Uri.fromFile(new File(path));
            imageUris.add(uri); 
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "From MileRo");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        // Matching activities are kept only if their package name contains "mail" or equals the
        // one exact name checked. Each kept one gets its own copy of the intent pinned to that
        // package.
        PackageManager pm = mActivity.getPackageManager();
        List<ResolveInfo> infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<Intent> targetedEmailIntents = new ArrayList<Intent>();
        for (ResolveInfo ri : infoList)    {
            String packageName = ri.activityInfo.packageName;

            if( packageName.contains("mail") || packageName.equals("com.google.android.gm") ) {
                Intent targeted = new Intent(intent).setPackage(packageName);
                targetedEmailIntents.add(targeted);
            }
        }

        // With no kept activity, only a toast is shown.
        if ( targetedEmailIntents.size() == 0 ) {
            ToastUtil.showResId(mActivity.getApplicationContext(),
               R.string.setting_no_mail_client, Toast.LENGTH_LONG);
        }
        else {
            // The first targeted intent becomes the chooser's main entry and the rest become
            // initial intents. Removing the first avoids listing it twice. For example, three
            // matches give one main entry and two extra ones.
            Intent chooserIntent = Intent.createChooser(targetedEmailIntents.remove(0), mActivity.getResources().getString(R.string.share_via_mail));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedEmailIntents.toArray(new Parcelable[] {}));
            mActivity.startActivity(chooserIntent);
        }
    }
}
