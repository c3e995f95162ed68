/*
 * Shows an alert with a title, an optional second title, a message, positive and negative buttons,
 * and an optional update WebView. Setters and getters use views bound in initLayout, so they need
 * it to have run first. Button clicks report KResultPositive or KResultNegative through doResult.
 * Message text changes may switch it to left alignment. Each time the window gains focus,
 * resizeWindow recomputes the window size from the message's line count and width.
 */
package milero.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import milero.activity.R;

public class GpsDialogAlert extends DialogBase implements View.OnClickListener,
		TextWatcher {

	private LinearLayout rootView;

	private Button posi_butn;

	private Button nega_butn;

	private TextView msg;
	private WebView update_webview;

	private TextView title;
	
	private TextView secondTitle;
	
	private boolean isWebView;

	public GpsDialogAlert(Context context, int theme) {
		super(context, theme);
		setCanceledOnTouchOutside(true);
	}

	public GpsDialogAlert(Context context, int theme, boolean isWebView) {
		super(context, theme);
		setCanceledOnTouchOutside(true);
		this.isWebView = isWebView;
	}
	
	public void setMessageText(String text){
		msg.setText(text);
	}
	
	public void setMessageText(int resid){
		msg.setText(resid);
	}
	public TextView getMsgTextView() {
		return msg;
	}

	public void setPositiveText(int resid){
		posi_butn.setText(resid);
	}
	
	public void setNegativeText(int resid){
		nega_butn.setText(resid);
	}

	@Override
	public void setTitle(int title_t) {
		title.setText(title_t);
	}

	public LinearLayout getRootLayout() {
		return rootView;
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.gps_dialog_alert);
		rootView = (LinearLayout) this.findViewById(R.id.layout_root);
		posi_butn = (Button) this.findViewById(R.id.button_positive);

		posi_butn.setOnClickListener(this);
		nega_butn = (Button) this.findViewById(R.id.button_negative);
		nega_butn.setOnClickListener(this);
		update_webview=(WebView)findViewById(R.id.update_webview);
		// The update WebView is made visible only if isWebView is true when this runs; otherwise
		// the layout's own visibility stays.
		if(isWebView){
			update_webview.setVisibility(View.VISIBLE);
		}
		title = (TextView) this.findViewById(R.id.dialog_title);
		secondTitle = (TextView) this.findViewById(R.id.dialog_two_title);
		msg = (TextView) this.findViewById(R.id.dialog_message);
		msg.addTextChangedListener(this);
	}
	
	public WebView getWebView() {
		if(update_webview!=null){
			return update_webview;
		}
		else
			return null;
	}

	public void setSecondTitle(String title) {
		this.secondTitle.setText(title);
	}
	
	public TextView getSecondTitle() {
		return this.secondTitle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_positive:
			doResult(KResultPositive);
			break;
		case R.id.button_negative:
			doResult(KResultNegative);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// A message longer than 22 bytes in GBK encoding is aligned left and centred vertically.
		// The gravity is not restored here when the text gets shorter, and encoding errors are
		// ignored.
		try {
			if (s.toString().getBytes("GBK").length > 22) {
				msg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		} catch (Exception e) {

		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			this.resizeWindow();
		}
		super.onWindowFocusChanged(hasFocus);
	}
		
	private void resizeWindow() {
		Display display = this.getWindow().getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp;
		Window window = this.getWindow();
		lp = window.getAttributes();
		// buffer is 30 dp in pixels, for example 60 px at density 2. otherSpaceHeight is
		// everything in the root except the message, plus that buffer.
		float scale=this.getContext().getResources().getDisplayMetrics().density;
		int buffer=(int)(30*scale);
		int otherSpaceHeight = this.findViewById(R.id.layout_root).getHeight() - msg.getHeight()+ buffer;
		int w = display.getWidth();
		int h = display.getHeight();

		int line = msg.getLineCount();
		int msg_height = msg.getLineHeight() * line;

		// A single line is left-aligned; six or more lines make the message scrollable.
		if (line == 1) {
			msg.setGravity(Gravity.LEFT);
		}else if (line >= 6){
			msg.setMovementMethod(ScrollingMovementMethod.getInstance());
			msg.setVerticalScrollBarEnabled(true);
		}

		if (w > h) {// 横屏
			lp.width = (int) (display.getWidth() * 0.5);
			// The message height is scaled by the ratio of its current width to the new window
			// width, to estimate its height after rewrapping. For example, 3 lines of 40 px is
			// 120, and with a message 900 px wide and a window 960 px wide this gives 112. With a
			// root of 500 and a buffer of 60, otherSpaceHeight is 440, and the total is 112 + 440
			// + 60 = 612.
			lp.height = (msg_height * msg.getWidth()) / lp.width
					+ otherSpaceHeight+buffer;
		} else {// 竖屏
			lp.width = (int) (display.getWidth() * 0.8);
			// When the update WebView is shown in portrait, the height is simply 80% of the
			// display instead of the text estimate.
			if(update_webview.getVisibility()==View.VISIBLE){
				lp.height=(int)(display.getHeight()*0.8);
			}else{
				lp.height = (msg_height * msg.getWidth()) / lp.width
						+ otherSpaceHeight+buffer;
			}
		}
		window.setAttributes(lp);
	}
}
