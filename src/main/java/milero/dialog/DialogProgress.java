/*
 * Shows a progress dialog whose message text stays hidden until setMessage supplies a string
 * resource. Whenever the dialog gains focus, its window is resized to the current laid-out width
 * and height of the dialog_root view.
 */
package milero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import milero.activity.R;

public class DialogProgress extends Dialog {
	
	private TextView msg;

	public DialogProgress(Context context, int theme) {
		super(context, theme);
		initLayout();
	}
	
	public void initLayout() {
		this.setContentView(R.layout.dialog_progress);
		msg = (TextView) findViewById(R.id.progress_msg);
		msg.setVisibility(View.GONE);
	}
	
	public void setMessage(int msgRes){
		msg.setText(msgRes);
		msg.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			Window window = this.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			View root=this.findViewById(R.id.dialog_root);
			int root_w=root.getWidth();
			int root_h=root.getHeight();
			lp.width=root_w;
			lp.height=root_h;
			window.setAttributes(lp);
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
