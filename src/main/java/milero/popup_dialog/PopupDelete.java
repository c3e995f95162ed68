/*
 * Shows a full-width confirm-or-cancel popup, inflated from the popup_delete layout, over an
 * anchor view. The delete button reports onConfirmed. The cancel button, the back key and touches
 * outside the content all report onCanceled, each after the popup is dismissed. The listener may
 * be null; in that case the popup just closes.
 */
package milero.popup_dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import milero.activity.R;

public class PopupDelete implements View.OnClickListener {

	public interface PopupDeleteListener{
		public void onConfirmed();
		public void onCanceled();
	}
	
	private Context mContext;
	private PopupWindow mPopup;
	private View mRootView;
	private Button mDeleteButn;
	private View mAnchor;
	private PopupDeleteListener mListener;
	
	
	/**
	 * The anchor must not be null, since its context inflates the layout; the view is prepared
	 * before the popup, which takes it as content.
	 */
	public PopupDelete(View anchor, PopupDeleteListener listener) {
		mAnchor = anchor;
		mContext = mAnchor.getContext();
		mListener = listener;
		init();
	}
	
	public void setAnimationStyle(int animStyle){
		mPopup.setAnimationStyle(animStyle);
	}
	
	public void setDeleteLabel(int resId){
		mDeleteButn.setText(resId);
	}
		
	public void show(int gravity){
		mPopup.showAtLocation(mAnchor, gravity, 0, 0);
	}

	public void dismiss(){
		// Guarded so that calling dismiss on a popup that is not showing does nothing.
		if(mPopup.isShowing())
			mPopup.dismiss();
	}
	
	private void init(){
		prepareView();
		preparePopup();
	}

	private void prepareView() {
		mRootView = View.inflate(mContext, R.layout.popup_delete, null);
		mRootView.setFocusable(true);
		mRootView.setFocusableInTouchMode(true);
		mRootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Closing with back also reports a cancel; returning false leaves the key event
				// unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mPopup.dismiss();
					if(mListener!=null)
						mListener.onCanceled();
				}
				return false;
			}
		});
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// && binds tighter than ||, so ACTION_OUTSIDE always closes the popup, while
				// ACTION_DOWN closes it only when its coordinates fall outside the root's bounds.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN
						&& (x < 0 || x >= mRootView.getWidth() || y < 0 || y >= mRootView
								.getHeight())) {
					mPopup.dismiss();
					if(mListener!=null)
						mListener.onCanceled();
					return true;
				}
				return false;
			}
		});
		// The layout must hold a Button with id popup_delete for this cast, and a view with id
		// popup_cancel of any type.
		mDeleteButn = (Button) mRootView.findViewById(R.id.popup_delete);
		mDeleteButn.setOnClickListener(this);
	
		View cancelButn = mRootView.findViewById(R.id.popup_cancel);
		cancelButn.setOnClickListener(this);
	}
	
	public void setDeleteBtnText(int textRes){
		mDeleteButn.setText(textRes);
	}
	
	public void setDeleteButnText(int resId) {
		mDeleteButn.setText(resId);
	}

	private void preparePopup() {
		mPopup = new PopupWindow(mContext);
		
		mPopup.setBackgroundDrawable(null);
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		// Outside-touchable lets the window receive ACTION_OUTSIDE events, which the interceptor
		// below passes on.
		mPopup.setOutsideTouchable(true);
		mPopup.setWidth(LayoutParams.MATCH_PARENT);
		mPopup.setHeight(LayoutParams.WRAP_CONTENT);
		mPopup.setContentView(mRootView);
		// Outside actions go to the popup's own root, not to mRootView, so they are passed on.
		mPopup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true only when an outside event was handled by the root's listener; any
				// other event returns false and goes through the popup's normal handling.
				return event.getAction() == MotionEvent.ACTION_OUTSIDE && mRootView.dispatchTouchEvent(event);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two buttons are ignored; both known buttons dismiss before calling
		// the listener.
		switch(v.getId()){
		case R.id.popup_delete:
			mPopup.dismiss();
			if(mListener!=null)
				mListener.onConfirmed();
			break;
		case R.id.popup_cancel:
			mPopup.dismiss();
			if(mListener!=null)
				mListener.onCanceled();
			break;
		}
	}

}
