/*
 * Settings row that shows which screen the app opens on, with an arrow, and starts
 * StartupOptionsActivity when tapped. The choice is stored as an integer under "startup_option".
 * It is turned into a label each time the row's window becomes visible, so a choice made on the
 * options screen appears on return.
 */
package milero.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.SharedPrefsUtil;

import milero.activity.R;

public class ItemStartup extends ButtonView {
	/**
	 * Values stored under "startup_option"; STARTUP_HOME is also the default when nothing is
	 * stored.
	 */
	public static final int STARTUP_HOME = 1;
	public static final int STARTUP_CAPTURE = 2;

	private TextView mLabel;
	private TextView mCurrentStartupTV;

	public ItemStartup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemStartup(Context context, int normalDrawable, int pressDrawableId) {
		super(context, normalDrawable, pressDrawableId);
		init();
	}

	/**
	 * Both text views are created before addAllViews, which adds them to the column and needs them
	 * non-null.
	 */
	private void init() {
		initLabel();
		initStartupTV();
		addAllViews();
	}

	private void initLabel() {
		mLabel = new TextView(getContext());
		mLabel.setText(R.string.setting_startup);
		mLabel.setSingleLine(true);
		mLabel.setTextColor(mRes.getColor(R.color.text_on_background));
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	private void initStartupTV() {
		mCurrentStartupTV = new TextView(getContext());
		// No text is set here; the line is filled in only by onWindowVisibilityChanged.
		mCurrentStartupTV.setSingleLine(true);
		mCurrentStartupTV.setTextColor(mRes.getColor(R.color.text_on_background));
		mCurrentStartupTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mCurrentStartupTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	private void addAllViews() {
		ImageView gotoIV = new ImageView(getContext());
		gotoIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		gotoIV.setBackgroundResource(R.drawable.setting_goto_normal);
		// The text column is laid out left of this ID, so its lines stop before the arrow.
		gotoIV.setId(1987);
		addView(gotoIV, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams gotoLP = (LayoutParams) gotoIV.getLayoutParams();
		gotoLP.addRule(RelativeLayout.CENTER_VERTICAL);
		gotoLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		gotoIV.setLayoutParams(gotoLP);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(mCurrentStartupTV, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(layout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LayoutParams lp = (LayoutParams) layout.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.LEFT_OF, 1987);
		layout.setLayoutParams(lp);
	}

	@Override
	protected void onViewClicked(View v) {
		Intent intent = new Intent(getContext(), StartupOptionsActivity.class);
		getContext().startActivity(intent);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == VISIBLE) {
			// With nothing stored, the row shows the home option. Any value other than 1 or 2
			// matches no case and leaves the previous text, which is empty before the first match.
			int option = SharedPrefsUtil.getInt("startup_option", ItemStartup.STARTUP_HOME);
			switch (option) {
				case ItemStartup.STARTUP_HOME:
					mCurrentStartupTV.setText(R.string.share_home);
					break;
				case ItemStartup.STARTUP_CAPTURE:
					mCurrentStartupTV.setText(R.string.home_capture);
					break;
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}
}
