/*
 * Shows a centered dialog with friend, timeline and cancel buttons that share one image file and
 * its description through the Wechat singleton. Any button first closes the dialog. A share is
 * then refused with a toast if the file is too large, or an alert about an old WeChat version is
 * shown if the installed API falls short. The alert is built once and reused, and its positive
 * button opens WechatUtil.WECHAT_URI in a viewing activity. After the window gains focus, the
 * three buttons are given a common width.
 */
package milero.activity.wxapi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.util.ToastUtil;

import java.io.File;

import milero.activity.R;
import milero.dialog.DialogAlert;
import milero.dialog.DialogBase;

/**
 * 微信分享弹框
 * 
 * 
 */
public class WechatDialog extends Dialog implements View.OnClickListener {

	/** 分享到朋友的按钮 */
    private Button mFriendButn;
    
    /** 分享到朋友圈的按钮 */
    private Button mGroupButn;
    
    /** 取消按钮 */
    private Button mCancelButn;

    /** 微信分享功能 */
    private Wechat mWechat;

    /** 图片的路径 */
    private String imgPath;

    /** 分享的描述 */
    private String text;

    /**
     * Built on first need by showNotSupportDialog and reused on later calls.
     */
    private DialogAlert mDialogAlert;

    public WechatDialog(Context context, int theme, String imgPath, String text) {
        super(context, theme);
        this.imgPath = imgPath;
        this.text = text;
        init();
    }

    private void init() {
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.dialog_wecaht);
        mFriendButn = (Button) findViewById(R.id.butn_friend);
        mFriendButn.setOnClickListener(this);

        mGroupButn = (Button) findViewById(R.id.butn_group);
        mGroupButn.setOnClickListener(this);

        mCancelButn = (Button) findViewById(R.id.butn_cancel);
        mCancelButn.setOnClickListener(this);

        /**获得微信的单例实例**/
        mWechat = Wechat.getInstance(getContext());

        /**设置Dialog的布局位置**/
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        
        // Gravity and the wrap-content size take effect only once the attributes are written back
        // to the window.
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before any check, so a toast or the version alert appears with the
        // share dialog already gone.
        this.dismiss();
        
        /**获取图片的大小**/
        long filelong = (new File(imgPath)).length();
        switch (v.getId()) {
            case R.id.butn_friend:
                /**分享大小不能大于10MB**/
                if (filelong >= 10485760) {
                    ToastUtil.showResId(getContext(),
                            R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
                } else if (!mWechat.isWXAppSupportAPI()) {/**检测当前微信版本是否支持开放API**/
                    showNotSupportDialog();
                } else {
                    /**发送给朋友**/
                    mWechat.shareToFriend(imgPath, text);
                }
                break;
            // Timeline sharing compares the numeric API level with a fixed threshold, rather than
            // the boolean support check used for friends.
            case R.id.butn_group:
                if (filelong >= 10485760) {
                    ToastUtil.showResId(getContext(),
                            R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
                } else if (mWechat.getWXAppSupportAPI() < 0x21020001) {/**分享到朋友圈所需的最低微信API版本**/
                    showNotSupportDialog();
                } else {
                    /**发送到朋友圈**/
                    mWechat.shareToGroup(imgPath, text);
                }
                break;
            // Nothing more is needed here, because the dialog was already dismissed above.
            case R.id.butn_cancel:
                break;
            default:
                break;
        }
    }

    /**
     * 微信版本过低
     */
    private void showNotSupportDialog() {
        // Lazy creation means the message text and listener are set only once, however often the
        // alert is shown.
        if (mDialogAlert == null) {
            mDialogAlert = new DialogAlert(getContext(), R.style.DialogStyle);
            mDialogAlert.setMessageText(R.string.share_wechat_low_version);
            mDialogAlert.setOnDialogListener(new DialogBase.OnDialogListener() {
                @Override
                public void onClick(int which, Dialog dialog) {
                    switch (which) {
                        case DialogBase.KResultPositive:
                            Uri uri = Uri.parse(WechatUtil.WECHAT_URI);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Starts the viewer from the dialog's context with the URI parsed
                            // above.
                            getContext().startActivity(intent);
                            break;
                        default:
                            break;
                    }
                    // Both the positive button and any other choice close the alert.
                    mDialogAlert.dismiss();
                }
            });
        }
        mDialogAlert.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Widths are read on focus because the buttons have been measured by then; before layout,
        // getWidth can return 0.
        if (hasFocus) {
            // The casts assume that each button's parent is a LinearLayout.
            LinearLayout.LayoutParams lp_friendButn = (LinearLayout.LayoutParams) mFriendButn
                    .getLayoutParams();
            LinearLayout.LayoutParams lp_groupButn = (LinearLayout.LayoutParams) mGroupButn
                    .getLayoutParams();
            LinearLayout.LayoutParams lp_cancelButn = (LinearLayout.LayoutParams) mCancelButn
                    .getLayoutParams();
            // The cancel button's own width is ignored. If the friend button is 180 px and the
            // timeline button 240 px, all three become 240 px wide, and this repeats every time
            // the window regains focus.
            int length = Math.max(mFriendButn.getWidth(), mGroupButn.getWidth());

            lp_friendButn.width = length;
            lp_friendButn.gravity = Gravity.CENTER_HORIZONTAL;
            lp_groupButn.width = length;
            lp_groupButn.gravity = Gravity.CENTER_HORIZONTAL;
            lp_cancelButn.width = length;
            lp_cancelButn.gravity = Gravity.CENTER_HORIZONTAL;

            mFriendButn.setLayoutParams(lp_friendButn);
            mGroupButn.setLayoutParams(lp_groupButn);
            mCancelButn.setLayoutParams(lp_cancelButn);
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
