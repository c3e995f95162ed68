/*
 * Runs the same OAuth login flow as ShareDialog, but inside views of the hosting activity instead
 * of a dialog, switching between a share-page container and a login container. The constructor
 * looks up the views under the activity's root view, shows the login container and starts a worker
 * thread that resolves the URL and posts message 0 to load it. When a URL starting with the share
 * log key begins loading, PageClient hands its parameters to ShareHelper.handleOauthResult on
 * another thread and posts message 1. That message reports the result, returns to the share page
 * and blanks the WebView. showSharePage and showLoginPage also record the visible page in the
 * static ShareMultiActivity.pageState.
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
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.handler.ActivityHandler;

import milero.activity.setting.InstantSettingActivity;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.SnsProtocol;

/**
 * 分享控制器，用于生成分享页；
 */
public class SharePageController implements View.OnClickListener, SnsProtocol, Handler.Callback {
    private Context context;
    protected ViewGroup rootView;
    private ShareHelper shareHelper;
    private ShareDialog.ShareResultListener resultListener;
    private String url;
    private Handler handler;
    private View closeButton;

    private ProgressBar progressBar;
    private WebView webView;
    private RelativeLayout pageContainer;
    private LinearLayout loginContainer;

    public SharePageController(Context context, ShareHelper shareHelper, ShareDialog.ShareResultListener resultListener) {
        this(context, shareHelper, null, resultListener);
    }

    public SharePageController(Context context, ShareHelper shareHelper, String url, ShareDialog.ShareResultListener resultListener) {
        this.context = context;
        this.shareHelper = shareHelper;
        this.url = url;
        this.resultListener = resultListener;

        // The context must be a ShareMultiActivity or an InstantSettingActivity; any other context
        // fails the cast here with ClassCastException.
        if (context instanceof ShareMultiActivity)

            rootView = (ViewGroup) ((ShareMultiActivity) context).getInputView();
        else
            rootView = (ViewGroup) ((InstantSettingActivity) context).getHeaderView();
        // initViews creates the handler and finds progressBar, which loadOauthPage and its thread
        // need, so it must run first.
        initViews();
        loadOauthPage();
    }

    /**
     * Message 0 loads the resolved url. Message 1 reports the result (arg1 of 1 means success),
     * goes back to the share page, clears history and loads empty HTML, so the next login starts
     * without the old page or back stack. Message 1 does nothing when the listener or helper is
     * null.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            if (webView != null) {
                webView.loadUrl(url);
            }
            break;
        case 1:
            if (resultListener != null && shareHelper != null) {
                resultListener.onShareResult(shareHelper.getShareId(), msg.arg1 == 1);
                //直接置回分享页
                showSharePage();
                if (webView != null) {
                    webView.clearHistory();
                    webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Closing returns to the share page, blanks the WebView and drops the reference, so later
     * messages 0 and 1 find webView null and load nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.share_page_close:
            showSharePage();
            webView.clearHistory();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView = null;
            break;
        default:
            break;
        }
    }

    private void initViews() {
        handler = new ActivityHandler(this);
        closeButton = rootView.findViewById(R.id.share_page_close);
        pageContainer = (RelativeLayout) rootView.findViewById(R.id.share_page_container);
        loginContainer = (LinearLayout) rootView.findViewById(R.id.share_page_login);
        closeButton.setOnClickListener(this);
        webView = (WebView) rootView.findViewById(R.id.oauth_webview);
        webView.setWebViewClient(new PageClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        progressBar = (ProgressBar) rootView.findViewById(R.id.oauth_progress);
    }

    /**
     * Shows the login container first; with no URL supplied, the helper's OAuth URL is fetched on
     * a worker thread before message 0 hands the load back to the handler.
     */
    private void loadOauthPage() {
        showLoginPage();
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                if (url == null)
                    url = shareHelper.getOauthUrl();
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap bitmap) {
            System.out.println("onPageStarted");
            progressBar.setVisibility(View.VISIBLE);
            // Treats a URL prefixed by the share log key as the OAuth redirect: it parses the URL
            // off the UI thread, shows the local processing page meanwhile and skips the base
            // callback.
            if (url.startsWith(shareHelper.getShareLogKey())) {
                Thread logThread = new Thread() {
                    public void run() {
                        Bundle bundle = HttpHelper.parseUrl(url);
                        boolean success = shareHelper.handleOauthResult(bundle);
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = success ? 1 : 0;
                        handler.sendMessage(msg);
                    }
                };
                logThread.start();

                if (webView != null) {
                    webView.loadUrl("file:///android_asset/html/processing.html");
                }
                return;
            }
            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (error.getPrimaryError() == -1) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }


    /**
     * Shows the share container and hides the login one; when the host is a ShareMultiActivity,
     * its adapter, if set, is told the data changed.
     */
    public void showSharePage() {
        pageContainer.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);
        if (context instanceof ShareMultiActivity) {
            if (((ShareMultiActivity) context).getAdapter() != null)
                ((ShareMultiActivity) context).getAdapter().notifyDataSetChanged();
        }
        ShareMultiActivity.pageState = "sharePage";

    }

    public void showLoginPage() {
        pageContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
        ShareMultiActivity.pageState = "loginPage";
    }
}
