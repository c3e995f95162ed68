/*
 * Shows a dialog with one text view whose text turns with device orientation through Frame's
 * listener, which onStart enables on each show. Any click on the root reports KResultCancel, and
 * the touch handler consumes nothing.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ui.ViewHelper;

import milero.activity.R;

public class FrameMessage extends Frame implements
		android.view.View.OnTouchListener, android.view.View.OnClickListener {

	private TextView text_message;
	private View layout_frame;

	public FrameMessage(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.frame_message);
		layout_frame = findViewById(R.id.layout_root);
		text_message = (TextView) layout_frame.findViewById(R.id.text_message);
		layout_frame.setOnTouchListener(this);
		layout_frame.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the orientation sensor each time the dialog is shown. Frame.onStop stops it.
		enableOELinster();
	}

	public void setMessage(String message) {
		text_message.setText(message);
	}

	public void setMessage(int resid) {
		text_message.setText(resid);
	}

	@Override
	protected void rotateView(int from, int to) {
		// Receives from and to from Frame's listener as negated quarter-turn angles.
		ViewHelper.rotateView(text_message, from, to, 1L);
	}

	@Override
	public void onClick(View v) {
		doResult(KResultCancel);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			break;
		}
		// Returning false lets onClick still fire and report the cancel.
		return false;
	}
}
