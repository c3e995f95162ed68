/*
 * Builds an AlertDialog that shows a new-version title, download and cancel buttons, and an HTML
 * change log rendered in a WebView.
 */
package milero.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import milero.activity.R;

public class CheckUpdateLogDialog extends AlertDialog {
	private WebView mWebView = null;

	public CheckUpdateLogDialog(Context context, String cache, DialogInterface.OnClickListener listener) {
		super(context);
		init(context, cache, listener, false, false);
	}

	private void init(Context context, String cache, DialogInterface.OnClickListener listener,
			boolean showNoMoreShow, boolean showUpdateWarning) {

		setTitle(R.string.title_new_version);
		// The positive button is added only when a listener is given; the negative button is
		// always added with the same listener, which may be null.
		if (listener != null) {
			setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_download_title), listener);
		}
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_download_cancel), listener);
		View view = LayoutInflater.from(context).inflate(R.layout.check_update_log_dialog, null, false);
		setView(view);

		mWebView = (WebView) view.findViewById(R.id.update_log);
		// The string is loaded as inline HTML with no base URL, and "about:blank" is used as the
		// history URL.
		mWebView.loadDataWithBaseURL(null, cache, "text/html", "UTF-8", "about:blank");
	}
}
