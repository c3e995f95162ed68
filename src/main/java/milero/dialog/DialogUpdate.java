/*
 * Shows an update prompt: HTML release notes in a WebView, plus OK and Cancel buttons that report
 * DIALOG_OK (0) or DIALOG_CANCEL (1) to an optional listener. OK also opens the update URL in a
 * viewer activity when one was given. Without a listener, a click just dismisses the dialog. The
 * window is sized once in init from screen orientation, and the WebView is destroyed when the
 * dialog stops.
 */
package milero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import milero.activity.R;

public class DialogUpdate extends Dialog implements View.OnClickListener{

	private Context mContext;
	
	private Button mButnOk;
	private Button mButnCancel;
	private Button mButnIngore;
	private WebView mWebView;
	private TextView mVersionText;
	private String mUpdateUrl;

	private DialogUpdateListener mListener;

	public interface DialogUpdateListener {
		public void onButnClicked(int ItemClick);
	}
	public static int DIALOG_OK = 0x0;
	public static int DIALOG_CANCEL = DIALOG_OK + 1;
	public static int DIALOG_IGNORE = DIALOG_OK + 2;

	public DialogUpdate(Context context, int theme, String updateUrl, String versionName) {
		super(context, theme);
		mContext = context;
		mUpdateUrl = updateUrl;
		this.init();
		setCanceledOnTouchOutside(true);
	}

	private void init() {
		this.setContentView(R.layout.dialog_update);
		mButnOk = (Button) this.findViewById(R.id.dialog_butn_ok);
		mButnOk.setOnClickListener(this);
		mButnCancel = (Button) this.findViewById(R.id.dialog_butn_cancel);
		mButnCancel.setOnClickListener(this);
		mWebView = (WebView)this.findViewById(R.id.dialog_message);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		// 根据屏幕方向设对话框大小
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		// Landscape takes 70% of the width and 90% of the height; portrait takes the reverse. A
		// 1080 by 1920 portrait display gives 972 by 1344.
		WindowManager.LayoutParams lp;
		Window window = this.getWindow();
		lp = window.getAttributes();
		int w = display.getWidth();
		int h = display.getHeight();
		if (w > h){
			lp.width = (int) (display.getWidth() * 0.7);
			lp.height =  (int) (display.getHeight() * 0.9);
		}
		else 
		{
			lp.width = (int) (display.getWidth() * 0.9);
			lp.height = (int) (display.getHeight() * 0.7);
		}
		window.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		int dialogId = DIALOG_OK;
		switch (v.getId()) {
		case R.id.dialog_butn_ok:
			dialogId = DIALOG_OK;
			if(mUpdateUrl!=null){
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mUpdateUrl));
				mContext.startActivity(intent);
			}
			break;
		case R.id.dialog_butn_cancel:
			dialogId = DIALOG_CANCEL;
			break;
		}
		// When a listener is set, the dialog is not dismissed here, so closing it is left to the
		// listener.
		if (mListener != null)
			mListener.onButnClicked(dialogId);
		else
			dismiss();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The WebView is destroyed and nulled, so setMessage, which dereferences it, only works
		// before the dialog stops.
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}
	public void setMessage(String tip_text) {
		mWebView.loadDataWithBaseURL(null, tip_text, "text/html", "UTF-8", "about:blank");
	}

	public void setDialogUpdateListener(DialogUpdateListener listener) {
		mListener = listener;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			this.resizeWindow();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void resizeWindow() {

	}
}
