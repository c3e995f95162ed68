/*
 * Runs the same OAuth login as a standalone dialog sized to the screen. The constructor first
 * inflates the layout and sets up the WebView and the follow checkbox, then init creates the
 * handler and sizes the window. showView then starts a worker that fetches the authorization URL
 * when none was given and posts KMessageLoadUrl. A URL beginning with the helper's share log key
 * is treated as the callback: a worker parses it, the helper judges it, and handleMessage passes
 * the result to the listener and dismisses the dialog. Dismissal destroys the WebView and nulls
 * the field, so both message cases and onPageStarted check it for null.
 */
package milero.activity.share;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tools.WeakHandler;
import com.utils.SharedPrefsUtil;

import milero.activity.R;
import milero.share.snsmanager.SnsFactory;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.SnsProtocol;

public class OAuthDialog extends Dialog implements View.OnClickListener, SnsProtocol, Handler.Callback {
	private static final String URL_PROGRESS = "file:///android_asset/html/processing.html";
	private static final int KMessageLoadUrl = 0;
	private static final int KMessageOauthResult = 1;
	
	private WebView mWebView;
	private ShareHelper mShareHelper;
	private String mUrl;
	/**
	 * Assigned during field initialization, which runs after the Dialog constructor has created
	 * the window.
	 */
	private Window mWindow = getWindow();
	
	private Handler mHandler;
	private int mScreenWidth;
	private int mScreenHeight;
	private ProgressBar mProgress;
	private CheckBox mFollowSwitch;
	private OAuthDialogListener mListener;
	
	public OAuthDialog(Context context, ShareHelper shareHelper, String url, OAuthDialogListener listener) {
		super(context, R.style.DialogStyle);
		// A full-size default that init then overrides with dimensions based on fractions of the
		// screen.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mShareHelper = shareHelper;
		mUrl = url;
		mListener = listener;
		
		prepareView();
		init();
		showView();
		
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Destroys the WebView on every dismissal; the null assignment lets pending
				// messages skip it.
				mWebView.destroy();
				mWebView = null;
			}
		});
	}
	
	public OAuthDialog(Context context, ShareHelper shareHelper, OAuthDialogListener listener) {
		this(context, shareHelper, null, listener);
		// Runs after the delegated constructor's init, so dialogs built this way end up
		// MATCH_PARENT in both dimensions instead of the fractional size.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}
	
	private void init() {
		// Created here, before showView starts the worker that posts to it.
		mHandler = new WeakHandler(this);
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth(); 
		mScreenHeight = display.getHeight(); 
		WindowManager.LayoutParams p = mWindow.getAttributes();//获取对话框当前的参数值
		// Landscape gets 70% of the width and portrait 95%, with 80% of the height either way: a
		// 1920x1080 screen gives 1344x864, and a 1080x1920 screen gives 1026x1536.
		if (mScreenWidth > mScreenHeight) {
			p.width = (int) (mScreenWidth*0.7);
			p.height = (int) (mScreenHeight*0.8); 
		} else {
			p.width = (int) (mScreenWidth*0.95);
			p.height = (int) (mScreenHeight*0.8); 
		}
		mWindow.setAttributes(p);
	}
	
	private void prepareView() {
		setContentView(R.layout.dialog_oauth);
		ImageView closeButn = (ImageView) findViewById(R.id.dlg_close_butn);
		closeButn.setOnClickListener(this);
		
		mWebView = (WebView) findViewById(R.id.oauth_webview);
		mWebView.setWebViewClient(new OauthViewClient());
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		
		mFollowSwitch = (CheckBox) findViewById(R.id.follow_switch);
		// The switch is shown and checked only when the service for this share id supports
		// following. follow_us is written now so it holds the starting state even if the user
		// never touches the box.
		if (SnsFactory.getSns(getContext(), mShareHelper.getShareId()).canFollowUs()) {
			mFollowSwitch.setVisibility(View.VISIBLE);
			mFollowSwitch.setChecked(true);
			SharedPrefsUtil.saveBoolean("follow_us", true);
		} else {
			mFollowSwitch.setVisibility(View.GONE);
			SharedPrefsUtil.saveBoolean("follow_us", false);
		}
		// Registered after the initial writes, so every later toggle by the user updates
		// follow_us.
		mFollowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SharedPrefsUtil.saveBoolean("follow_us", true);
				} else {
					SharedPrefsUtil.saveBoolean("follow_us", false);
				}
			}
		});
		// Ties the check to visibility; if this changes the state, the listener writes the same
		// value already saved above.
		mFollowSwitch.setChecked(mFollowSwitch.getVisibility() == View.VISIBLE);
		
		mProgress = (ProgressBar) findViewById(R.id.oauth_progress);
	}
	
	private void showView() {
		mProgress.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				if (mUrl == null) {
					mUrl = mShareHelper.getOauthUrl();
				}
				mHandler.sendEmptyMessage(KMessageLoadUrl);
			};
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dlg_close_butn:
			dismiss();
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * 处理Webview 的显示，包括认证流程和最后是否认证成功的不同显示
	 */
	private class OauthViewClient extends WebViewClient {
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (error.getPrimaryError() == -1) {
				handler.proceed();
			} else {
				handler.cancel();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			System.out.println("onPageStarted --> " + url);
			mProgress.setVisibility(View.VISIBLE);
			final String s = url;
			// Callback URLs are parsed on a separate thread and reported as arg1, 1 for success
			// and 0 for failure, while the WebView shows the local processing page.
			if (s.startsWith(mShareHelper.getShareLogKey())) {
				new Thread(){
					public void run() {
						Bundle values = HttpHelper.parseUrl(s);
						boolean result = mShareHelper.handleOauthResult(values);
						
						Message msg = mHandler.obtainMessage();
						msg.what = KMessageOauthResult;
						msg.arg1 = result ? 1 : 0;
						mHandler.sendMessage(msg);
					};
				}.start();
				if (mWebView != null) {
					mWebView.loadUrl(URL_PROGRESS);
				}
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgress.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
	}



	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case KMessageOauthResult:
			if (mListener != null && mShareHelper != null) {
				mListener.onOauthResult(mShareHelper.getShareId(), msg.arg1 == 1);
				// Dismissing after the report triggers the dismiss listener, which destroys the
				// WebView.
				dismiss();
			}
			break;
		case KMessageLoadUrl:
			if (mWebView != null) {
				mWebView.loadUrl(mUrl);
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Receives the share id of the service and whether authorization succeeded; OAuthControl
	 * reports through the same callback.
	 */
	public interface OAuthDialogListener {
		public void onOauthResult(int shareId, boolean result);
	}
}
