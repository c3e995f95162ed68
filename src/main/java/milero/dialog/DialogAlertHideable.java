/*
 * A confirmation dialog built directly on Dialog rather than DialogBase, with a checkbox that
 * stores the inverse of its state under the key passed in. The constructor calls prepareView to
 * inflate, bind and give the window a first size as a fraction of the screen. The window is
 * resized again from the message each time it gains focus. Button clicks and cancels go to
 * DialogButnListener as DialogInterface.BUTTON_* values, and any click dismisses the dialog.
 */
package milero.dialog;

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

import com.utils.SharedPrefsUtil;

import milero.activity.R;

public class DialogAlertHideable extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private TextView mMessage, mTitle;
	private Button mPositiveButn, mNegativeButn;
	private DialogButnListener mListener;
	private CheckBox mHideSwitch;
	private String mSwitchKey;

	public DialogAlertHideable(Context context, int theme, String key) {
		super(context, theme);

		mSwitchKey = key;
		
		// Back presses and outside touches cancel the dialog, and they are reported the same as
		// the negative button.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) mListener.onDialogButnClick(DialogInterface.BUTTON_NEGATIVE);
			}
		});

		prepareView();
		this.setCanceledOnTouchOutside(true);
	}

	public void setMessageText(String text) { mMessage.setText(text); }
	public void setMessageText(int resid) { mMessage.setText(resid); }
	public void setPositiveText(int resid) { mPositiveButn.setText(resid); }
	public void setNegativeText(int resid) { mNegativeButn.setText(resid); }
	public void setTitle(CharSequence title) { mTitle.setText(title); }
	public void setTitle(int titleId) { mTitle.setText(titleId); }
	public void setDialogButnListener(DialogButnListener listener) { mListener = listener; }

	private void prepareView() {
		setContentView(R.layout.dialog_alert_hideable);

		mPositiveButn = (Button) findViewById(R.id.button_positive);
		mPositiveButn.setOnClickListener(this);

		mNegativeButn = (Button) findViewById(R.id.button_negative);
		mNegativeButn.setOnClickListener(this);
		
		mMessage = (TextView)findViewById(R.id.dialog_message);
		// Default text is the share confirmation with the app name filled in. setMessageText
		// replaces it.
		mMessage.setText(
				String.format(
						getContext().getResources().getString(R.string.share_confirm_msg), 
						getContext().getString(R.string.app_name))
				);
		
		mHideSwitch = (CheckBox)findViewById(R.id.dialog_checkBox);
		mHideSwitch.setOnCheckedChangeListener(this);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		int w = display.getWidth(), h = display.getHeight();
		// Initial size: 70% by 90% of the screen in landscape and 90% by 70% in portrait.
		// resizeWindow replaces it once focus arrives.
		if (w > h) {
			lp.width = (int) (display.getWidth()  * 0.7);
			lp.height = (int) (display.getHeight()  * 0.9);
		}
		else {
			lp.width = (int) (display.getWidth()  * 0.9);
			lp.height = (int) (display.getHeight()  * 0.7);
			
		}
		window.setAttributes(lp);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_positive:
			if (mListener != null) mListener.onDialogButnClick(DialogInterface.BUTTON_POSITIVE);
			break;
			
		case R.id.button_negative:
			if (mListener != null) mListener.onDialogButnClick(DialogInterface.BUTTON_NEGATIVE);
			break;
		}
		// dismiss, unlike cancel, does not fire the cancel listener, so a negative click is
		// reported only once.
		this.dismiss();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			resizeWindow();
			// Runs on every focus gain. If the box was checked, clearing it fires onCheckedChanged
			// and rewrites the key to true.
			mHideSwitch.setChecked(false);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void resizeWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		float density = getContext().getResources().getDisplayMetrics().density;
		int padding = (int)(30.0f * density);
		
		// Height around the message plus one padding. The padding is added again below.
		int otherSpaceHeight = findViewById(R.id.dialog_root).getHeight() - mMessage.getHeight() + padding;
		int w = display.getWidth(), h = display.getHeight();
		int line = mMessage.getLineCount();
		int msg_height = mMessage.getLineHeight() * line;

		if (line == 1) {
			mMessage.setGravity(Gravity.CENTER);
		} else if (line >= 6) {
			mMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
			mMessage.setVerticalScrollBarEnabled(true);
		}
		
		if (w > h) {
			lp.width = (int) (display.getWidth()  * 0.5);
			// Same formula as DialogAlert, with the message height scaled by message width over
			// window width, e.g. 800 * 200 / 960 = 166 plus chrome and padding.
			lp.height = ((mMessage.getWidth() * msg_height) / lp.width + otherSpaceHeight) + padding;
		} 
		else {
			lp.width = (int) (display.getWidth()  * 0.8);
			lp.height = ((mMessage.getWidth() * msg_height) / lp.width + otherSpaceHeight) + padding;
		}
		window.setAttributes(lp);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The saved value is always the opposite of the box: checked saves false and unchecked
		// saves true.
		if (isChecked) {
			SharedPrefsUtil.saveBoolean(mSwitchKey, false);
		}
		else {
			SharedPrefsUtil.saveBoolean(mSwitchKey, true);
		}
	}
	
	/**Interface After Press_Button*/
	public interface DialogButnListener {
		/** @param result 参照dialog_interface "DialogInterface.BUTTON_*" */
		public void onDialogButnClick(int result);
	}
}
