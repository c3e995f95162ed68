/*
 * Shows short hints over the capture screen using two text views. mainText holds a hint and hides
 * itself 1.5 s after the latest show, while subText carries the animated entrance. The animated
 * calls put the text on subText and start entrance animations on both views. When the subText
 * animation ends, mainText's layout is reset, the text moves onto mainText through the same timed
 * show path, and subText is hidden. showMessage and showMessageRes skip the animation and show on
 * mainText at once, with the same hide timer.
 */
package milero.activity.capture;

import milero.activity.R;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ApplicationUtils;

public class HintOverlay {
	private EffectCaptureLayout owner;
	private View rootView;

	protected TextView mainText;
	protected TextView subText;
	
	private Animation mainAnim;
	private Animation subAnim;
	private boolean mainAnimating;
	private boolean subAnimating;
	
	/**
	 * Created without a Looper argument, so hide callbacks run on the thread that built the
	 * overlay.
	 */
	private Handler handler = new Handler();
	/**
	 * Clears mainText only if it is still shown. Each new hint cancels and reposts this runnable,
	 * so the timer restarts on every show.
	 */
	private Runnable hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (mainText.getVisibility() == View.VISIBLE) {
				mainText.setVisibility(View.GONE);
				mainText.setText("");
			}
		}
	};
	
	protected HintOverlay(EffectCaptureLayout ec, View view) {
		this.owner = ec;
		this.rootView = view;
		
		this.mainText = (TextView) this.rootView.findViewById(R.id.hint_main_text);
		Typeface face = Typeface.createFromAsset(owner.activity.getAssets(), "fonts/HelveticaNeue-new.ttf");
		mainText.setTypeface(face);
		// Sizes mainText to 60 dp high and the short screen side wide, with its top at 0.382 of
		// the long side. For example, a 1920 px long side gives (int)(1920 * 0.382) = 733 px.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
		if (params != null) {
			int screenLongSide = ApplicationUtils.getScreenLongSide();
			params.height = ApplicationUtils.dpToPx(60);
			params.width = ApplicationUtils.getScreenShortSide();
			params.topMargin = (int) (screenLongSide * 0.382f);
			mainText.setLayoutParams(params);
		}
		this.subText = (TextView)this.rootView.findViewById(R.id.hint_sub_text);
		subText.setTypeface(face);
		// subText receives the very same params object, so both views share one size and position.
		subText.setLayoutParams(params);
		mainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
		subText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
	}

	private void showText(String text) {
		
		// Removing before posting keeps only one hide pending. A hint shown 1 s after another
		// therefore stays the full 1500 ms instead of vanishing 0.5 s later.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 1500L);
		
		if (mainText.getVisibility() == View.GONE)
			mainText.setVisibility(View.VISIBLE);
		mainText.setText(text);
	}
	
	private void showTextRes(int StringID)
	{
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 1500L);
		if (mainText.getVisibility() == View.GONE)
			mainText.setVisibility(View.VISIBLE);
		mainText.setText(StringID);
	}
	
	/**
	 * Style 1 picks the hint_sub_in and hint_main_in animations; any other value picks the _alt
	 * pair.
	 */
	protected void showTextAnimated(final String text, int style)
	{
		
		if (subText.getVisibility() == View.GONE)
			subText.setVisibility(View.VISIBLE);
		subText.setText(text);
		
		int resID;
		if (style == 1) {
			resID = R.anim.hint_sub_in;
		} else {
			resID = R.anim.hint_sub_in_alt;
		}
		
		this.subAnim = AnimationUtils.loadAnimation(this.owner.activity, resID);
		subAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				subAnimating = false;
				
				// Re-applies the constructor's geometry to mainText before it takes over the text.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
				if (params != null) {
					int screenLongSide = ApplicationUtils.getScreenLongSide();
					params.height = ApplicationUtils.dpToPx(60);
					params.width = ApplicationUtils.getScreenShortSide();
					params.topMargin = (int)(screenLongSide * 0.382f);
					mainText.setLayoutParams(params);
				}
				// Hands the text to mainText, which starts a fresh 1.5 s hide timer.
				showText(text);
				subText.setVisibility(View.GONE);
				
			}
		});
		
		// Drops any entrance animation still running on the view before the new one starts.
		subText.clearAnimation();
		subText.startAnimation(subAnim);
		
		if (mainText.getVisibility() == View.GONE)
			mainText.setVisibility(View.VISIBLE);
		int mainResId;
		if (style == 1) {
			mainResId = R.anim.hint_main_in;
		} else {
			mainResId = R.anim.hint_main_in_alt;
		}
		this.mainAnim = AnimationUtils.loadAnimation(this.owner.activity, mainResId);
		mainAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mainAnimating = false;
				
			}
		});
		mainText.clearAnimation();
		mainText.startAnimation(mainAnim);
		
	}
	
	/**
	 * Follows the same flow as showTextAnimated, using a string resource id in place of literal
	 * text.
	 */
	protected void showResourceAnimated(final int resId, int style) {
		if (subText.getVisibility() == View.GONE)
			subText.setVisibility(View.VISIBLE);
		subText.setText(resId);
		
		int subResId;
		if (style == 1) {
			subResId = R.anim.hint_sub_in;
		} else {
			subResId = R.anim.hint_sub_in_alt;
		}
		
		this.subAnim = AnimationUtils.loadAnimation(this.owner.activity, subResId);
		subAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				subAnimating = false;
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainText.getLayoutParams();
				if (params != null) {
					int screenLongSide = ApplicationUtils.getScreenLongSide();
					params.height = ApplicationUtils.dpToPx(60);
					params.width = ApplicationUtils.getScreenShortSide();
					params.topMargin = (int)(screenLongSide * 0.382f);
					mainText.setLayoutParams(params);
				}
				showTextRes(resId);
				subText.setVisibility(View.GONE);
				
			}
		});
		
		subText.clearAnimation();
		subText.startAnimation(subAnim);
		
		if (mainText.getVisibility() == View.GONE)
			mainText.setVisibility(View.VISIBLE);
		int mainResId;
		if (style == 1) {
			mainResId = R.anim.hint_main_in;
		} else {
			mainResId = R.anim.hint_main_in_alt;
		}
		this.mainAnim = AnimationUtils.loadAnimation(this.owner.activity, mainResId);
		mainAnim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mainAnimating = false;
				
			}
		});
		mainText.clearAnimation();
		mainText.startAnimation(mainAnim);
	}
	
	
	
	protected void showMessage(String text) {
		
			showText(text);
		
	}

	protected void showMessageRes(int StringID) {
		
			showTextRes(StringID);
	}
}
