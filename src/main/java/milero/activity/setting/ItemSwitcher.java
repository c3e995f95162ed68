/*
 * A settings row that pairs a one-line label on the left with a checkbox on the right and keeps
 * the box in step with a boolean preference stored under mSwitchKey. Both constructors build the
 * two children and then load the saved value, falling back to mDefaultState, into the box. Each
 * click on the row flips the box and writes the new value back.
 */
package milero.activity.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.SharedPrefsUtil;

import milero.activity.R;

public class ItemSwitcher extends ButtonView {
	private String mSwitchKey;
	private boolean mDefaultState;
	private TextView mLabel;
	private CheckBox mSwitcher;
	
	
	public ItemSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ItemSwitcher(Context context, int normalDrawable,	int pressDrawableId, String switchKey, boolean defaultState) {
		super(context, normalDrawable, pressDrawableId);
		mSwitchKey = switchKey;
		mDefaultState = defaultState;
		init();
	}
	
	/**
	 * The children must exist before resumeState, which writes into mSwitcher.
	 */
	private void init() {
		initChildViews();
		resumeState();
	}
	
	public void setLabel(int resId) {
		mLabel.setText(resId);
	}
	
	private void initChildViews() {
		initLabel();
		initSwitcher();
	}
	
	private void initLabel() {
		mLabel = new TextView(getContext());
		// Placeholder text shown until a caller passes another string to setLabel.
		mLabel.setText(R.string.setting_share_confirm);
		mLabel.setSingleLine(true);
		mLabel.setTextColor(mRes.getColor(R.color.text_on_background));
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addView(mLabel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		// The params are read back after addView so the alignment rules go onto the instance the
		// layout holds.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLabel.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLabel.setLayoutParams(lp);
	}
	
	private void initSwitcher() {
		mSwitcher = new CheckBox(getContext());
		mSwitcher.setButtonDrawable(R.drawable.checkbox);
		// Taps reach the row and not the box, so every change passes through onViewClicked and
		// gets saved.
		mSwitcher.setClickable(false);
		addView(mSwitcher, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSwitcher.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mSwitcher.setLayoutParams(lp);
	}
	
	private void resumeState() {
		mSwitcher.setChecked(SharedPrefsUtil.getBoolean(mSwitchKey, mDefaultState));
	}
	
	@Override
	protected void onViewClicked(View v) {
		mSwitcher.setChecked(!mSwitcher.isChecked());
		// Saves the state just set, so the preference matches what the box shows.
		SharedPrefsUtil.saveBoolean(mSwitchKey, mSwitcher.isChecked());
	}
}
