/*
 * A full-width popup, anchored to a view, that offers confirm and cancel and reports the choice to
 * a Listener. The constructor inflates the content and then builds the PopupWindow around it. The
 * confirm button, the cancel button, the back key and touches outside the content each dismiss the
 * popup before the listener is called; only the confirm button leads to onConfirm. show places the
 * popup in the anchor's window with the given gravity.
 */
package app.share.popup;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import milero.R;

/**
 * 带确认和取消按钮的弹出窗口
 * */
public class ConfirmPopup implements View.OnClickListener {
	private PopupWindow popupWindow;
	private View anchor;
	private Context context;
	private View contentView;
	/**
	 * May be null; every path checks it before calling back.
	 */
	private Listener listener;
	private Button confirmButton;
	public ConfirmPopup(View view,Listener l) {
		anchor=view;
		context = view.getContext();
		listener=l;
		init();
	}

	/**
	 * Writes to the confirm button's text, the same as setConfirmText.
	 */
	public void setMessageText(int id) {
		confirmButton.setText(id);
	}

	public void show(int gravity) {
		popupWindow.showAtLocation(anchor, gravity, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before the callback, so the listener runs with the popup already
		// closed.
		switch (v.getId()) {
		case R.id.confirm:
			popupWindow.dismiss();
			if (listener!=null) {
				listener.onConfirm();
			}
			break;
		case R.id.cancel:
			popupWindow.dismiss();
			if (listener!=null) {
				listener.onCanceled();
			}
			break;
		}
	}

	private void initContent() {
		contentView = View.inflate(context, R.layout.popup_confirm, null);
		contentView.setFocusable(true);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The back key counts as a cancel, but the method returns false so the event is
				// not consumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					if (listener!=null) {
						listener.onCanceled();
					}
				}
				return false;
			}
		});
		// 点击内容区域之外时关闭并视为取消
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Only down and outside actions are examined; moves and ups inside the content
				// return false and reach the buttons.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					// Coordinates are relative to contentView, so an outside action or a down event
					// outside its bounds is an outside touch. It is consumed and treated as a cancel.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE
							|| x < 0 || x >= contentView.getWidth() || y < 0 || y >= contentView.getHeight()) {
						popupWindow.dismiss();
						if (listener!=null) {
							listener.onCanceled();
						}
						return true;
					}
				}
				return false;
			}
		});

		confirmButton = (Button) contentView.findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);
		contentView.findViewById(R.id.cancel).setOnClickListener(this);
	}

	public void setAnimationStyle(int animations) {
		popupWindow.setAnimationStyle(animations);
	}

	public void setCancelText(int id) {
		((TextView) contentView.findViewById(R.id.cancel)).setText(id);
	}

	/**
	 * The order matters: initPopup sets contentView as the popup's content, so initContent must
	 * create it first.
	 */
	private void init() {
		initContent();
		initPopup();
	}

	private void initPopup() {
		popupWindow = new PopupWindow(context);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
		// Outside actions go to the popup's own root, not to contentView, so they are passed on.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The short-circuit means ordinary touches return false without dispatch. An
				// outside action is forwarded to contentView, whose touch listener dismisses the
				// popup, cancels, and returns true.
				return event.getAction() == MotionEvent.ACTION_OUTSIDE && contentView.dispatchTouchEvent(event);
			}
		});
	}

    public void setConfirmText(int id){
        confirmButton.setText(id);
    }
	/**
	 * Callbacks for the two outcomes; onCanceled covers the cancel button, the back key and
	 * outside touches.
	 */
	public interface Listener {
		void onConfirm();

		void onCanceled();
	}
}
