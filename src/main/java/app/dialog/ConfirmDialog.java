/*
 * Confirmation dialog with positive and negative buttons, a preset share message and a
 * don't-ask-again box tied to one preference key. A button click reports BUTTON_POSITIVE or
 * BUTTON_NEGATIVE to the ConfirmListener and then dismisses, while a cancel reports
 * BUTTON_NEGATIVE through the cancel listener. The window is first sized to a fixed share of the
 * display, then resized to fit the message each time it gains focus.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.util.PrefsUtil;
import milero.activity.R;

public class ConfirmDialog extends Dialog implements android.view.View.OnClickListener ,CompoundButton.OnCheckedChangeListener{
	private Button positiveButton;
	private Button negativeButton;
	private TextView titleView;
	private TextView messageView;

	private ConfirmListener listener;
	private String prefKey;
	private CheckBox dontAskAgain;

	public ConfirmDialog(Context context, int theme, String key) {
		super(context, theme);
		prefKey = key;
		// Back or a touch outside cancels, which is reported as the negative button; dismiss after
		// a click does not invoke this listener, so each close yields one result.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(listener!=null){
					listener.onResult(DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
		initContent();
		setCanceledOnTouchOutside(true);
	}

	private void adjustLayout() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		float scale = getContext().getResources().getDisplayMetrics().density;
		// 30 dp in pixels, e.g. 60 at density 2.
		int padding = (int)(30 * scale);

		int defHeight = findViewById(R.id.dlg_content_layout).getHeight();
		// Height of everything in the content layout except the message, plus padding.
		defHeight = defHeight - messageView.getHeight() + padding;

		int width = display.getWidth();
		int height = display.getHeight();

		int lines = messageView.getLineCount();
		int textHeight = lines * messageView.getLineHeight();

		if (lines == 1) {
			messageView.setGravity(Gravity.CENTER);
		}
		else if(lines>=6){
			messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
			messageView.setVerticalScrollBarEnabled(true);
		}

		if (width > height) {// horizontal
			lp.width = (int) (display.getWidth() * 0.5);
			// Message height is scaled by its current width over the new window width, e.g. 200 ×
			// 600 / 800 = 150 px; the multiplication runs first, which keeps integer precision.
			lp.height = defHeight+textHeight*messageView.getWidth()/lp.width+padding;
		} else {
			lp.width = (int) (display.getWidth() * 0.8);
			lp.height = defHeight+textHeight*messageView.getWidth()/lp.width+padding;
		}
		window.setAttributes(lp);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The stored value means keep asking: checked writes false, unchecked writes true.
		if(isChecked){
			PrefsUtil.putBoolean(prefKey, false);
		}else{
			PrefsUtil.putBoolean(prefKey, true);
		}
	}

	public interface ConfirmListener {
		public void onResult(int which);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.dlg_second_button:
			if(listener!=null){
				listener.onResult(DialogInterface.BUTTON_NEGATIVE);
			}
			break;
		case R.id.dlg_first_button:
			if(listener!=null){
				listener.onResult(DialogInterface.BUTTON_POSITIVE);
			}
			break;
		default:
			break;
		}
		// Dismisses for any clicked view, after the listener has run.
		this.dismiss();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			adjustLayout();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The box is reset each time the dialog is shown. If it was checked, the listener writes
		// true back to the preference.
		dontAskAgain.setChecked(false);
	}

	@Override
	public void setTitle(CharSequence text) {
		titleView.setText(text);
		titleView.setVisibility(View.VISIBLE);
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * Both setTitle overloads write to the dialog's own title view and make it visible, rather
	 * than setting the window title.
	 */
	@Override
	public void setTitle(int resId) {
		titleView.setText(resId);
		titleView.setVisibility(View.VISIBLE);
	}

	private void initContent() {
		setContentView(R.layout.confirm_dialog);
		positiveButton = (Button) findViewById(R.id.dlg_first_button);
		positiveButton.setOnClickListener(this);
		negativeButton = (Button) findViewById(R.id.dlg_second_button);
		negativeButton.setOnClickListener(this);

		titleView = (TextView)findViewById(R.id.dlg_title_view);
		messageView = (TextView)findViewById(R.id.dlg_message_view);
		messageView.setText(String.format(getContext().getResources().getString(R.string.share_confirm_msg),getContext().getString(R.string.app_name)));
		dontAskAgain=(CheckBox)findViewById(R.id.dlg_dont_ask_again);
		dontAskAgain.setOnCheckedChangeListener(this);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Initial size only; adjustLayout replaces width and height on focus.
		if(display.getWidth()>display.getHeight()){//land
			lp.width = (int)(display.getWidth()*0.7);
			lp.height=(int)(display.getHeight()*0.9);
		}else{
			lp.width = (int)(display.getWidth()*0.9);
			lp.height=(int)(display.getHeight()*0.7);
		}
		window.setAttributes(lp);
	}
}
