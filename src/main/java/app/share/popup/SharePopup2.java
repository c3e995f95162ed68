/*
 * Shows a bottom popup of share choices anchored to a view and reports the pick to a ShareListener
 * as a number: 0 share_info, 1 saved selection, 3 WeChat, 4 Miliao, 5 QQ. The constructor builds
 * the views, then the PopupWindow, then reads the saved selection, in that order since the later
 * steps use the inflated views. The "all" button, and share_select with nothing saved, dismiss
 * this popup and open a ShareChooser; on its dismissal the selection is reread and a delayed
 * message to the handler built from this callback lets handleMessage show the popup again. WeChat
 * and Miliao are reported only after an install check, which otherwise shows a dialog.
 */
package app.share.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.MediaStorage;
import app.util.PrefsUtil;

import app.handler.ActivityHandler;

import com.downloader.DownLoader;
import com.downloader.DownloadTask;

import app.dialog.BaseDialog;
import app.dialog.MessageDialog;

import milero.activity.R;
import milero.activity.wxapi.WechatInstallChecker;
import milero.activity.wxapi.WechatShareHelper;
import milero.share.provider.ShareLabels;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;

public class SharePopup2 implements View.OnClickListener, Handler.Callback {

	/**
	 * onOptionSelected receives the numbers sent from onClick; onCanceled is called only by the
	 * cancel button.
	 */
	public interface ShareListener {
		public void onOptionSelected(int snsId);

		public void onCanceled();
	}

	private Activity activity;
	private ShareChooser subPopup;
	/**
	 * Used to show both this popup and the chooser; nothing here changes it from BOTTOM.
	 */
	private int gravity = Gravity.BOTTOM;
	private ShareListener listener;
	private PopupWindow popupWindow;
	private View anchorView;
	private Handler handler;
	private TextView selectedText;
	/**
	 * Null when no usable saved selection exists; decides whether share_select reports option 1 or
	 * opens the chooser.
	 */
	private String selectedKey;

	private View contentView;

	private View wechatView;
	private View qqView;
	private View miliaoView;

	public SharePopup2(View anchorView, Activity activity) {
		this.anchorView = anchorView;
		this.activity = activity;
		init();
	}

