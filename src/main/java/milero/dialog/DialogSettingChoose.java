/*
 * Shows a two-option radio chooser reusing the dialog_sdcard layout, with its images hidden. The
 * constructor's initDialog relies on the title and radio buttons already being bound by
 * initLayout. It fills the title and the two labels from the resource array and pre-checks an
 * option. Tapping a row checks only that row and reports its index to the listener without
 * dismissing. On focus, the window is resized to a share of the screen width and a height derived
 * from the title.
 */
package milero.dialog;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import milero.activity.R;

public class DialogSettingChoose extends DialogBase implements View.OnClickListener {

	public interface OnItemCheckedListener {
		void onCheckedChanged(int checkedId);
	}

	private OnItemCheckedListener itemCheckedListener;
	private RadioButton first_button;

	private RadioButton last_button;

	private TextView title;

	private RelativeLayout first_layout;
	private RelativeLayout last_layout;

	public DialogSettingChoose(Context context, int nDefaultSelected, int[] arrayResString,
			OnItemCheckedListener itemCheckedListener) {
		super(context, R.style.DialogStyle);
		this.itemCheckedListener = itemCheckedListener;
		setCanceledOnTouchOutside(true);
		initDialog(nDefaultSelected, arrayResString);
	}

	/**
	 * arrayResString needs at least three entries: title, first label, last label.
	 * nDefaultSelected is 1 for the first option and 2 for the last; any other value leaves both
	 * unchecked.
	 */
	private void initDialog(int nDefaultSelected, int[] arrayResString) {
		title = (TextView) findViewById(R.id.title);
		findViewById(R.id.first_img).setVisibility(View.GONE);
		findViewById(R.id.last_img).setVisibility(View.GONE);

		TextView first_text = (TextView) findViewById(R.id.first_text);
		TextView last_text = (TextView) findViewById(R.id.last_text);
		title.setText(arrayResString[0]);
		first_text.setText(arrayResString[1]);
		last_text.setText(arrayResString[2]);
		first_button.setChecked(1 == nDefaultSelected);
		last_button.setChecked(2 == nDefaultSelected);
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.dialog_sdcard);
		first_button = (RadioButton) this.findViewById(R.id.first_button);
		last_button = (RadioButton) this.findViewById(R.id.last_button);
		first_layout = (RelativeLayout) this.findViewById(R.id.first_layout);
		last_layout = (RelativeLayout) this.findViewById(R.id.last_layout);
		first_layout.setOnClickListener(this);
		last_layout.setOnClickListener(this);
	}

	/**
	 * The listener receives 0-based indices (0 for the first option, 1 for the last), unlike the
	 * 1-based nDefaultSelected in the constructor.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_layout:
			first_button.setChecked(true);
			last_button.setChecked(false);
			if (itemCheckedListener != null)
				itemCheckedListener.onCheckedChanged(0);
			break;
		case R.id.last_layout:
			first_button.setChecked(false);
			last_button.setChecked(true);
			if (itemCheckedListener != null)
				itemCheckedListener.onCheckedChanged(1);
			break;
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			this.resizeWindow();
		}
		super.onWindowFocusChanged(hasFocus);
	}
		
	/**
	 * The width is 60% of the display in landscape and 80% in portrait, so a 1080 by 1920 portrait
	 * display gives 864. The height is the title height times its line count plus the layout_root
	 * height. For example, a title 60 px high on 2 lines with a root 400 px high gives 520.
	 */
	private void resizeWindow() {
		Display display = this.getWindow().getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp;
		Window window = this.getWindow();
		lp = window.getAttributes();
		int otherSpaceHeight = this.findViewById(R.id.layout_root).getHeight();
		int w = display.getWidth();
		int h = display.getHeight();
		if (w > h) {// 横屏
			lp.width = (int) (display.getWidth() * 0.6);
		} else
			// 竖屏
			lp.width = (int) (display.getWidth() * 0.8);
		lp.height = title.getHeight() *title.getLineCount()+ otherSpaceHeight;
		window.setAttributes(lp);
	}
}
