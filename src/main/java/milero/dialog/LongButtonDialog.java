/*
 * Shows a vertical list of buttons built at run time from parallel arrays of text resources and
 * view ids, with an optional title and divider. Each button's view id is passed straight to
 * doResult on click, so callers identify the choice by the ids they supplied. On focus, the window
 * is sized to the laid-out size of layout_root.
 */
package milero.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.Utils;

import milero.activity.R;

public class LongButtonDialog   extends DialogBase
implements View.OnClickListener{
	private static final int MARGIN_TOP_DP = 10;
	private static final int MAX_WIDTH_DP = 160;
	private ViewGroup middleLayout;
	private Context mContext;
	public LongButtonDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.dialog_long_button);
		middleLayout = (ViewGroup) findViewById(R.id.layout_middle);
		setCanceledOnTouchOutside(true);
	}
	public void setButtons(int[] arrayTextId, int[] arrayButtonId)
	{
		// Null arrays or arrays of different lengths leave the existing buttons untouched.
		// Otherwise all old buttons are removed before the new ones are added.
		if (arrayTextId == null || arrayButtonId == null
				|| arrayButtonId.length != arrayTextId.length) {
			return;
		}
		middleLayout.removeAllViews();
		
		int maxWidth = Utils.dpToPixel(MAX_WIDTH_DP);
		int marginTop = Utils.dpToPixel(MARGIN_TOP_DP);
		int textColor = getContext().getResources().getColor(R.color.dialog_text);
		for (int i = 0; i < arrayButtonId.length; i++) {
			Button button = new Button(getContext());
			button.setId(arrayButtonId[i]);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i != 0) {
				lp.topMargin = marginTop;
			}
			button.setLayoutParams(lp);
			button.setBackgroundResource(R.drawable.selector_puzzle_btn_bg);
			button.setMaxWidth(maxWidth);
			button.setText(arrayTextId[i]);
			button.setTextColor(textColor);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			button.setOnClickListener(this);
			int padding = mContext.getResources().getDimensionPixelSize(
					R.dimen.dp_10);
			
			button.setPadding(padding,padding,padding,padding);
			// Each button is added with WRAP_CONTENT width and the button_height dimension as its
			// height, capped at 160 dp wide, with 18 sp text and dp_10 padding on every side.
			middleLayout.addView(button, LinearLayout.LayoutParams.WRAP_CONTENT,
					mContext.getResources().getDimensionPixelSize(
							R.dimen.button_height));
		}
	}
	@Override
	public void setTitle(int text) {
		TextView textView = (TextView) findViewById(R.id.dialog_title);
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
		this.findViewById(R.id.divider).setVisibility(View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Window window = this.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			View root = this.findViewById(R.id.layout_root);
			int root_w = root.getWidth();
			int root_h = root.getHeight();
			lp.width = root_w;
			lp.height = root_h;
			window.setAttributes(lp);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		doResult(v.getId());
	}
}
