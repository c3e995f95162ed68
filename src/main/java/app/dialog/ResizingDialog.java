/*
 * Hides its hint view and, each time its window gains focus, sets the window size to the measured
 * width and height of its content layout, so the window fits the content once layout is done.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import milero.activity.R;

public class ResizingDialog extends Dialog{
	private TextView hintView;

	public ResizingDialog(Context context, int theme) {
		super(context, theme);
		initContent();
	}
	public void initContent() {
		setContentView(R.layout.resizing_dialog);
		hintView = (TextView) findViewById(R.id.dlg_hint_view);
		// The hint starts hidden, and nothing in this class shows it.
		hintView.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			View layout = findViewById(R.id.dlg_content_layout);
			int width = layout.getWidth();
			int height = layout.getHeight();
			lp.width = width;
			lp.height=height;
			window.setAttributes(lp);
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
