/*
 * Settings row for instant sharing: a title, a line naming the currently selected sharing service,
 * and an arrow; tapping it opens InstantSettingActivity. The selection is stored as an integer
 * service ID under "instant_current_selection". It is checked again each time the window becomes
 * visible, so a change made in the settings screen shows when the row reappears.
 */
package milero.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.SharedPrefsUtil;

import milero.activity.R;
import milero.share.snsmanager.SnsConfiguration;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;

public class ItemInstantShare extends ButtonView {

	private TextView mLabel;
	private TextView mCurrentSnsNameTV;

	public ItemInstantShare(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemInstantShare(Context context, int normalDrawable, int pressDrawableId) {
		super(context, normalDrawable, pressDrawableId);
		init();
	}

	private void init() {
		initChildViews();
	}

	private void initChildViews() {
		initLabel();
		initSnsTV();
		addAllViews();
	}

	private void initLabel() {
		mLabel = new TextView(getContext());
		mLabel.setText(R.string.share_instant);
		mLabel.setSingleLine(true);
		mLabel.setTextColor(mRes.getColor(R.color.text_on_background));
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	}

	private void initSnsTV() {
		mCurrentSnsNameTV = new TextView(getContext());
		// Until the first visibility check, the second line shows the generic setting prompt.
		mCurrentSnsNameTV.setText(R.string.share_instant_setting);
		mCurrentSnsNameTV.setTextColor(mRes.getColor(R.color.text_on_background));
		mCurrentSnsNameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}

	private void addAllViews() {
		ImageView gotoIV = new ImageView(getContext());
		gotoIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		gotoIV.setBackgroundResource(R.drawable.setting_goto_normal);
		// The text column is laid out left of this ID, which keeps its lines clear of the arrow.
		gotoIV.setId(1983);
		addView(gotoIV, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams gotoLP = (LayoutParams) gotoIV.getLayoutParams();
		gotoLP.addRule(RelativeLayout.CENTER_VERTICAL);
		gotoLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gotoIV.setLayoutParams(gotoLP);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(mCurrentSnsNameTV, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(layout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LayoutParams lp = (LayoutParams) layout.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.LEFT_OF, 1983);
		layout.setLayoutParams(lp);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == VISIBLE) {
			int sns_id = SharedPrefsUtil.getInt("instant_current_selection", -1);
			// The prompt is shown when no service is stored (-1) or when the stored service has no
			// available token, so such a choice reads the same as no choice. Because of
			// short-circuit evaluation, getSns is never called with -1.
			if (sns_id == -1 || !SnsFactory.getSns(getContext().getApplicationContext(), sns_id).isTokenAvailable()) {
				mCurrentSnsNameTV.setText(R.string.share_instant_setting);
			} else {
				// The shown name takes two steps: the ID maps to a service name, and that name's
				// position indexes sns_viewNames.
				String sns_name = SnsUtils.getSnsNameById(sns_id);
				mCurrentSnsNameTV.setText(SnsConfiguration.sns_viewNames[SnsUtils.getSnsPosition(sns_name)]);
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected void onViewClicked(View v) {
		getContext().startActivity(new Intent(getContext(), InstantSettingActivity.class));
	}
}
