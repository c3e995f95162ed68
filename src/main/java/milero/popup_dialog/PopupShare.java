/*
 * Builds and runs a full-width popup that offers several ways to share a list of photo paths: an
 * in-app multi-share screen, a saved instant-share account, a Wechat group post, mail, or Miliao.
 * The constructor inflates the layout, wraps it in a focusable PopupWindow and reads the saved
 * instant account. show() then sets which buttons are visible for the path count and locale before
 * displaying the popup at the anchor. Clicks go through onClick, which usually dismisses the popup
 * first and then hands the paths to the chosen target. Picking an instant account swaps to a
 * second popup; when that one closes, the label is refreshed and this popup is shown again through
 * the handler 300 ms later.
 */
package milero.popup_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import milero.share.snsmanager.SnsConfiguration;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;

import wshz.share.utils.ShareTask;

/**
 * The popup for sharing photos.
 */
public class PopupShare implements View.OnClickListener, Handler.Callback {

	/**
	 * The setters replace the contents but never the list object, so this same list is the one put
	 * into the multi-share intent.
	 */
	private ArrayList<String> mPhotoPaths = new ArrayList<String>();

	// Views
	private View mWechatFriendsShare;

	/**
	 * Shown only when there is at most one path and the fixed store package checked by
	 * isTStoreAvailable is absent, and hidden otherwise.
	 */
	private View mWechatGroupShare;

	/**
	 * The mail and Miliao buttons are mutually exclusive: preShow shows Miliao only when the
	 * locale equals Locale.CHINA, and shows mail otherwise.
	 */
	private View mMailShare;

	private View mMiliaoShare;

	/**
	 * Shows the saved account's view name, or the generic instant-share string when no usable
	 * account is saved.
	 */
	private TextView mInstantShareNameTV;

	// The parent view
	private View mRootView;

	/** The anchor view to show the popup. */
	private View mAnchor;

	/** The popup window to hold the mRootView. */
	private PopupWindow mPopup;

	/** The popup for choosing instant share account. */
	private PopupInstantSetting mInstantSettingPopup;

	/** The listener to listen the events inside the popup. */
	private OnShareListener mListener;

	/**
	 * Null when no account is selected or its token is unavailable; while null, the instant-share
	 * button opens the account chooser instead of sharing.
	 */
	private String mInstantAccount;

	private Activity mActivity;

	/**
	 * Carries the delayed re-show message sent after the instant-setting popup closes; init
	 * creates it before anything can send to it.
	 */
	private Handler mHandler;

	/**
	 * Gravity from the last show call, reused when re-showing this popup and when showing the
	 * instant-setting popup.
	 */
	private int mGravity;

	/**
	 * Everything is built eagerly here, so setAnimationStyle and the path setters work before the
	 * first show; the anchor supplies the popup's context and its position parent.
	 */
	public PopupShare(View anchor, Activity activity) {
		mAnchor = anchor;
		mActivity = activity;
		init();
	}

	/**
	 * Set the preferred animation style for the popup.
	 */
	public void setAnimationStyle(int animStyle) {
		// The same style is copied to the instant-setting popup when that popup is first created.
		mPopup.setAnimationStyle(animStyle);
	}

	/**
	 * The argument must not be null, since ArrayList.addAll throws on a null collection.
	 */
	public void setPhotoPaths(ArrayList<String> paths) {
		mPhotoPaths.clear();
		mPhotoPaths.addAll(paths);
	}

	public void setPhotoPath(String path) {
		mPhotoPaths.clear();
		mPhotoPaths.add(path);
	}

	public void setNavigateOutListener(OnShareListener listener) {
		mListener = listener;
	}

	/**
	 * Show the popup.
	 */
	public void show(int gravity) {
		// Stored before anything else so that later re-shows from handleMessage use the same
		// gravity.
		mGravity = gravity;
		preShow();
		// With no paths only a warning toast appears; the popup is still shown.
		if (mPhotoPaths == null || mPhotoPaths.size() == 0)
			ToastUtil.showResId(mActivity, R.string.share_warning_no_image, Toast.LENGTH_LONG);
		mPopup.showAtLocation(mAnchor, gravity, 0, 0);
	}

