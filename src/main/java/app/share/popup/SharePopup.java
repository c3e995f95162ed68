/*
 * Builds a full-screen share sheet inside a SharePopupWindow, fills it with direct-share and
 * network icons, and turns one tap into one share action. onClick records the tapped view and its
 * id, checks the network and app availability for direct targets, and starts the slide-out
 * animation. When that ends, dismissHandler closes the window and, unless a cancel view was
 * tapped, sends 9999 to resultHandler. performAction then acts on the stored lastClickId and
 * clickedView, so it does useful work only after such a click. setImagePath has to supply the
 * image before any share method runs, and parentView is hidden while the sheet shows.
 */
package app.share.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.util.ApplicationUtils;
import app.util.FileUriHelper;
import app.util.ToastUtil;

import com.talmetec.AnalyticsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import milero.activity.R;
import milero.activity.AlbumActivity;
import milero.activity.AutoReviewActivity;
import milero.activity.EditActivity;
import milero.activity.capture.DisplayUtil;
import milero.activity.share.ShareMultiActivity;
import milero.activity.wxapi.WechatInstallChecker;
import milero.activity.wxapi.WechatShareHelper;
import milero.gallery.NewGalleryActivity;
import milero.share.ShareLinearLayout;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;

public class SharePopup implements View.OnClickListener {
    private Activity activity;
    private String imagePath;
    private View rootView;
    private SharePopupWindow popupWindow;
    private View anchorView;
    private ViewGroup parentView;
    private ShareLinearLayout directShareLayout;
    private ShareLinearLayout moreShareLayout;
    private LinearLayout backgroundLayout;
    private LinearLayout multiShareLayout;
    private LinearLayout cancelLayout;
    private View clickedView;
    private Button cancelButton;
    private Button moreButton;
    /**
     * Parallel to directPackages by index; both are used when ApplicationUtils.isLocaleInList() is
     * true.
     */
    private int[] directIcons = new int[]{
            R.drawable.share_direct_qq,
            R.drawable.share_direct_wechat,
            R.drawable.share_direct_moments,
            R.drawable.share_direct_instagram,
            R.drawable.share_direct_whatsapp,
            R.drawable.share_direct_email
    };
    /**
     * Tags for the direct icons, compared by index elsewhere. Entries 1, 2 and 5 get their own
     * branches in onClick and performAction, while the others are used as package names for
     * getPackageInfo and shareToPackage.
     */
    private String[] directPackages = new String[]{
            "com.tencent.mobileqq",
            "com.tencent.mm.friends",
            "com.tencent.mm.group",
            "com.instagram.android",
            "com.whatsapp",
            "com.mail"
    };
    /**
     * The same icons in another order for other locales. directPackagesOrdered holds the same
     * strings in matching order, so the index checks against directPackages still identify each
     * tag.
     */
    private int[] directIconsOrdered = new int[]{
            R.drawable.share_direct_instagram, // Instagram
            R.drawable.share_direct_whatsapp, // WhatsApp
            R.drawable.share_direct_email, // Email
            R.drawable.share_direct_qq, // QQ
            R.drawable.share_direct_wechat, // WeChat
            R.drawable.share_direct_moments, // Moments
    };
    private String[] directPackagesOrdered = new String[]{
            "com.instagram.android",     // Instagram
            "com.whatsapp",              // WhatsApp
            "com.mail",                  // Email
            "com.tencent.mobileqq",      // QQ
            "com.tencent.mm.friends",    // WeChat
            "com.tencent.mm.group",      // Moments
    };
    /**
     * Parallel to snsNames. Locales in the list show entries 0 and 1, and other locales show
     * entries 2 and 3.
     */
    private int[] snsIcons = new int[]{
            R.drawable.share_popup_sina,
            R.drawable.share_popup_tencent,
            R.drawable.share_popup_facebook,
            R.drawable.share_popup_twitter
    };
    private String[] snsNames = new String[]{
            "sina",
            "tencent",
            "facebook",
            "twitter"
    };
    private Handler resultHandler;
    /**
     * Id of the last clicked view, read by performAction; it is 0 until the first click.
     */
    private int lastClickId = 0;
    /**
     * True while the slide-out runs; during that time the back key is not consumed.
     */
    private boolean animating = false;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds SharePopup. Message 1 comes only from the end of the dismiss animation.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
                // No recorded tap, as when the back key closes the sheet before any click, means
                // no result is reported.
                if (clickedView == null) {
                    return;
                }
                int id = clickedView.getId();
                // A cancel tap closes the sheet without notifying resultHandler; every other
                // recorded tap sends 9999.
                if (id == R.id.share_popup_cancel_layout || id == R.id.share_cancel_button) return;
                if (resultHandler != null)
                    resultHandler.sendEmptyMessage(9999);
            }
        }
    };

    /**
     * Logs an analytics event naming the host activity type, and any unlisted type is logged as
     * collage.
     */
    public SharePopup(View anchorView, ViewGroup container, Activity activity, Handler resultHandler) {
        this.resultHandler = resultHandler;
        this.anchorView = anchorView;
        this.parentView = container;
        this.activity = activity;
        if (activity instanceof AlbumActivity) {
            AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "gallery");
        } else if (activity instanceof AutoReviewActivity) {
            AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "preview");
        } else if (activity instanceof EditActivity) {
            AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "edit");
        } else if (activity instanceof NewGalleryActivity) {
            AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "check");
        } else {
            AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "collage");
        }
        // initViews must run first, because initPopup uses rootView and attaches animations to
        // backgroundLayout and cancelLayout, all of which are created there.
        this.initViews();
        this.initPopup();
    }

    private void initViews() {
        this.rootView = View.inflate(this.activity, R.layout.popup_share, null);
        // Alpha 160 of 255 dims the screen behind the sheet; startDismissAnimation drops it to 0.
        this.rootView.getBackground().setAlpha(160);
        this.backgroundLayout = this.rootView.findViewById(R.id.share_popup_background);
        // onClick returns early for this layout, so a tap on it neither closes the sheet nor
        // records clickedView.
        this.backgroundLayout.setOnClickListener(this);
        this.cancelLayout = this.rootView.findViewById(R.id.share_popup_cancel_layout);
        // Focus on rootView lets its key listener receive the back key.
        this.rootView.setFocusableInTouchMode(true);
        this.rootView.setFocusable(true);
        this.directShareLayout = this.rootView.findViewById(R.id.share_direct_layout);
        this.directShareLayout.setListener(this);
        this.multiShareLayout = this.rootView.findViewById(R.id.share_multi_layout);
        this.multiShareLayout.setOnClickListener(this);
        this.moreShareLayout = this.rootView.findViewById(R.id.share_more_layout);
        this.moreShareLayout.setListener(this);
        this.cancelLayout.setOnClickListener(this);
        this.rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only BACK is handled. It is consumed and starts the dismiss unless an animation
                // is already running, in which case it falls through unhandled.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                } else {
                    if (!animating) {
                        dismissWithAnimation();
                        return true;
                    }
                }
                return false;
            }
        });
        this.updateShareIcons();
        this.moreButton = this.rootView.findViewById(R.id.share_more_button);
        this.cancelButton = this.rootView.findViewById(R.id.share_cancel_button);
        this.moreButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
    }

    private void startDismissAnimation() {
        // The dim is cleared immediately; the window itself stays until onAnimationEnd sends
        // message 1.
        rootView.getBackground().setAlpha(0);
        Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_bottom);
        this.backgroundLayout.setAnimation(animation);
        this.backgroundLayout.setVisibility(View.GONE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closing goes through dismissHandler so the window disappears only after the
                // slide-out finishes.
                dismissHandler.sendEmptyMessage(1);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    private void shareImage() {
        // Does nothing when no image path is set; the chooser title is the activity's title.
        if (this.imagePath != null) {
            Uri uri = FileUriHelper.getFileUri(new File(this.imagePath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.activity.getResources().getString(R.string.share));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            this.activity.startActivity(Intent.createChooser(intent, this.activity.getTitle()));
        }
    }

    private void shareToWeChat() {
        if (this.imagePath != null) {
            WechatShareHelper wxHelper = WechatShareHelper.getInstance(this.activity);
            File imgFile = new File(this.imagePath);
            // 10 * 1024 * 1024 is 10,485,760 bytes, and a file of exactly that size is rejected
            // too. A missing file reports length 0, so it passes this check.
            if (imgFile.length() >= 10 * 1024 * 1024) {
                ToastUtil.showResId(this.activity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
                return;
            }
            if (!wxHelper.isWXAppInstalled()) {
                ToastUtil.showResId(this.activity, R.string.share_wechat_low_version, Toast.LENGTH_LONG);
                return;
            }
            // The sheet starts closing only after both checks pass, so a failed check leaves it
            // open behind its toast.
            this.dismissWithAnimation();
            wxHelper.shareImage(this.imagePath, "");
        }
    }

    private void shareToMoments() {
        if (this.imagePath != null) {
            WechatShareHelper wxHelper = WechatShareHelper.getInstance(this.activity);
            File imgFile = new File(this.imagePath);
            if (imgFile.length() >= 10 * 1024 * 1024) {
                ToastUtil.showResId(this.activity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
                return;
            }
            // Rejects the share, with the low-version message, when the helper's reported support
            // value is below the fixed threshold.
            if (wxHelper.getSupportedContentType() < 0x21020001) {
                ToastUtil.showResId(this.activity, R.string.share_wechat_low_version, Toast.LENGTH_LONG);
                return;
            }
            wxHelper.shareImageFile(this.imagePath, "");
        }
    }

    /**
     * Reads imagePath without a null check, so a path must already be set.
     */
    private void sendFeedbackEmail() {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // A single image still goes into a list, because ACTION_SEND_MULTIPLE takes EXTRA_STREAM
        // as an ArrayList of Uris.
        imageUris.add(FileUriHelper.getFileUri(new File(this.imagePath)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "MileRo For Android - Feedback");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        String recipient = "support@feedback.example";
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_TEXT, buildFeedbackText());
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        for (ResolveInfo res : matches) {
            String packageName = res.activityInfo.packageName;
            // Keeps only resolved apps whose package name contains mail or equals the one exact
            // name listed, each as its own copy of the intent pinned to that package.
            if ((packageName.contains("mail") || packageName.equals("com.google.android.gm"))) {
                targetedShareIntents.add(new Intent(intent).setPackage(packageName));
            }
        }

        if (targetedShareIntents.size() == 0) {
            ToastUtil.showResId(activity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
        } else {
            // The first targeted intent becomes the chooser's base and the rest go in
            // EXTRA_INITIAL_INTENTS. With three matches, one is the base and two are extras.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), this.activity.getResources().getString(R.string.share_via_mail));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            activity.startActivity(chooserIntent);
        }
    }

    @Override
    public void onClick(View v) {
        // The id is stored before any check, so even an ignored or rejected tap replaces the
        // previous lastClickId while clickedView keeps its old value.
        lastClickId = v.getId();
        if (lastClickId == R.id.share_popup_background) {
            return;
        }
        // 100000 is the id shared by every direct icon; the tag tells which one was tapped.
        if (lastClickId == 100000) {
            // Network type 0 stops the tap before any dismissal.
            if (ShareUtils.getNetworkType(activity) == 0) {
                ToastUtil.showResId(activity, R.string.networkError, Toast.LENGTH_SHORT);
                return;
            }
            String packageName = v.getTag().toString();
            if (packageName.equals(directPackages[1]) || packageName.equals(directPackages[2])) {
                if (!WechatInstallChecker.isWeChatInstalled(activity)) {
                    ToastUtil.showResId(activity, R.string.app_not_install, Toast.LENGTH_LONG);
                    return;
                }
            } else if (packageName.equals(directPackages[5])) {
                // Only checks that some mail client can take the email; sendFeedbackEmail builds
                // it again when performAction runs.
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "MileRo For Android - Feedback");
                String recipient = "support@feedback.example";
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                intent.putExtra(Intent.EXTRA_TEXT, buildFeedbackText());
                PackageManager pm = activity.getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                for (ResolveInfo res : matches) {
                    String p = res.activityInfo.packageName;
                    if ((p.contains("mail") || p.equals("com.google.android.gm"))) {
                        targetedShareIntents.add(new Intent(intent).setPackage(p));
                    }
                }
                if (targetedShareIntents.size() == 0) {
                    ToastUtil.showResId(activity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
                    return;
                }
            } else {
                PackageInfo info = null;
                try {
                    // Any other tag must be an installed package, or the tap is rejected with a
                    // toast.
                    info = activity.getPackageManager().getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (info == null) {
                    ToastUtil.showResId(activity, R.string.app_not_install, Toast.LENGTH_LONG);
                    return;
                }
            }
        }

        // The flag is set before the animation starts so the back key cannot start a second
        // dismissal. If the window is not showing, it stays false and nothing closes.
        this.animating = false;
        if (popupWindow.isShowing()) {
            this.animating = true;
            dismissWithAnimation();
        }

        // Assigned after the dismiss starts, which still comes before dismissHandler's message
        // because that arrives only at the end of the animation.
        clickedView = v;
    }

    private String buildFeedbackText() {
        // The version line is left out if looking up the app's own package fails; the model and
        // prompt lines always follow.
        StringBuffer sb = new StringBuffer();
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            sb.append("Version:" + info.versionName + '\n');
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append("Device Model:" + Build.MODEL + '\n');
        sb.append("Please enter your feedback regarding the MileRo Application for " +
                "Andriod. Thank you!\n");
        sb.append("-------------------------------------------------------------------------------------------\n");
        return sb.toString();
    }

    private void initPopup() {
        // Sized MATCH_PARENT both ways so rootView covers the screen, and focusable so the back
        // key reaches rootView's key listener.
        this.popupWindow = new SharePopupWindow(this.anchorView.getContext());
        this.popupWindow.setBackgroundDrawable(null);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The slide-in and push-in animations are attached here and play when the content is first
        // shown.
        Animation bkgAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_bottom);
        this.backgroundLayout.setAnimation(bkgAnimation);
        Animation cnlAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.push_bottom_in);
        this.cancelLayout.setAnimation(cnlAnimation);
        this.popupWindow.setContentView(this.rootView);
    }

    public void dismissWithAnimation() {
        // Does nothing when the window is absent or hidden, so repeated calls after closing have
        // no effect.
        if (null != this.popupWindow && this.popupWindow.isShowing()) {
            this.startDismissAnimation();
        }
    }

    public void updateShareIcons() {
        // Icons are created in code. Direct ones are 42 dp, equally weighted, use id 100000 and
        // are tagged with their package key. Network ones are 27 dp, use id 100001 and get a left
        // margin in raw pixels (8 or 20).
        if (ApplicationUtils.isLocaleInList()) {
            for (int i = 0; i < this.directIcons.length; i++) {
                ImageView iv = new ImageView(this.activity);
                iv.setImageResource(this.directIcons[i]);
                iv.setId(100000);
                iv.setTag(this.directPackages[i]);
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(this.activity, 42f), DisplayUtil.dipToPx(this.activity, 42f));
                ((LinearLayout.LayoutParams) lp).weight = 1;
                iv.setLayoutParams(lp);
                this.directShareLayout.addItem(iv, true);
            }

            // snsIcons.length - 2 is 2, so only entries 0 and 1 are added.
            for (int j = 0; j < this.snsIcons.length - 2; j++) {
                ImageView iv = new ImageView(this.activity);
                iv.setImageResource(this.snsIcons[j]);

                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(this.activity, 27f), DisplayUtil.dipToPx(this.activity, 27f));
                ((LinearLayout.LayoutParams) lp).leftMargin = 8;
                iv.setId(100001);
                iv.setLayoutParams(lp);
                String sns = this.snsNames[j];
                // An icon is enabled only when its target reports support state 1.
                if (ShareTargetFactory.getByName(this.activity, sns).getSupportState() == 1) {
                    iv.setEnabled(true);
                } else {
                    iv.setEnabled(false);
                }
                this.moreShareLayout.addItem(iv, true);
            }
        } else {
            for (int i = 0; i < directIconsOrdered.length; i++) {
                ImageView iv = new ImageView(this.activity);
                iv.setImageResource(directIconsOrdered[i]);
                iv.setId(100000);
                iv.setTag(directPackagesOrdered[i]);
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(this.activity, 42f), DisplayUtil.dipToPx(this.activity, 42f));
                ((LinearLayout.LayoutParams) lp).weight = 1;
                iv.setLayoutParams(lp);
                this.directShareLayout.addItem(iv, true);
            }

            // Starting at 2 adds entries 2 and 3 for these locales.
            for (int j = 2; j < this.snsIcons.length; j++) {
                ImageView iv = new ImageView(this.activity);
                iv.setImageResource(this.snsIcons[j]);
                iv.setId(100001);
                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(this.activity, 27f), DisplayUtil.dipToPx(this.activity, 27f));
                ((LinearLayout.LayoutParams) lp).leftMargin = 20;
                iv.setLayoutParams(lp);
                String sns = this.snsNames[j];
                if (ShareTargetFactory.getByName(this.activity, sns).getSupportState() == 1) {
                    iv.setEnabled(true);
                } else {
                    iv.setEnabled(false);
                }
                this.moreShareLayout.addItem(iv, true);
            }
        }
    }

    public void show() {
        // Shown at the bottom of the anchor's window with offset 0, 0; SharePopupWindow hides
        // parentView as it appears.
        this.popupWindow.showAtLocation(this.anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Dispatches on the id stored by the last onClick. After any branch, the default included, an
     * AutoReviewActivity host is finished.
     */
    public void performAction() {
        switch (this.lastClickId) {
            case 100000:
                this.lastClickId = 100000;
                if (clickedView != null) {
                    // Tags 1, 2 and 5 go to their own helpers. Every other direct tag is shared
                    // through shareToPackage and logged as entry 0, entry 3, or otherwise under
                    // the last label.
                    if (this.directPackages[1].equals(clickedView.getTag().toString())) {
                        AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "wechat");
                        this.shareToWeChat();
                    } else if (this.directPackages[2].equals(clickedView.getTag().toString())) {
                        AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "friend");
                        this.shareToMoments();
                    } else if (this.directPackages[5].equals(clickedView.getTag().toString())) {
                        AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "email");
                        this.sendFeedbackEmail();
                    } else {
                        if (this.directPackages[0].equals(clickedView.getTag().toString())) {
                            AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "qq");
                        } else if (clickedView.getTag().toString().equals(this.directPackages[3])) {
                            AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "instagram");
                        } else {
                            AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "whatsapp");
                        }
                        if (clickedView.getTag() != null) {
                            this.shareToPackage(clickedView.getTag().toString());
                        }

                    }
                }
                break;
            // Network icons take the multi-share path: both open ShareMultiActivity with a
            // one-element list under image_paths.
            case 100001:
            case R.id.share_multi_layout:
                if (this.imagePath != null) {
                    Intent intent1 = new Intent(this.activity, ShareMultiActivity.class);
                    ArrayList<String> paths = new ArrayList<String>();
                    paths.add(this.imagePath);
                    intent1.putStringArrayListExtra("image_paths",
                            paths);
                    this.activity.startActivity(intent1);
                }
                break;
            // Opens the system chooser for any app that accepts an image.
            case R.id.share_more_button:
                this.shareImage();
                AnalyticsUtil.logAnalyticsGroupEvent("MoreShare", null);
                break;
            default:
                break;
        }

        if (activity instanceof AutoReviewActivity) {
            activity.finish();
        }
    }

    /**
     * After this, any method that uses activity fails, and SharePopupWindow stops changing
     * parentView's visibility.
     */
    public void clearReferences() {
        this.resultHandler = null;
        this.anchorView = null;
        this.parentView = null;
        this.activity = null;
    }

    /**
     * Like sendFeedbackEmail, this reads imagePath unchecked. The intent is sent only to an
     * installed package, pinned with setPackage so no chooser appears.
     */
    public void shareToPackage(String packageName) {
        Uri uri = FileUriHelper.getFileUri(new File(this.imagePath));
        Intent intent = new Intent(Intent.ACTION_SEND);
        PackageInfo info = null;
        try {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            info = this.activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            intent.setPackage(packageName);
            this.activity.startActivity(intent);
        } else {
            ToastUtil.showResId(activity, R.string.app_not_install, Toast.LENGTH_LONG);
        }
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * An inner class, so it can reach the outer parentView and activity; it hides parentView while
     * shown and restores it on dismiss.
     */
    public class SharePopupWindow extends PopupWindow {

        public SharePopupWindow(Context context) {
            super(context);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            // Restores the parent hidden in showAtLocation; parentView is null after
            // clearReferences.
            if (parentView != null) {
                parentView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void setOnDismissListener(OnDismissListener l) {
            this.dismiss();
        }

        @Override
        public void showAtLocation(View parent, int gravity, int x, int y) {
            super.showAtLocation(parent, gravity, x, y);
            if (parentView != null) {
                // INVISIBLE hides the parent while keeping its layout space, with a fade_out
                // animation attached.
                parentView.setVisibility(View.INVISIBLE);
                Animation ani = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                parentView.setAnimation(ani);
            }
        }

    }
}
