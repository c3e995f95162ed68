/*
 * Base class for overlay panels on the capture screen. A subclass inflates a child view. show adds
 * it to the attach view and fades it in, and dismiss fades it out and removes it. While shown, the
 * panel registers with the shared OrientationEx and counter-rotates through the rotate hook,
 * tracking the applied angle in rotateAngle. When an animation ends, a weakly held listener
 * applies the pending visibility. destroy nulls the activity, views, orientation source,
 * animations and listener.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.tools.OrientationEx;
import com.ui.ViewHelper;

import java.lang.ref.WeakReference;

import milero.activity.CaptureActivity;

public abstract class AbstractLayout implements OrientationEx.Listener {
	
	protected OrientationEx orientationEx;
	/**
	 * Counter-rotation in degrees currently applied, computed as (360 - device angle) % 360.
	 * dismiss resets it to 0.
	 */
	protected int rotateAngle;
	
	protected CaptureActivity activity;
	protected LayoutControl layoutControl;

	protected ViewGroup attachView;
	protected ViewGroup childView;
	protected int layoutResId;
	protected int width;
	protected int height;

	protected AnimationReciver animationReciver;
	protected Animation animationShow;
	protected Animation animationDismiss;
	protected boolean enableAnimation;
	/**
	 * Visibility to apply when a fade ends. show and dismiss set it.
	 */
	protected int visibility;
	
	
	/**
	 * Rejects a null activity, a null attach view and a zero layout id. inflateView and init run
	 * from here, before any subclass constructor body, so they cannot rely on subclass fields
	 * being set.
	 */
	public AbstractLayout(CaptureActivity activity, ViewGroup attachView, int width,int height, int layoutResId) {
		if (activity == null || attachView == null || layoutResId == 0) {
			throw new IllegalArgumentException();
		}
		this.activity = activity;
		this.layoutControl = activity.getLayoutControl();
		this.orientationEx=activity.getOrientationEx();
		this.attachView = attachView;
		this.layoutResId = layoutResId;
		this.width = width;
		this.height = height;
		this.childView = inflateView(activity, layoutResId);
		// Must exist before the animations are built, because createAnimation attaches it as their
		// listener.
		this.animationReciver = new AnimationReciver(this);
		this.animationShow = createAnimation(activity,View.VISIBLE);
		this.animationDismiss = createAnimation(activity,View.GONE);
		this.enableAnimation = true;
		this.init();
	}
	

	public void onPause() {

	}

	/**
	 * VISIBLE gives a 200 ms linear fade from alpha 0 to 1, and any other value gives the reverse
	 * fade. fillAfter keeps the final alpha after the run.
	 */
	protected Animation createAnimation(Context context, int aVisible) {
		Animation animation = null;
		if (aVisible == View.VISIBLE) {
			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setFillAfter(true);
			animation.setDuration(200);
			animation.setInterpolator(context, android.R.anim.linear_interpolator);
			animation.setAnimationListener(this.animationReciver);
		} else {
			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setFillAfter(true);
			animation.setDuration(200);
			animation.setInterpolator(context, android.R.anim.linear_interpolator);
			animation.setAnimationListener(this.animationReciver);
		}
		return animation;
	}

	protected abstract void init();

	protected abstract ViewGroup inflateView(CaptureActivity context,int layoutResId);

	public void destroy() {
		this.activity = null;
		this.layoutControl = null;
		this.orientationEx=null;
		this.childView = null;
		this.attachView = null;
		this.animationShow = null;
		this.animationDismiss = null;
		this.animationReciver = null;
	}

	/**
	 * True only when the child view is attached to the attach view and is VISIBLE.
	 */
	public boolean isVisible() {
		return ViewHelper.hasChild(this.attachView,this.childView)&&this.childView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Layouts are equal when they share a layout resource id, whatever their state. hashCode
	 * agrees with this: id 5 gives 17*31 + 5 = 532.
	 */
	@Override
	public boolean equals(Object object) {
		return (object != null && object instanceof AbstractLayout && ((AbstractLayout) object).layoutResId == this.layoutResId);
	}

	@Override
	public int hashCode() {
		return 17 * 31 + this.layoutResId;
	}

	/**
	 * Applies the visibility recorded by the last show or dismiss once its fade finishes.
	 */
	protected void onAnimationEnd(Animation animation) {
		if (this.childView != null) {
			this.childView.setVisibility(this.visibility);
		}
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void show() {
		if (this.childView != null) {
			// Stops any fade still running before the view is shown again.
			this.childView.clearAnimation();
			this.visibility = View.VISIBLE;
			this.childView.setVisibility(View.VISIBLE);
			if (!ViewHelper.hasChild(this.attachView,this.childView)) {
				// Only an existing FrameLayout.LayoutParams is changed, to fill the parent from
				// the top. With no params, addView applies the parent's defaults.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.childView.getLayoutParams();
				if (params != null) {
					params.gravity = Gravity.TOP;
					params.width = FrameLayout.LayoutParams.MATCH_PARENT;
					params.height = FrameLayout.LayoutParams.MATCH_PARENT;
					this.childView.setLayoutParams(params);
				}
				this.attachView.addView(this.childView);
			}
			if (this.enableAnimation && this.animationShow != null) {
				this.childView.startAnimation(this.animationShow);
			}
		}
		int oldAngle=this.rotateAngle;
		// For example, device angle 90 gives (360-90)%360 = 270, and angle 0 gives 0. The panel
		// snaps to the new angle with zero duration only if it differs from the previous one.
		this.rotateAngle = (360-this.orientationEx.getAngle())%360;
		if(this.rotateAngle!=oldAngle){
			this.rotate(oldAngle, this.rotateAngle, 0);		
		}
		// Registered after the initial rotation, so later changes arrive through
		// onOrientationChanged.
		this.orientationEx.addListener(this);
	}

	/**
	 * Converts both device angles to counter-rotation, animates over 500 ms, then stores the new
	 * value for the next show or change.
	 */
	@Override
	public void onOrientationChanged(int oldangle,int angle) {
		final int oldDegree=(360-oldangle)%360;
		final int degree=(360-angle)%360;
		this.rotate(oldDegree,degree,500);
		this.rotateAngle=degree;
	}

	protected void rotate(int oldDegree,int degree,int duration) {

	}
	
	public void dismiss() {
		// Stops orientation callbacks first. rotateAngle returns to 0, so the next show rotates
		// from 0.
		this.orientationEx.removeListener(this);
		this.rotateAngle=0;
		if (this.childView != null) {
			this.childView.clearAnimation();
			this.visibility = View.GONE;
			// visibility is already GONE, so a finishing fade leaves the view hidden.
			if (this.enableAnimation && this.animationDismiss != null) {
				this.childView.setAnimation(this.animationDismiss);
			}
			if(ViewHelper.hasChild(this.attachView, this.childView)) {
				this.attachView.removeView(this.childView);
			}
			this.childView.setVisibility(View.GONE);
		}
	}

	public void setAnimationEnabled(boolean enabled) {
		this.enableAnimation = enabled;
	}

	/**
	 * Forwards only onAnimationEnd to the layout. The layout is held through a weak reference, so
	 * the listener does not keep it reachable, and callbacks after it is collected are dropped.
	 */
	private static class AnimationReciver implements Animation.AnimationListener {
		WeakReference<AbstractLayout> mWeakReference;

		AnimationReciver(AbstractLayout layout) {
			this.mWeakReference = new WeakReference<AbstractLayout>(layout);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			AbstractLayout layout = this.mWeakReference.get();
			if (layout != null) {
				layout.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
