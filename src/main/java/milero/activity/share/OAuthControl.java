/*
 * Runs an OAuth login in a WebView that lives inside the host activity's layout, and switches that
 * layout between a share panel and a login panel. The constructor takes the root view from the
 * host, wires the views and shows the login panel. It then starts a worker that fetches the
 * authorization URL when none was given and posts KMessageLoadUrl so that handleMessage loads it.
 * When the WebView starts a URL that begins with the helper's share log key, another worker parses
 * its values, lets the helper judge them and posts KMessageOauthResult. handleMessage passes that
 * result to the listener, returns to the share panel and blanks the page, while the static
 * ShareMultiActivity.currentPage records which panel is shown.
 */
package milero.activity.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tools.WeakHandler;

import milero.activity.R;
import milero.activity.setting.InstantSettingActivity;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.SnsProtocol;

public class OAuthControl implements View.OnClickListener, SnsProtocol, Handler.Callback {
	private static final String URL_PROGRESS = "file:///android_asset/html/processing.html";
	private static final int KMessageLoadUrl = 0;
	private static final int KMessageOauthResult = 1;
	
	private Context context;
	private WebView mWebView;
	private ShareHelper mShareHelper;
	
	private String mUrl;
	private Window mWindow;
	private RelativeLayout shareView;
	private LinearLayout loginView;
	private View btnBack;
	
	private Handler mHandler;
	private int mScreenWidth;
	private int mScreenHeight;
	private ProgressBar mProgress;
	private CheckBox mFollowSwitch;
	private OAuthDialog.OAuthDialogListener mListener;
	protected ViewGroup rootView;
	
	public OAuthControl(Context context, ShareHelper shareHelper, String url, OAuthDialog.OAuthDialogListener listener) {
		super();
		this.context = context;
		this.mShareHelper = shareHelper;
		this.mUrl = url;
		this.mListener = listener;
		
		// The host must be a ShareMultiActivity or an InstantSettingActivity; any other context
		// fails the cast below with a ClassCastException.
		if (this.context instanceof ShareMultiActivity) {
			rootView = (ViewGroup) ((ShareMultiActivity) this.context).getResId();
		} else {
			rootView = (ViewGroup) ((InstantSettingActivity) this.context).getResId();
		}
		prepareView();
		showView();
	}
	public OAuthControl(Context context, ShareHelper shareHelper, OAuthDialog.OAuthDialogListener listener) {
		this(context, shareHelper, null, listener);
	}
	private void prepareView() {
		// Worker threads hand their results back through this handler, which calls handleMessage.
		mHandler = new WeakHandler(this);
		btnBack = rootView.findViewById(R.id.share_login_back_butn);
		shareView = (RelativeLayout) rootView.findViewById(R.id.share_layout_view);
		loginView = (LinearLayout) rootView.findViewById(R.id.share_layout_login);
		btnBack.setOnClickListener(this);
		
		mWebView = (WebView) rootView.findViewById(R.id.oauth_webview);
		mWebView.setWebViewClient(new OauthViewClient());
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		
		mProgress = (ProgressBar) rootView.findViewById(R.id.oauth_progress);
	}
	
	private void showView() {
		showLoginPage();
		mProgress.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				// mUrl is null when the three-argument constructor was used.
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
		case R.id.share_login_back_butn:
			showSharePage();
			// Blanks the page and then drops the reference; the later handlers check mWebView for
			// null and skip it once the user has backed out.
			mWebView.clearHistory();
			mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			mWebView = null;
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
			// A URL starting with the share log key is taken as the provider's callback: its
			// parameters are parsed on a separate thread and the outcome is posted as arg1, 1 for
			// success and 0 for failure.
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
				// Replaces the callback page with the local processing page while the result is
				// worked out; the null check covers a user who already pressed back.
				if (mWebView != null) {
					mWebView.loadUrl(URL_PROGRESS);
				}
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every finished page, including the processing page, so the spinner hides
			// after each load.
			mProgress.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
	}



	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case KMessageOauthResult:
			// Without a listener or a helper the result is dropped and the login panel stays
			// visible.
			if (mListener != null && mShareHelper != null) {
				mListener.onOauthResult(mShareHelper.getShareId(), msg.arg1 == 1);
				showSharePage();
				if (mWebView != null) {
					mWebView.clearHistory();
					mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				}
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
	
	public void showSharePage() {
		shareView.setVisibility(View.VISIBLE);
		loginView.setVisibility(View.GONE);
		// Only a ShareMultiActivity host that has an adapter gets its list redrawn.
		if(context instanceof ShareMultiActivity && ((ShareMultiActivity) context).getmSnsListAdapter() != null){
			((ShareMultiActivity) context).getmSnsListAdapter().notifyDataSetChanged();
		}
		ShareMultiActivity.currentPage = "sharePage";
	}
	
	public void showLoginPage() {
		shareView.setVisibility(View.GONE);
		loginView.setVisibility(View.VISIBLE);
		ShareMultiActivity.currentPage = "loginPage";
	}
}
