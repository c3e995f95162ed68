/*
 * Settings row with a check box that turns a custom screen brightness on or off and a 0 to 100
 * slider that sets it. The value is kept as a float from 0 to 1 under "screen_brightness", where
 * -1 means the setting is off, and the slider is enabled only while the box is checked. Each
 * change is written to the preferences at once and passed to an optional
 * OnBrightnessChangedListener.
 */
package milero.activity.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.utils.SharedPrefsUtil;

import milero.activity.R;

public class ItemScreenBrightness extends ButtonView {

	private TextView mLabel;
	private CheckBox mSwitcher;
	private SeekBar mBrightnessBar;
	private OnBrightnessChangedListener mListener;

	public ItemScreenBrightness(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemScreenBrightness(Context context, int normalDrawable, int pressDrawableId) {
		super(context, normalDrawable, pressDrawableId);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER_VERTICAL);
		initChildViews();
		initState();
	}

	/**
	 * init child views
	 */
	private void initChildViews() {
		initLabel();
		initSwitcher();
		initBrightnessBar();
	}

	private void initLabel() {
		mLabel = new TextView(getContext());
		mLabel.setText(R.string.setting_brightness);
		mLabel.setSingleLine(true);
		mLabel.setTextColor(mRes.getColor(R.color.text_on_background));
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mLabel.setGravity(Gravity.CENTER_VERTICAL);
		mLabel.setId(1986);

		addView(mLabel, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LayoutParams lp = (LayoutParams) mLabel.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mLabel.setLayoutParams(lp);

	}

	private void initSwitcher() {
		mSwitcher = new CheckBox(getContext());
		mSwitcher.setButtonDrawable(R.drawable.checkbox);
		// The check box ignores its own taps. The row's click toggles it in onViewClicked, which
		// keeps the box, the bar and the stored value in step.
		mSwitcher.setClickable(false);
		mSwitcher.setId(1984);
		addView(mSwitcher, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		LayoutParams lp = (LayoutParams) mSwitcher.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mSwitcher.setLayoutParams(lp);
	}

	private void initBrightnessBar() {
		mBrightnessBar = new SeekBar(getContext());
		mBrightnessBar.setPadding(mRes.getDimensionPixelSize(R.dimen.dp_5), 0, mRes.getDimensionPixelSize(R.dimen.dp_5), 0);
		mBrightnessBar.setMax(100);
		// The default of 90 is set before the change listener is attached, so this default is not
		// written to the preferences.
		mBrightnessBar.setProgress(90);
		mBrightnessBar.setIndeterminate(false);
		mBrightnessBar.setProgressDrawable(mRes.getDrawable(R.drawable.progress_drawable_brightness));
		mBrightnessBar.setThumb(mRes.getDrawable(R.drawable.edit_adjust_bright));
		mBrightnessBar.setThumbOffset(mRes.getDimensionPixelSize(R.dimen.dp_10));
		mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress maps linearly to a fraction, e.g. 45 becomes 0.45f. Every change is
				// saved, including changes made by setProgress in code. Values of 5 or below are
				// saved but not passed to the listener.
				float brightness = progress / 100f;
				SharedPrefsUtil.saveFloat("screen_brightness", brightness);
				if (mListener != null && progress > 5) {
					mListener.onBrightnessChanged(brightness);
				}
			}
		});

		// The bar is 400 pixels wide and centred under the check box.
		addView(mBrightnessBar, new RelativeLayout.LayoutParams(400, LayoutParams.WRAP_CONTENT));

		LayoutParams lp = (LayoutParams) mBrightnessBar.getLayoutParams();
		lp.addRule(RelativeLayout.BELOW, 1984);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.setMargins(5, 0, 5, 0);
		mBrightnessBar.setLayoutParams(lp);
	}

	private void initState() {
		// get stored settings
		float brightness = SharedPrefsUtil.getFloat("screen_brightness", -1);
		// A stored -1, or no stored value at all, leaves the box unchecked and the bar disabled at
		// its default of 90. Otherwise the bar is set from the fraction, e.g. 0.45 gives 45. That
		// setProgress call fires onProgressChanged, which saves the value again.
		if (brightness == -1) {
			mBrightnessBar.setEnabled(false);
			mSwitcher.setChecked(false);
		} else {
			mBrightnessBar.setEnabled(true);
			mBrightnessBar.setProgress((int) (brightness * 100));
			mSwitcher.setChecked(true);
		}
	}

	@Override
	protected void onViewClicked(View v) {
		mSwitcher.setChecked(!mSwitcher.isChecked());
		// Checking applies the bar's current position right away, e.g. 90 gives 0.9. Unchecking
		// stores -1 and passes -1, so the listener learns that the custom brightness is off.
		if (mSwitcher.isChecked()) {
			float brightness = mBrightnessBar.getProgress() / 100f;
			mBrightnessBar.setEnabled(true);
			SharedPrefsUtil.saveFloat("screen_brightness", brightness);
			if (mListener != null) {
				mListener.onBrightnessChanged(brightness);
			}
		} else {
			mBrightnessBar.setEnabled(false);
			SharedPrefsUtil.saveFloat("screen_brightness", -1);
			if (mListener != null) {
				mListener.onBrightnessChanged(-1);
			}
		}
	}

	public void setOnBrightnessChangedListener(OnBrightnessChangedListener l) {
		mListener = l;
	}

	public static interface OnBrightnessChangedListener {
		void onBrightnessChanged(float brightness);
	}
}
