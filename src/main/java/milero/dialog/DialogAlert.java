/*
 * A general alert dialog with a title, second title, message, optional WebView and positive and
 * negative buttons. DialogBase's constructor runs initLayout to inflate and bind the views, so the
 * setters work right after construction. Button clicks become KResultPositive or KResultNegative
 * through DialogBase.doResult. A text watcher left-aligns long messages. Each time the window
 * gains focus it is resized from the message's line count and width.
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

public class DialogAlert extends DialogBase implements View.OnClickListener,TextWatcher {
	private WebView update_webview;
	private TextView msg;
	private TextView title;
	private TextView secondTitle;
	private Button nega_butn;
	private Button posi_butn;
	private LinearLayout rootView;
	private boolean isWebView;

	public DialogAlert(Context context, int theme) {
		super(context, theme);
		this.setCanceledOnTouchOutside(true);
	}
	
	public DialogAlert(Context context, int theme, boolean isWebView) {
		super(context, theme);
		this.setCanceledOnTouchOutside(true);
		this.isWebView = isWebView;
	}

	public void setMessageText(String text) {
		msg.setText(text);
	}
	
	public void setMessageText(int resid) {
		msg.setText(resid);
	}
	
	public TextView getMsgTextView() {
		return msg;
	}
	
	public void setPositiveText(int resid) {
		posi_butn.setText(resid);
	}
	
	public void setNegativeText(int resid) {
		nega_butn.setText(resid);
	}
	
	public View getNegativeButton() {
		return nega_butn;
	}
	
	public View getSplitView() {
		return rootView.findViewById(R.id.dialog_split);
	}
	
	@Override
	public void setTitle(int titleres) {
		title.setText(titleres);
	}

	public LinearLayout getRootLayout() {
		return rootView;
	}
	
	protected void initLayout() {
		setContentView(R.layout.dialog_alert);
		rootView = (LinearLayout) findViewById(R.id.layout_root);
		posi_butn = (Button) findViewById(R.id.button_positive);
		posi_butn.setOnClickListener(this);
		nega_butn = (Button) findViewById(R.id.button_negative);
		nega_butn.setOnClickListener(this);
		update_webview = (WebView) findViewById(R.id.update_webview);
		if(isWebView){
			update_webview.setVisibility(View.VISIBLE);
		}
		title = (TextView) findViewById(R.id.dialog_title);
		secondTitle = (TextView) findViewById(R.id.dialog_two_title);
		msg = (TextView) findViewById(R.id.dialog_message);
		msg.addTextChangedListener(this);
	}
	
	public WebView getWebView(){
		// Both branches return the field itself, so this is null only when initLayout found no
		// WebView.
		return update_webview!= null ? update_webview:null; 
	}
	
	public void setSecondTitle(String title){
		secondTitle.setText(title);
	}
	
	public TextView getSecondTitle(){
		return secondTitle;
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
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Messages over 22 GBK bytes, e.g. 12 two-byte Chinese characters (24 bytes), switch to
		// left alignment. Eleven such characters (22 bytes) keep the layout's gravity.
		int standardLength = 22; // measured in GBK bytes
		try {
			if (s.toString().getBytes("GBK").length > standardLength) {
				msg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		} catch (Exception e) {
		}
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			resizeWindow();
		super.onWindowFocusChanged(hasFocus);
	}

	private void resizeWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		float density = getContext().getResources().getDisplayMetrics().density;
		// A 30 dp margin in pixels, e.g. 90 px at density 3.0.
		int padding = (int)(30.0f * density);
		
		// Height of everything around the message, measured from the current layout, plus one
		// padding.
		int otherSpaceHeight = findViewById(R.id.layout_root).getHeight() - msg.getHeight() + padding;
		int w = display.getWidth(), h = display.getHeight();
		final int line = msg.getLineCount();
		int msg_height = msg.getLineHeight() * line;

		// One line is centred. Six or more lines become scrollable so that long text stays
		// reachable.
		if (line == 1) {
			msg.setGravity(Gravity.CENTER);
		} else if(line >= 6){
			msg.setMovementMethod(ScrollingMovementMethod.getInstance());
			msg.setVerticalScrollBarEnabled(true);
		}
		if (w > h) {
			lp.width = (int) (display.getWidth()  * 0.5);
			// Scales the message height by message width over window width, then adds the chrome
			// and a second padding. For example, 800 px wide, 200 px tall and a 960 px window
			// gives 166 plus the other space plus padding.
			lp.height = ((msg.getWidth() * msg_height) / lp.width + otherSpaceHeight)+padding;
		} else {
			lp.width = (int) (display.getWidth()  * 0.8);
			// With the WebView showing, the height is fixed at 80% of the screen instead of
			// following the message.
			if(update_webview.getVisibility() == View.VISIBLE){
				lp.height = (int) (display.getHeight()  * 0.8);
			}else{
				lp.height = ((msg.getWidth() * msg_height) / lp.width + otherSpaceHeight)+padding;
			}
		}
		window.setAttributes(lp);
	}
}
