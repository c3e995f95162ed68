/*
 * Shows the name of the selected filter as large text over the camera view and hides it after 1.5
 * seconds. postDelayedRunnable shows a name in place. postDelayedRunnable2 slides the old name out
 * and the new one in, from the left or the right; when the incoming slide ends, it moves the new
 * name into the main text view and starts the same hide countdown. Both text views use a font from
 * assets and sit at 0.382 of the screen height. One Handler schedules the hide, so each new name
 * restarts the countdown.
 */
package milero.activity.capture;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.Utils;

import milero.activity.R;

public class FilterSwitchControl {
	protected TextView mEffectName;
	protected TextView mEffectNameNext;
	private EffectCaptureModel mCaptureModel;
	/**
	 * Created on the constructing thread; it runs the hide runnable there.
	 */
	private Handler mHanlder = new Handler();
	/**
	 * True while the matching slide animation runs; set after each start and cleared in its end
	 * listener.
	 */
	private boolean mIsAnimationCur;
	private boolean mIsimationNext;
	private Animation mAnimationCur;
	private Animation mAnimationNext;
	private View mRootView;

	protected FilterSwitchControl(EffectCaptureModel mCaptureModel, View mRootView) {
		this.mCaptureModel = mCaptureModel;
		this.mRootView = mRootView;
		mEffectName = (TextView) mRootView.findViewById(R.id.text_effect);
		Typeface typeFace = Typeface
				.createFromAsset(mCaptureModel.activity.getAssets(), "fonts/HelveticaNeue-new.ttf");
		mEffectName.setTypeface(typeFace);

		// 调整效果出现的位置，按照0.382的比例
		android.widget.RelativeLayout.LayoutParams para = (android.widget.RelativeLayout.LayoutParams) mEffectName.getLayoutParams();
		// Height 60 dp, full screen width, top at 38.2% of screen height; on a 1920-pixel-high
		// screen the top margin is (int)(1920 * 0.382) = 733.
		if (para != null) {
			int height = Utils.getScreenHeight();
			para.height = Utils.dpToPixel(60);
			para.width = Utils.getScreenWidth();
			para.topMargin = (int) (height * 0.382f);
			mEffectName.setLayoutParams(para);
		}

		mEffectNameNext = (TextView) mRootView.findViewById(R.id.text_effectnext);
		mEffectNameNext.setTypeface(typeFace);
		// The same params object goes to the next-name view, so both views share one position and
		// size.
		mEffectNameNext.setLayoutParams(para);

		mEffectName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
		mEffectNameNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
	}

	/**
	 * Acts only on a visible view: it hides the view and empties its text.
	 */
	private Runnable mHideEffectTextRunnable = new Runnable() {
		// 隐藏滤镜文字.
		public void run() {
			if (mEffectName.getVisibility() == View.VISIBLE) {
				mEffectName.setVisibility(View.GONE);
				mEffectName.setText("");
			}
		}
	};

	private void startHideTextAnimation(String resid) {
		// Removing before posting keeps at most one pending hide, so the name stays 1.5 s after
		// the latest call.
		mHanlder.removeCallbacks(mHideEffectTextRunnable);
		mHanlder.postDelayed(mHideEffectTextRunnable, 1500L);
		if (mEffectName.getVisibility() == View.GONE) {
			mEffectName.setVisibility(View.VISIBLE);
		}
		mEffectName.setText(resid);
	}

	/**
	 * Same as the String overload, except that setText(int) treats resid as a string resource id.
	 */
	private void startHideTextAnimation(int resid) {
		mHanlder.removeCallbacks(mHideEffectTextRunnable);
		mHanlder.postDelayed(mHideEffectTextRunnable, 1500L);
		if (mEffectName.getVisibility() == View.GONE) {
			mEffectName.setVisibility(View.VISIBLE);
		}
		mEffectName.setText(resid);
	}

	protected void postDelayedRunnable(String resid) {
		startHideTextAnimation(resid);
	}

	protected void postDelayedRunnable(int resid) {
		startHideTextAnimation(resid);
	}

