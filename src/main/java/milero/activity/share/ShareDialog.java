/*
 * Shows a sharing service's OAuth login page in a WebView inside a dialog and reports the outcome
 * through ShareResultListener. The constructor builds the views, sizes the window and creates the
 * handler. It then starts a worker thread that resolves the login URL and posts message 0, so
 * handleMessage loads it. When a page whose URL starts with the helper's share log key begins
 * loading, DialogWebViewClient parses it on another thread, passes the values to
 * ShareHelper.handleOauthResult and posts message 1, which delivers the result and dismisses the
 * dialog. Dismissing destroys the WebView and nulls the field, so later messages and page
 * callbacks check it for null.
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

import app.handler.ActivityHandler;
import app.util.PrefsUtil;

import milero.share.provider.ShareTargetFactory;

import wshz.share.ShareHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.SnsProtocol;

/**
 * 以Dialog形式展开的分享操作页；
 */
public class ShareDialog extends Dialog implements View.OnClickListener, SnsProtocol, Handler.Callback {
    private ShareHelper shareHelper;
    private ShareResultListener resultListener;
    private String url;

    private Handler handler;
    private ProgressBar progressBar;
    private WebView webView;
    private CheckBox followCheckBox;

    private int screenWidth;
    private int screenHeight;
    /**
     * Assigned before any constructor body runs; adjustWindowSize edits the dialog's attributes
     * through it.
     */
    private Window window = getWindow(); // 得到对话框


    public ShareDialog(Context context, ShareHelper shareHelper, ShareResultListener resultListener) {
        this(context, shareHelper, null, resultListener);
        // Runs after the four-argument constructor has finished, so with this constructor the
        // dialog fills the screen and the percentage sizing from adjustWindowSize is replaced.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public ShareDialog(Context context, final ShareHelper shareHelper, String url, ShareResultListener resultListener) {
        super(context, R.style.ChoiceDialogTheme);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.shareHelper = shareHelper;
        this.url = url;
        this.resultListener = resultListener;
        // Order matters: initViews creates progressBar and webView, adjustWindowSize creates
        // handler, and loadOauthPage uses progressBar and its thread posts to handler, so it must
        // come last.
        initViews();
        adjustWindowSize();
        loadOauthPage();
        // 对话框消失时回收资源
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                webView.destroy();
                webView = null;
            }
        });
    }

    /**
     * Message 0 loads url once the worker thread has resolved it. Message 1 carries the OAuth
     * result in arg1, where 1 means success; it reports that with the helper's share id and closes
     * the dialog. Nothing is reported or dismissed when the listener or helper is null. Returns
     * true for every message, marking it handled.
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
                dismiss();
            }
            break;
        default:
            break;
        }
        return true;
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

    private void initViews() {
        setContentView(R.layout.dialog_oauth);
        ImageView dismissButton = (ImageView) findViewById(R.id.dlg_close_butn);
        dismissButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.oauth_webview);
        webView.setWebViewClient(new DialogWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        followCheckBox = (CheckBox) findViewById(R.id.follow_switch);
        // When the share target supports following, the checkbox shows ticked and the follow_us
        // preference starts true; otherwise it is hidden and the preference is false.
        if (ShareTargetFactory.getById(getContext(), shareHelper.getShareId()).supportsFollow()) {
            followCheckBox.setVisibility(View.VISIBLE);
            followCheckBox.setChecked(true);
            PrefsUtil.putBoolean("follow_us", true);
        } else {
            followCheckBox.setVisibility(View.GONE);
            PrefsUtil.putBoolean("follow_us", false);
        }
        followCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PrefsUtil.putBoolean("follow_us", true);
                } else {
                    PrefsUtil.putBoolean("follow_us", false);
                }
            }
        });
        // Set again after the listener is attached; the listener fires only on a change, and
        // either way the checkbox and follow_us both end up equal to whether the checkbox is
        // visible.
        followCheckBox.setChecked(followCheckBox.getVisibility() == View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.oauth_progress);

    }

    /**
     * A null url means none was passed in, so the helper is asked for the OAuth URL on a worker
     * thread; the WebView load itself is left to message 0 on the handler.
     */
    private void loadOauthPage() {
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                if (url == null)
                    url = shareHelper.getOauthUrl();
                handler.sendEmptyMessage(0);
            }
        }.start();
    }


    /**
     * Sizes the dialog from the display: landscape gets 70 percent width, portrait 95 percent, and
     * both get 80 percent height. A 1920 by 1080 landscape screen gives 1344 by 864; 1080 by 1920
     * portrait gives 1026 by 1536. Also creates the handler, so it must run before loadOauthPage.
     */
    private void adjustWindowSize() {
        handler = new ActivityHandler(this);
        Display display = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
        if (screenWidth > screenHeight) {
            p.width = (int) (screenWidth * 0.7); // 宽度设置为屏幕的0.7
            p.height = (int) (screenHeight * 0.8);
        } else {
            p.width = (int) (screenWidth * 0.95); // 宽度设置为屏幕的0.95
            p.height = (int) (screenHeight * 0.8);
        }
        window.setAttributes(p);

    }

    private class DialogWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap bitmap) {
            System.out.println("onPageStarted");
            progressBar.setVisibility(View.VISIBLE);
            // A URL starting with the share log key is the OAuth redirect: its parameters go to
            // handleOauthResult off the UI thread, the WebView switches to a local processing page
            // meanwhile, and the base callback is skipped.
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
     * Receives the helper's share id and whether handleOauthResult succeeded.
     */
    public interface ShareResultListener {
        void onShareResult(int shareId, boolean success);
    }
}
