package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ResizingDialog extends Dialog{
	private TextView hintView;

	public ResizingDialog(Context context, int theme) {
		super(context, theme);
		initContent();
	}
	public void initContent() {
		setContentView(2131427421);
		hintView = (TextView) findViewById(2131231458);
		// The hint starts hidden.
		hintView.setVisibility(View.GONE);
	}

	/**
	 * Once laid out, the window is resized to the measured size of the layout root.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			View layout = findViewById(2131230990);
			int width = layout.getWidth();
			int height = layout.getHeight();
			lp.width = width;
			lp.height=height;
			window.setAttributes(lp);
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
