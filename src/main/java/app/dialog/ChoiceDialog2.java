/*
 * A dialog whose buttons are built at run time from two parallel arrays, one of text resources and
 * one of view ids. A click on any button reports that button's id through notifyResult.
 * initContent inflates the layout and finds the button container, so addButtons depends on it
 * having already run. When the window gains focus, the dialog resizes its window to the measured
 * size of its root view.
 */
package app.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.SizeUtils;

import milero.R;

/**
 * 可动态添加按钮的选择对话框。
 * */
public class ChoiceDialog2 extends BaseDialog implements View.OnClickListener {
	/**
	 * Holds only the generated buttons. It is emptied at the start of each addButtons call, so a
	 * second call replaces the buttons instead of adding to them.
	 */
	private ViewGroup buttonContainer;

	/**
	 * Used in addButtons to read the padding and button height dimensions.
	 */
	private Context context;

	public ChoiceDialog2(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void initContent() {
		setContentView(R.layout.dialog_content);
		buttonContainer= (ViewGroup) findViewById(R.id.buttons);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Each generated button carries the id the caller passed to addButtons, so the result is the
	 * caller's own id. For example, with ids {7, 9}, a click on the second button reports 9.
	 */
	public void onClick(View v) {
		notifyResult(v.getId());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The window takes the root view's current pixel width and height. By the time the window
		// has focus the root has been laid out; before layout, getWidth and getHeight return 0.
		if (hasFocus) {
			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			View rooRelativeLayout = findViewById(R.id.dialog_root);
			int width = rooRelativeLayout.getWidth();
			int height = rooRelativeLayout.getHeight();
			params.width = width;
			params.height = height;
			window.setAttributes(params);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The title's enclosing layout is made visible as well as the title view.
	 */
	public void setTitle(int resid) {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(resid);
		titleView.setVisibility(View.VISIBLE);
		findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
	}


	/**
	 * A null array or arrays of different lengths return early and leave any existing buttons in
	 * place. Empty arrays clear the container and add nothing.
	 */
	public void addButtons(int[] buttons, int[] ids) {
		if (buttons == null || ids == null) {
			return;
		} else if (ids.length != buttons.length) {
			return;
		}
		buttonContainer.removeAllViews();
		int maxWidth = SizeUtils.dpToPx(160);
		int seperator = SizeUtils.dpToPx(10);
		int textColor = getContext().getResources().getColor(R.color.text_selector);
		for (int i = 0; i < ids.length; i++) {
			Button button = new Button(getContext());
			button.setId(ids[i]);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Spacing of 10dp goes only between buttons, never above the first one.
			if (i != 0) {
				layoutParams.topMargin = seperator;
			}
			button.setLayoutParams(layoutParams);
			button.setBackgroundResource(R.drawable.white_button);
			button.setMaxWidth(maxWidth);
			button.setText(buttons[i]);
			button.setTextColor(textColor);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			button.setOnClickListener(this);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_l);
			button.setPadding(padding, padding, padding, padding);
			// The height comes from the button_height dimension and the width wraps the text,
			// capped at 160dp by setMaxWidth.
			buttonContainer.addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.button_height));
		}
	}
}
