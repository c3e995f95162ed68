/*
 * Builds a full-width popup menu in code: a vertical list of buttons added by the caller, above a
 * fixed cancel button, shown over an anchor view. Each added button gets the next id above the
 * cancel button's id. A click on any button goes through onClick, which reports either that
 * button's id or a cancel to the required PopupCommonListener and then dismisses the popup. The
 * back key, or a down touch outside the list's bounds, dismisses the popup directly without
 * calling the listener.
 */
package milero.popup_dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;

import com.utils.Utils;

import milero.activity.R;

public class PopupCommon implements View.OnClickListener{

	// id of the cancel button; added buttons get ids above it
	final private int BUTTON_BASE_ID = 847279 ;
	
	private Context mContext;
	private PopupWindow mPopup;
	private LinearLayout mRootView;
	/**
	 * Last id handed out; it starts at the cancel id so that the first added button gets
	 * BUTTON_BASE_ID + 1.
	 */
	private int mCurrentButnId = BUTTON_BASE_ID;
	private View mAnchor;
	private PopupCommonListener mListener;
	
	public interface PopupCommonListener{
		public void onButtonClicked(int buttonId);
		public void onCanceled();
	}
	
	/**
	 * The anchor must not be null, because its context is used to build every view; the root view
	 * is built before the popup, since the popup takes it as its content.
	 */
	public PopupCommon(View anchor, PopupCommonListener listener) {
		if(listener == null) throw new RuntimeException("You must provider a listener for PopupCommon.");
		mListener = listener;
		mAnchor = anchor;
		mContext = mAnchor.getContext();
		init();
	}
	
	public void setAnimationStyle(int animStyle){
		mPopup.setAnimationStyle(animStyle);
	}
	
	public void show(int gravity){
		mPopup.showAtLocation(mAnchor, gravity, 0, 0);
	}

	public void show(int gravity, int x, int y){
		mPopup.showAtLocation(mAnchor, gravity, x, y);
	}
	
	public void dismiss(){
		mPopup.dismiss();
	}
	
	/**
	 * Rejects ids of zero or less with a RuntimeException, then returns the new button's id, which
	 * later comes back through onButtonClicked and setButtonVisible.
	 */
	public int addButton(int labelId, int drawableLeftId){
		if(labelId <=0) throw new RuntimeException("Button's label resource id is not available");
		Button button = new Button(mContext);
		button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.button_height)));
		button.setText(labelId);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		button.setSingleLine(true);
		button.setBackgroundResource(R.drawable.selector_puzzle_btn_bg);
		int padding = Utils.dpToPixel(5);
		button.setPadding(padding, padding, padding, padding);
		button.setTextColor(mContext.getResources().getColorStateList(R.color.color_white));
		// Inserting at childCount − 1 keeps the cancel button last. For example, with only cancel
		// present the count is 1, so the new button goes to index 0.
		mRootView.addView(button,mRootView.getChildCount()-1,new LayoutParams(LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.button_height)));
		// Reads back the params that addView attached, so the margins apply to the params the
		// button actually uses.
		LayoutParams lp = (LayoutParams) button.getLayoutParams();
		lp.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		lp.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		lp.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		button.setLayoutParams(lp);
		mCurrentButnId ++;
		button.setId(mCurrentButnId);
		button.setOnClickListener(this);
		return mCurrentButnId;
	}
	
	/**
	 * Throws if no view in the popup has the id; visibility takes View constants such as GONE,
	 * which also removes the button's space.
	 */
	public void setButtonVisible(int buttonId, int visibility) {
		View view = mRootView.findViewById(buttonId);
		if(view == null) throw new RuntimeException("The button with given id can't be find.");
		view.setVisibility(visibility);
	}
	
	private void init(){
		initRootView();
		initPopup();
	}

	private void initRootView() {
		mRootView = new LinearLayout(mContext);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		mRootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRootView.setBackgroundResource(R.drawable.gallery_title_bar_bg);
		mRootView.setFocusable(true);
		mRootView.setFocusableInTouchMode(true);
		// Back dismisses the popup but returns false, so the event is not consumed, and onCanceled
		// is not called.
		mRootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mPopup.dismiss();
				}
				return false;
			}
		});
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Coordinates are relative to the root, so a down event with negative or too-large
				// x or y lies outside the list and closes the popup.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& (x < 0 || x >= mRootView.getWidth() || y < 0 || y >= mRootView
								.getHeight())) {
					mPopup.dismiss();
					return true;
				}
				return false;
			}
		});
		
		Button cancelButn = new Button(mContext);
		cancelButn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, mContext.getResources().getDimensionPixelSize(R.dimen.button_height)));
		cancelButn.setOnClickListener(this);
		cancelButn.setId(BUTTON_BASE_ID);
		int padding = Utils.dpToPixel(5);
		cancelButn.setPadding(padding, padding, padding, padding);
		
		cancelButn.setText(R.string.common_cancel);
		cancelButn.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		cancelButn.setSingleLine(true);
		cancelButn.setBackgroundResource(R.drawable.selector_puzzle_btn_bg);
		
		cancelButn.setTextColor(Color.WHITE);
		// This is the width-and-height form of addView: -1 is MATCH_PARENT, which replaces the
		// WRAP_CONTENT width set earlier.
		mRootView.addView(cancelButn, -1, mContext.getResources().getDimensionPixelSize(R.dimen.button_height));
		LayoutParams lp = (LayoutParams) cancelButn.getLayoutParams();
		lp.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		lp.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		lp.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		// Only the cancel button gets a bottom margin, which keeps a gap under the last item.
		lp.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp_20);
		cancelButn.setLayoutParams(lp);
	}

	private void initPopup() {
		mPopup = new PopupWindow(mContext);
		// A null background leaves the root view's own drawable as the only backdrop.
		mPopup.setBackgroundDrawable(null);
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		mPopup.setOutsideTouchable(true);
		mPopup.setWidth(LayoutParams.MATCH_PARENT);
		mPopup.setHeight(LayoutParams.WRAP_CONTENT);
		mPopup.setContentView(mRootView);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case BUTTON_BASE_ID:
			mListener.onCanceled();
			break;
		default:
			mListener.onButtonClicked(id);
			break;
		}
		dismiss();
	}

}