	/**
	 * leftright 1 selects the push-left animation pair, and any other value the push-right pair.
	 * The incoming name slides in on mEffectNameNext while mEffectName slides out; textName is a
	 * final copy for the listener.
	 */
	protected void postDelayedRunnable2(String resid, int leftright) {
		final String textName = resid;

		if (mEffectNameNext.getVisibility() == View.GONE) {
			mEffectNameNext.setVisibility(View.VISIBLE);
		}
		mEffectNameNext.setText(resid);

		int animin;
		if (leftright == 1) {
			animin = R.anim.push_left_in;
		} else {
			animin = R.anim.push_right_in;
		}
		mAnimationNext = AnimationUtils.loadAnimation(mCaptureModel.activity, animin);
		mAnimationNext.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the slide-in ends, the main view takes over: its layout is reapplied, it
				// gets the new name with a fresh 1.5 s hide, and the sliding view is hidden.
				mIsimationNext = false;

				// 调整效果出现的位置，按照0.382的比例
				RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) mEffectName.getLayoutParams();
				if (para != null) {
					int height = Utils.getScreenHeight();
					para.height = Utils.dpToPixel(60);
					para.width = Utils.getScreenWidth();
					para.topMargin = (int) (height * 0.382f);
					mEffectName.setLayoutParams(para);
				}

				startHideTextAnimation(textName);

				mEffectNameNext.setVisibility(View.GONE);
			}
		});
		// clearAnimation stops any slide still running from an earlier switch before the new one
		// starts.
		mEffectNameNext.clearAnimation();
		mEffectNameNext.startAnimation(mAnimationNext);

		mIsimationNext = true;

		// The outgoing view must be visible for its slide-out to be seen.
		if (mEffectName.getVisibility() == View.GONE) {
			mEffectName.setVisibility(View.VISIBLE);
		}

		int animout;
		if (leftright == 1) {
			animout = R.anim.push_left_out;
		} else {
			animout = R.anim.push_right_out;
		}
		mAnimationCur = AnimationUtils.loadAnimation(mCaptureModel.activity, animout);
		mAnimationCur.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnimationCur = false;
			}
		});

		mEffectName.clearAnimation();
		mEffectName.startAnimation(mAnimationCur);
		mIsAnimationCur = true;
	}

	/**
	 * Same sequence as the String version, with resid passed to setText as a string resource id.
	 */
	protected void postDelayedRunnable2(int resid, int leftright) {
		final int textID = resid;

		if (mEffectNameNext.getVisibility() == View.GONE) {
			mEffectNameNext.setVisibility(View.VISIBLE);
		}
		mEffectNameNext.setText(resid);

		int animin;
		if (leftright == 1) {
			animin = R.anim.push_left_in;
		} else {
			animin = R.anim.push_right_in;
		}
		mAnimationNext = AnimationUtils.loadAnimation(mCaptureModel.activity, animin);
		mAnimationNext.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsimationNext = false;

				// 调整效果出现的位置，按照0.382的比例
				RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) mEffectName.getLayoutParams();
				if (para != null) {
					int height = Utils.getScreenHeight();
					para.height = Utils.dpToPixel(60);
					para.width = Utils.getScreenWidth();
					para.topMargin = (int) (height * 0.382f);
					mEffectName.setLayoutParams(para);
				}

				startHideTextAnimation(textID);

				mEffectNameNext.setVisibility(View.GONE);
			}
		});
		mEffectNameNext.clearAnimation();
		mEffectNameNext.startAnimation(mAnimationNext);

		mIsimationNext = true;

		if (mEffectName.getVisibility() == View.GONE) {
			mEffectName.setVisibility(View.VISIBLE);
		}

		int animout;
		if (leftright == 1) {
			animout = R.anim.push_left_out;
		} else {
			animout = R.anim.push_right_out;
		}
		mAnimationCur = AnimationUtils.loadAnimation(mCaptureModel.activity, animout);
		mAnimationCur.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mIsAnimationCur = false;
			}
		});

		mEffectName.clearAnimation();
		mEffectName.startAnimation(mAnimationCur);
		mIsAnimationCur = true;
	}
}
