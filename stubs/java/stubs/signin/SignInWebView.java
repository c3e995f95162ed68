/*
 * Stand-in for the networks' OAuth sign-in pages, which can't be had here (and a WebView shows no
 * page under Robolectric). The share dialogs' layouts use this WebView: when it is asked to load a
 * network's sign-in address it asks the share server the "share.server" setting names (the local
 * stand-in signs the user in at once), and hands the address the server sends the user back to
 * (the callback with the code, token or OAuth 1 verifier) to the dialog's WebViewClient, as a
 * browser would. Given no address, like a WebView, it shows nothing.
 */
package stubs.signin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;

public class SignInWebView extends WebView {

    public SignInWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);
        final String server = System.getProperty("share.server");
        if (server == null || url == null || !url.startsWith("http")) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                try {
                    URL page = new URL(url);
                    String file = page.getFile();
                    HttpURLConnection c = (HttpURLConnection) new URL(server + file).openConnection();
                    c.setInstanceFollowRedirects(false);
                    c.setRequestProperty("Host", page.getHost());
                    final String back = c.getHeaderField("Location");
                    c.disconnect();
                    if (back != null) {
                        main.post(new Runnable() {
                            public void run() {
                                WebViewClient client = getWebViewClient();
                                if (client != null) {
                                    client.onPageStarted(SignInWebView.this, back, null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