	/**
	 * Is tStore for SKTelecom Available?
	 */
	private boolean isTStoreAvailable() {
		// Returns true only when the package manager finds the fixed package;
		// NameNotFoundException is swallowed, leaves tStore null and so gives false.
		PackageManager packageManager = mActivity.getPackageManager();
		PackageInfo tStore = null;
		try {
			tStore = packageManager.getPackageInfo("com.skt.skaf.A000Z00040", 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return tStore == null ? false : true;
	}

	/** Do some preparations for showing the popup. */
	private void preShow() {

		// Example: one path with the store absent makes the group button VISIBLE; two paths make
		// it GONE whatever is installed.
		if (mPhotoPaths.size() <= 1) {
			if (!isTStoreAvailable())
				mWechatGroupShare.setVisibility(View.VISIBLE);
			else
				mWechatGroupShare.setVisibility(View.GONE);
		} else {
			mWechatGroupShare.setVisibility(View.GONE);
		}

		Configuration config = mActivity.getResources().getConfiguration();
		// Locale.equals compares language and country exactly, so zh_TW does not match zh_CN and
		// gets the mail button.
		if (config.locale.equals(Locale.CHINA)) {
			mMailShare.setVisibility(View.GONE);
			mMiliaoShare.setVisibility(View.VISIBLE);
		} else {
			mMailShare.setVisibility(View.VISIBLE);
			mMiliaoShare.setVisibility(View.GONE);
		}

		// Re-reads the saved account on every show, because it may have changed since
		// construction.
		prepareInstantShare();
	}

	/**
	 * Init
	 */
	private void init() {
		// The order matters: preparePopup sets mRootView as content, and prepareInstantShare
		// writes to the label view, so prepareView must run first.
		mHandler = new WeakHandler(this);
		prepareView();
		preparePopup();

		prepareInstantShare();
	}

	/** Create the popup window. */
	private void preparePopup() {
		mPopup = new PopupWindow(mAnchor.getContext());
		mPopup.setBackgroundDrawable(null);
		// Focus lets the root view receive key events, which the back-key listener below depends
		// on.
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true);
		mPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setContentView(mRootView);
	}

	/** Create the view. */
	private void prepareView() {
		mRootView = View.inflate(mActivity, R.layout.popup_share, null);
		// for key event
		mRootView.setFocusableInTouchMode(true);
		mRootView.setFocusable(true);

		// event
		mRootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Back is consumed even when the popup is already hidden; every other key passes
				// through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mPopup.isShowing())
						mPopup.dismiss();
					return true;
				}
				return false;
			}
		});
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Coordinates are relative to the root view, so a DOWN outside [0,width) x
				// [0,height), such as y = -5 above the panel, dismisses the popup; touches inside
				// fall through to the buttons.
				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& ((x < 0) || (x >= mRootView.getWidth()) || (y < 0) || (y >= mRootView.getHeight()))) {
					mPopup.dismiss();
					return true;
				}
				return false;
			}
		});

		View friendsShare = mRootView.findViewById(R.id.friends_share);
		friendsShare.setOnClickListener(this);
		View instantShare = mRootView.findViewById(R.id.instant_share);
		instantShare.setOnClickListener(this);
		mInstantShareNameTV = (TextView) mRootView.findViewById(R.id.instant_share_name);
		View instantShareSetting = mRootView.findViewById(R.id.instant_share_setting);
		instantShareSetting.setOnClickListener(this);
		mWechatGroupShare = mRootView.findViewById(R.id.wechat_group_share);
		mWechatGroupShare.setOnClickListener(this);
		mMailShare = mRootView.findViewById(R.id.mail_share);
		mMailShare.setOnClickListener(this);
		mMiliaoShare = mRootView.findViewById(R.id.miliao_share);
		mMiliaoShare.setOnClickListener(this);
		View cancelButton = mRootView.findViewById(R.id.popup_cancel);
		cancelButton.setOnClickListener(this);
	}

	private void prepareInstantShare() {
		// -1 is the "nothing saved" default; an account counts only if the id is set, getSns finds
		// it and its token is available.
		int instantId = SharedPrefsUtil.getInt("instant_current_selection", -1);
		boolean isTokenAvailabe = false;
		if (instantId != -1 && SnsFactory.getSns(mActivity.getApplicationContext(), instantId) != null) {
			isTokenAvailabe = SnsFactory.getSns(mActivity.getApplicationContext(), instantId).isTokenAvailable();
		}
		if (instantId == -1 || !isTokenAvailabe) {
			mInstantShareNameTV.setText(R.string.share_instant);
			mInstantAccount = null;
		} else {
			mInstantAccount = SnsUtils.getSnsNameById(instantId);
			// The view name is found by the account's position in SnsConfiguration.sns_viewNames.
			mInstantShareNameTV.setText(SnsConfiguration.sns_viewNames[SnsUtils.getSnsPosition(mInstantAccount)]);
		}
	}

	// OnClick
	@Override
	public void onClick(View v) {
		// Most branches dismiss before acting; the instant-share-setting branch dismisses inside
		// settingInstantAccount.
		switch (v.getId()) {
			case R.id.popup_cancel:
				if (mListener != null)
					mListener.onShareCancel();
				mPopup.dismiss();
				break;
			case R.id.wechat_group_share:
				mPopup.dismiss();
				this.shareToWechatGroup();
				break;
			case R.id.friends_share:
				if (mListener != null)
					mListener.onShareStart();
				mPopup.dismiss();
				// Any open ShareMultiActivity is finished first, so only the new one holding the
				// current paths remains.
				ActivityHelper.finishActivitiesOfClass(ShareMultiActivity.class);
				Intent intent = new Intent(mActivity, ShareMultiActivity.class);
				intent.putStringArrayListExtra("image_paths", mPhotoPaths);
				mActivity.startActivity(intent);
				break;
			case R.id.instant_share:
				if (mInstantAccount != null) {
					mPopup.dismiss();
					ArrayList<ShareTask> list = new ArrayList<ShareTask>();
					// One ShareTask per path, each given the current millisecond time as its last
					// argument; with no paths the list stays empty and startShare is skipped.
					for (String path : mPhotoPaths) {
						ShareTask task = new ShareTask(path, mInstantAccount, "", String.valueOf(System
								.currentTimeMillis()));
						list.add(task);
					}
					if (list.size() > 0)
						SnsUtils.startShare(list, mActivity.getApplicationContext());
				} else {
					settingInstantAccount();
				}
				break;
			case R.id.instant_share_setting:
				settingInstantAccount();
				break;
			case R.id.mail_share:
				mPopup.dismiss();
				shareViaMail();
				break;
			case R.id.miliao_share:
				mPopup.dismiss();
				shareViaMiliao();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// The message content is ignored; any message re-shows the popup at the stored gravity and
		// counts as handled.
		mPopup.showAtLocation(mAnchor, mGravity, 0, 0);
		return true;
	}

	private void shareViaMiliao() {
		// Only the first path is shared, as a file URI in an image ACTION_SEND pinned to this
		// package; if the package is missing, a dialog offers a download instead.
		String packageName = "com.xiaomi.channel";
		PackageInfo packageInfo = null;
		try {
			packageInfo = mActivity.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.setPackage(packageInfo.packageName);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mPhotoPaths.get(0))));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		} else {
			showMiliaoUnavailableDialog();
		}
	}

	private void showMiliaoUnavailableDialog() {
		DialogAlert dialog = new DialogAlert(mActivity, R.style.DialogStyle);
		dialog.setMessageText(R.string.share_miliao_unavailable_msg);
		dialog.setOnDialogListener(new DialogBase.OnDialogListener() {

			@Override
			public void onClick(int index, Dialog dialog) {
				// A positive choice queues a download of the package file to the temp path; any
				// choice closes the dialog.
				if (index == DialogBase.KResultPositive) {
					final String MarketUriString = "https://mi1.cc/down302?c=4051_2_android";
					DownLoader.getSington(mActivity).addTask(
							new DownloadTask(MarketUriString, MediaFile.getTempPath() + "MiLiao.apk", mActivity
									.getString(R.string.share_miliao), "popularize/icons/icon_miliao.png"));
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void settingInstantAccount() {
		mPopup.dismiss();
		// The setting popup is created once and reused; its dismiss listener refreshes the label
		// and asks mHandler to re-show this popup after 300 ms.
		if (mInstantSettingPopup == null) {
			mInstantSettingPopup = new PopupInstantSetting(mAnchor, mActivity);
			mInstantSettingPopup.setAnimationStyle(mPopup.getAnimationStyle());
			mInstantSettingPopup.setOnDismissListener(new PopupInstantSetting.OnDismissListener() {

				@Override
				public void onDismiss() {
					prepareInstantShare();
					mHandler.sendEmptyMessageDelayed(0, 300);
				}
			});
		}
		mInstantSettingPopup.show(mGravity);
	}

	private void shareToWechatFriends() {
		Wechat wechat = Wechat.getInstance(mActivity);

		final String imgPath = mPhotoPaths.get(0);
		File imgFile = new File(imgPath);
		if (imgFile.length() >= 10 * 1024 * 1024) {
			ToastUtil.showResId(mActivity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
			return;
		}

		if (!WechatUtil.isWechatAvailable(mActivity)) {// no wechat installed
			showWechatNotSupportDialog(R.string.share_wechat_unavailable);
		} else if (!wechat.isWXAppSupportAPI()) {// version to low
			showWechatNotSupportDialog(R.string.share_wechat_low_version);
		} else {
			wechat.shareToFriend(imgPath, "");
		}
	}

	private void shareToWechatGroup() {
		Wechat wechat = Wechat.getInstance(mActivity);

		// Only the first path is used; a file of 10 * 1024 * 1024 = 10485760 bytes or more is
		// rejected with a toast before the app checks. Posting also needs the installed app's
		// reported API value to reach a fixed minimum.
		final String imgPath = mPhotoPaths.get(0);
		File imgFile = new File(imgPath);
		if (imgFile.length() >= 10 * 1024 * 1024) {
			ToastUtil.showResId(mActivity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
			return;
		}

		if (!WechatUtil.isWechatAvailable(mActivity)) {// no wechat installed
			showWechatNotSupportDialog(R.string.share_wechat_unavailable);
		} else if (wechat.getWXAppSupportAPI() < 0x21020001) {// version to low
			showWechatNotSupportDialog(R.string.share_wechat_low_version);
		} else {
			wechat.shareToGroup(imgPath, "");
		}
	}

	/**
	 * Share the photos via an installed mail client.
	 */
	private void shareViaMail() {
		// Every path becomes a file URI inside one ACTION_SEND_MULTIPLE intent typed
		// message/rfc822, so mail clients receive all photos at once.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String path : mPhotoPaths) {
			Uri uri = Uri.fromFile(new File(path));
			uris.add(uri);
		}

		// share_via
		Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "From MileRo");
		mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		// Only activities whose package name contains "mail" or equals one fixed package are kept,
		// and each gets its own copy of the intent pinned to that package.
		List<ResolveInfo> resInfos = mActivity.getPackageManager().queryIntentActivities(mailIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList<Intent> targetIntents = new ArrayList<Intent>();
		if (!resInfos.isEmpty()) {
			for (ResolveInfo resinfo : resInfos) {
				String packageName = resinfo.activityInfo.packageName;
				// use function of the mail client
				if (packageName.contains("mail") || packageName.equals("com.google.android.gm")) {
					Intent intent = new Intent(mailIntent);
					intent.setPackage(packageName);
					targetIntents.add(intent);
				}
			}
		}
		if (targetIntents.size() == 0) {
			ToastUtil.showResId(mActivity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
		} else {
			// The first target is removed and becomes the chooser's main intent, so it is not
			// repeated among EXTRA_INITIAL_INTENTS; with three matching clients, one becomes the
			// main intent and two become extras.
			Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), mActivity.getResources().getString(
					R.string.share_via_mail));

			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));

			mActivity.startActivity(chooserIntent);
		}
	}

	private void showWechatNotSupportDialog(int msgId) {
		DialogAlert dialog = new DialogAlert(mActivity, R.style.DialogStyle);
		dialog.setMessageText(msgId);
		dialog.setOnDialogListener(new DialogBase.OnDialogListener() {

			@Override
			public void onClick(int index, Dialog dialog) {
				// A positive choice opens a fixed web address in a viewer; any choice closes the
				// dialog.
				if (index == DialogBase.KResultPositive) {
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
	 * onShareStart fires only for the friends-share button and onShareCancel only for the cancel
	 * button, each before the popup is dismissed; the other targets notify neither.
	 */
	public static interface OnShareListener {

		public void onShareStart();

		public void onShareCancel();
	}
}
