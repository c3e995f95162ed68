/*
 * Two-option radio dialog whose title and two texts come from string resource ids, with the extra
 * rows hidden. Tapping either row checks its radio and reports a 0-based index to the
 * ChoiceListener. Each time the window gains focus it is resized from the display size and the
 * title height.
 */
package app.dialog;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import milero.activity.R;

public class ChoiceDialog extends BaseDialog implements View.OnClickListener{

    private TextView titleView;
    private RadioButton firstRadio;
    private RadioButton secondRadio;
    private RelativeLayout firstLayout;
    private RelativeLayout secondLayout;
    private ChoiceListener listener;

	public interface ChoiceListener{
		void onChoice(int index);
	}
	/**
	 * texts needs at least three ids, for the title, dlg_info_text and dlg_external_info.
	 * defaultIndex is 1-based here, so 1 checks the first radio while tapping that row reports 0;
	 * any other value leaves both unchecked.
	 */
	public ChoiceDialog(Context context, int defaultIndex,final int[] texts, ChoiceListener listener){
		super(context, R.style.ChoiceDialogTheme);
		this.listener = listener;
		setCanceledOnTouchOutside(true);
		bindTexts(defaultIndex, texts);
	}
	private void bindTexts(int defaultIndex ,final int[] texts) {
		titleView = (TextView)findViewById(R.id.title);
		findViewById(R.id.dlg_first_extra).setVisibility(View.GONE);
		findViewById(R.id.dlg_second_extra).setVisibility(View.GONE);
		TextView info_text = (TextView) findViewById(R.id.dlg_info_text);
		TextView external_info = (TextView) findViewById(R.id.dlg_external_info);
		titleView.setText(texts[0]);
		info_text.setText(texts[1]);
		external_info.setText(texts[2]);
		firstRadio.setChecked((1==defaultIndex));
		secondRadio.setChecked((2==defaultIndex));
	}
	/**
	 * Width is 60% of a landscape display or 80% of a portrait one; height is the button bar plus
	 * title height times its line count, e.g. 120 + 60 × 2 = 240 px.
	 */
	private void adjustSize() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		int buttonHeight = findViewById(R.id.dlg_button_bar).getHeight();
		if(display.getWidth()>display.getHeight()){
			lp.width=(int) (display.getWidth()*0.6);
		}else{
			lp.width=(int) (display.getWidth()*0.8);
		}
		lp.height=buttonHeight+titleView.getHeight()*titleView.getLineCount();
		window.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dlg_first_layout:
			firstRadio.setChecked(true);
			secondRadio.setChecked(false);
			if(listener!=null){
				listener.onChoice(0);
			}
			break;
		case R.id.dlg_second_layout:
			firstRadio.setChecked(false);
			secondRadio.setChecked(true);
			if (listener!=null) {
				listener.onChoice(1);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on focus gain, after layout, so the view heights read by adjustSize are measured
		// and not zero.
		if(hasFocus){
			adjustSize();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	protected void initContent() {
		setContentView(R.layout.choice_dialog);
		firstRadio = (RadioButton)findViewById(R.id.dlg_first_radio);
		secondRadio = (RadioButton)findViewById(R.id.dlg_second_radio);
		firstLayout = (RelativeLayout)findViewById(R.id.dlg_first_layout);
		secondLayout = (RelativeLayout)findViewById(R.id.dlg_second_layout);
		firstLayout.setOnClickListener(this);
		secondLayout.setOnClickListener(this);
	}
}