	private void initPopup() {
		popupWindow = new PopupWindow(anchorView.getContext());
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		contentView.setFocusableInTouchMode(true);
		contentView.setFocusable(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// BACK is consumed even when the popup is already hidden.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Coordinates are relative to the content view, so a press at y = -5 above it
				// counts as outside and dismisses.
				if ((event.getAction() == MotionEvent.ACTION_DOWN)
						&& ((x < 0) || (x >= contentView.getWidth()) || (y < 0) || (y >= contentView.getHeight()))) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}

		});

		popupWindow.setContentView(contentView);
	}

	/**
	 * Inflated with the application context; every clickable child routes to this object's
	 * onClick.
	 */
	private void initViews() {
		contentView = View.inflate(activity.getApplicationContext(), R.layout.share_popup_2, null);
		contentView.findViewById(R.id.share_info).setOnClickListener(this);
		contentView.findViewById(R.id.share_select).setOnClickListener(this);
		selectedText = (TextView) contentView.findViewById(R.id.selected_tv);
		contentView.findViewById(R.id.all_instead_of).setOnClickListener(this);

		wechatView = contentView.findViewById(R.id.wechat);
		wechatView.setOnClickListener(this);
		qqView = contentView.findViewById(R.id.qq);
		qqView.setOnClickListener(this);
		miliaoView = contentView.findViewById(R.id.miliao);
		miliaoView.setOnClickListener(this);

		contentView.findViewById(R.id.cancel).setOnClickListener(this);

	}

	/**
	 * The chooser is created once and reused, and it copies this popup's animation style only at
	 * creation, so setAnimationStyle must come before the first call to reach it.
	 */
	private void showSubPopup() {
		popupWindow.dismiss();
		if (subPopup == null) {
			subPopup = new ShareChooser(anchorView, activity);
			subPopup.setAnimationStyle(popupWindow.getAnimationStyle());
			subPopup.setDismissListener(new ShareChooser.DismissListener() {
				@Override
				public void onDismiss() {
					refreshSelection();
					// Waits 300 ms before reshowing; handleMessage ignores the what value 0.
					handler.sendEmptyMessageDelayed(0, 300);
				}
			});
		}
		subPopup.showAt(gravity);
	}

	private void showMiliaoDownloadDialog() {
		MessageDialog dialog = new MessageDialog(activity.getApplicationContext(), R.style.share_dialog);
		dialog.setMessage(R.string.want_download_miliao_apk);
		dialog.setListener(new BaseDialog.BaseListener() {
			@Override
			public void onResult(int which, Dialog dialog) {
				// Choosing 0 queues the Miliao APK download into the image directory; any other
				// result only closes the dialog.
				if (which == 0) {
					DownLoader dm = DownLoader.getSington(activity.getApplicationContext());
					DownloadTask dt = new DownloadTask(MILIAO_DOWNLOAD_URL, MediaStorage.getImageDir() + "MiLiao.apk",
							activity.getString(R.string.miliao), "popularize/icons/icon_miliao.png");
					dm.addTask(dt);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private static final String MILIAO_DOWNLOAD_URL = "https://mi1.cc/down302?c=4051_2_android";

	@Override
	public boolean handleMessage(Message msg) {
		// Shows the popup at the anchor for any message and reports it handled.
		popupWindow.showAtLocation(anchorView, gravity, 0, 0);
		return true;
	}

	@Override
	public void onClick(View v) {
		// share_info and cancel check listener for null, but wechat, qq and miliao call it
		// directly, so a listener must be set before those buttons are used.
		switch (v.getId()) {
			case R.id.share_info:
				if (listener != null) {
					this.listener.onOptionSelected(0);
				}
				popupWindow.dismiss();
			break;

			case R.id.cancel:
				if (listener != null) {
					this.listener.onCanceled();
				}
				popupWindow.dismiss();
			break;

			// Reporting option 1 keeps this popup open, unlike the other options.
			case R.id.share_select:
				if (selectedKey != null) {
					if (listener != null) {
						listener.onOptionSelected(1);
					}
				} else {
					showSubPopup();
				}
			break;

			case R.id.all_instead_of:
				showSubPopup();
			break;
			case R.id.wechat:
				// Dismissed before the check, so a failed check leaves only the message dialog
				// visible.
				popupWindow.dismiss();
				if (ensureWechatInstalled()) {
					listener.onOptionSelected(3);
				}
			break;
			case R.id.qq:
				popupWindow.dismiss();
				listener.onOptionSelected(5);
			break;
			case R.id.miliao:
				popupWindow.dismiss();
				if (ensureXiaomiInstalled()) {
					listener.onOptionSelected(4);
				}
			break;
		}
	}

	private void init() {
		handler = new ActivityHandler(this);
		initViews();
		initPopup();
		refreshSelection();
	}

	private boolean ensureXiaomiInstalled() {
		PackageInfo pkgInfo = null;
		try {
			// A NameNotFoundException leaves pkgInfo null, which offers the download and returns
			// false.
			pkgInfo = activity.getPackageManager().getPackageInfo("com.xiaomi.channel", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pkgInfo == null) {
			showMiliaoDownloadDialog();
			return false;
		}
		return true;
	}

	private boolean ensureWechatInstalled() {
		final WechatShareHelper wechatHelper = WechatShareHelper.getInstance(activity.getApplicationContext());
		// Two checks with separate messages: one when WeChat is not found, one when the share
		// helper's own check fails.
		if (!WechatInstallChecker.isWeChatInstalled(activity.getApplicationContext())) {
			showMessageDialog(R.string.tip_wechat_not_installed);
			return false;
		}

		if (!wechatHelper.isWXAppInstalled()) {
			showMessageDialog(R.string.support_wechat_later);
			return false;
		}
		return true;
	}

	private void showMessageDialog(int titleResId) {
		MessageDialog dialog = new MessageDialog(activity.getApplicationContext(), R.style.share_dialog);
		dialog.setMessage(titleResId);
		dialog.setListener(new BaseDialog.BaseListener() {
			@Override
			public void onResult(int which, Dialog dialog) {
				// Whatever message is shown, choosing 0 opens the same fixed web page through an
				// ACTION_VIEW intent.
				if (which == 0) {
					Uri uri = Uri.parse("http://hk.qq.com/r/288");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(intent);
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void refreshSelection() {
		// -1 means nothing saved; an unknown id or a disabled target falls back to the generic
		// label and clears selectedKey, otherwise the label is ShareLabels.aliases at the index of
		// the id's sns name.
		int currSel = PrefsUtil.getInt("instant_current_selection", -1);
		if (currSel == -1 || ShareTargetFactory.getById(activity.getApplicationContext(), currSel) == null
				|| !ShareTargetFactory.getById(activity.getApplicationContext(), currSel).isEnabled()) {
			selectedText.setText(R.string.share_to_wechat_qq_weibo_and_twitter);
			selectedKey = null;
		} else {
			selectedKey = ShareUtils.getSnsNameById(currSel);
			selectedText.setText(ShareLabels.aliases[ShareUtils.indexOfSns(selectedKey)]);
		}
	}

	/**
	 * Affects only this popup; see showSubPopup for how the chooser gets it.
	 */
	public void setAnimationStyle(int style) {
		popupWindow.setAnimationStyle(style);
	}

	public void setListener(ShareListener listener) {
		this.listener = listener;
	}

	/**
	 * Detaches the chooser's dismiss listener so a later dismissal no longer refreshes or reposts;
	 * with popupWindow null, the object must not be shown or clicked afterwards.
	 */
	public void release() {
		anchorView = null;
		activity = null;
		popupWindow = null;
		if (subPopup != null) {
			subPopup.setDismissListener(null);
		}
		subPopup = null;
	}
}
