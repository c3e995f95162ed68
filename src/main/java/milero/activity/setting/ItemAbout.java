/*
 * Settings row that shows the About label with a forward arrow. When tapped, it opens
 * AboutActivity with a matching transition animation.
 */
package milero.activity.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.ActivityTransitionAnimations;
import app.util.Pair;

import milero.activity.R;

public class ItemAbout extends ButtonView {

	private TextView mLabel;

	public ItemAbout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemAbout(Context context, int normalDrawable, int pressDrawableId) {
		super(context, normalDrawable, pressDrawableId);
		init();
	}

	private void init() {
		initChildViews();

	}

	private void initChildViews() {
		initLabel();
	}

	private void initLabel() {
		mLabel = new TextView(getContext());
		mLabel.setText(R.string.menu_about);
		mLabel.setSingleLine(true);
		mLabel.setTextColor(mRes.getColor(R.color.text_on_background));
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		// The arrow is drawn at the right end of the label itself, so this row needs only one
		// child view.
		mLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.setting_goto_normal, 0);

		addView(mLabel, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LayoutParams lp = (LayoutParams) mLabel.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLabel.setLayoutParams(lp);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onViewClicked(View v) {
		ActivityTransitionAnimations.TransitionKeys action = ActivityTransitionAnimations.TransitionKeys.SETTING_ABOUT;
		Intent intent = new Intent(getContext(), AboutActivity.class);
		// The opened activity receives the same transition key as an extra under
		// "activity_transition".
		intent.putExtra("activity_transition", action);
		getContext().startActivity(intent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// getTransitionAnimation(action, false) supplies the pair whose first and second
			// become the enter and exit animations. The cast below requires the row to live in an
			// Activity context; any other context throws ClassCastException.
			Pair<Integer, Integer> execuAnim = ActivityTransitionAnimations.getTransitionAnimation(action, false);
			((Activity) getContext()).overridePendingTransition(execuAnim.first, execuAnim.second);
		}
	}
}
