/*
 * Abstract base for one capture mode: it owns a view that show2 adds to the container and fades
 * in, and that hide removes, with 200 ms alpha fades when animations are on. The constructor calls
 * createView and then setup, so subclasses build their UI before their own field initializers run.
 * While shown, the model is registered with the activity's orientation source and turns each
 * device orientation into a rotation for onRotationChanged. The target visibility is stored in
 * hiddenVisibility before an animation, and the weak listener applies it when the animation ends.
 */
package milero.activity.capture;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import com.ui.ViewUtils;
import app.os.OrientationListener;
import milero.activity.CaptureActivity;

/**
 * capture模式基类
 */
public abstract class BaseCaptureModel implements OrientationListener.Listener {
	protected CaptureActivity activity;
	protected LayoutControl captureConfig;
	protected OrientationListener orientationSource;
	protected ViewGroup container;
	protected int height;
	protected int width;
	protected Animation hideAnimation;
	protected int hiddenVisibility;
	protected int id;
	protected int lastRotation;
	protected WeakAnimationListener animationListener;
	protected Animation showAnimation;
	protected ViewGroup view;
	protected boolean animated;

	public BaseCaptureModel(CaptureActivity activity, ViewGroup container,
			int width, int height, int id) {
		// A zero id is rejected because id alone decides equals and hashCode and is passed to
		// createView.
		if ((activity == null) || (container == null) || (id == 0)) {
			throw new IllegalArgumentException();
		}

		this.activity = activity;
		captureConfig = activity.getModeHolder();
		orientationSource = this.activity.getOrientationListener();
		this.container = container;
		this.id = id;
		this.height = height;
		this.width = width;

		// createView runs inside the base constructor, so a subclass override sees its own fields
		// before their initializers have run.
		view = createView(activity, id);
		// The listener must exist before createAnimation runs, because each animation is given
		// this listener when it is built.
		animationListener = new WeakAnimationListener(this);
		showAnimation = createAnimation(activity, 0);
		// The type codes match the values of View.VISIBLE (0) and View.GONE (8).
		hideAnimation = createAnimation(activity, 8);
		animated = true;
		setup();
	}

	/**
	 * 动画
	 * 
	 * @param context
	 * @param type
	 *            0 半透明=>不透明 8 不透明=>半透明
	 * @return
	 */
	protected Animation createAnimation(Context context, int type) {
		// Any type other than 0 gives the fade-out animation.
		if (type == 0) {
			AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setFillAfter(true);
			animation.setDuration(200L);
			animation.setInterpolator(context,
					android.R.anim.linear_interpolator);
			animation.setAnimationListener(animationListener);
			return animation;
		} else {
			AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
			animation.setFillAfter(true);
			animation.setDuration(200L);
			animation.setInterpolator(context,
					android.R.anim.linear_interpolator);
			animation.setAnimationListener(animationListener);
			return animation;
		}
	}

	/**
	 * 释放
	 */
	public void release() {
		// All references are dropped, so the model must not be shown, hidden or queried after
		// release.
		activity = null;
		captureConfig = null;
		orientationSource = null;
		view = null;
		container = null;
		showAnimation = null;
		hideAnimation = null;
		animationListener = null;
	}

	protected abstract ViewGroup createView(CaptureActivity activity,
			int id);

	protected abstract void setup();

	public void hide() {
		// Unregistering first stops rotation callbacks from reaching a hidden view.
		this.orientationSource.removeListener(this);
		// Resetting to 0 makes the next show2 compare against 0, so it fires onRotationChanged
		// whenever the device is not at orientation 0.
		this.lastRotation = 0;
		if (this.view != null) {
			this.view.clearAnimation();
			// Set before the animation so that applyVisibility, called at animation end, keeps the
			// view GONE.
			this.hiddenVisibility = View.GONE;
			if ((this.animated) && (this.hideAnimation != null)) {
				this.view.setAnimation(this.hideAnimation);
			}
			if (ViewUtils.containsChild(this.container, this.view)) {
				this.container.removeView(this.view);
			}
			this.view.setVisibility(View.GONE);
		}
	}
	public int getHeight2() {
		return this.height;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof BaseCaptureModel)) {
			return false;
		}
		return ((BaseCaptureModel) other).id == this.id;
	}

	public int getWidth2() {
		return this.width;
	}

	public boolean isShowing() {
		// True only when the view is in the container and also VISIBLE.
		return (ViewUtils.containsChild(this.container, this.view))
				&& (this.view.getVisibility() == View.VISIBLE);
	}

	@Override
	public int hashCode() {
		// Consistent with equals because it depends only on id; for example, id 5 gives 532.
		return 527 + this.id;
	}

	public void onReset() {
	}

	public void show2() {
		if (this.view != null) {
			this.view.clearAnimation();
			// Stored so that the fade-in's end callback leaves the view VISIBLE.
			this.hiddenVisibility = View.VISIBLE;
			this.view.setVisibility(View.VISIBLE);
			if (!(ViewUtils.containsChild(this.container, this.view))) {
				// The cast assumes the view's layout params are FrameLayout params; if the view
				// has no params yet, addView applies the container's defaults.
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.view
						.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.gravity = Gravity.TOP;
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					this.view.setLayoutParams(layoutParams);
				}

				this.container.addView(this.view);
			}
			if ((this.animated) && (this.showAnimation != null))
				this.view.startAnimation(this.showAnimation);
		}
		int i = this.lastRotation;
		// The orientation is inverted into a rotation: orientation 90 gives (360 - 90) % 360 =
		// 270, and 0 gives 0.
		this.lastRotation = ((360 - this.orientationSource.getOrientation()) % 360);
		if (this.lastRotation != i) {
			// The jump uses a duration of 0, and it fires only when the rotation differs from the
			// last one.
			onRotationChanged(i, this.lastRotation, 0);
		}
		// The listener is added after the current rotation is applied, so later changes arrive
		// through onOrientationChanged.
		this.orientationSource.addListener(this);
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	protected void applyVisibility(Animation animation) {
		if (this.view != null)
			this.view.setVisibility(this.hiddenVisibility);
	}

	/**
	 * Hook for subclasses; the base does nothing here.
	 */
	protected void onRotationChanged(int fromDegrees, int toDegrees, int duration) {
	}

	@Override
	public void onOrientationChanged(int oldOrientation, int newOrientation) {
		// For example, old 0 and new 90 call onRotationChanged(0, 270, 500), and lastRotation
		// becomes 270.
		int i = (360 - oldOrientation) % 360;
		int j = (360 - newOrientation) % 360;
		onRotationChanged(i, j, 500);
		this.lastRotation = j;
	}

	/**
	 * Holds the model weakly so the animations do not keep it reachable; once the model is
	 * collected, end events are ignored.
	 */
	private static class WeakAnimationListener implements
			Animation.AnimationListener {
		WeakReference<BaseCaptureModel> parent;

		WeakAnimationListener(BaseCaptureModel BaseCaptureModel) {
			this.parent = new WeakReference<BaseCaptureModel>(BaseCaptureModel);
		}

		@Override
		public void onAnimationEnd(Animation anim) {
			BaseCaptureModel BaseCaptureModel = parent.get();
			if (BaseCaptureModel != null)
				BaseCaptureModel.applyVisibility(anim);
		}

		@Override
		public void onAnimationRepeat(Animation anim) {
		}

		@Override
		public void onAnimationStart(Animation anim) {
		}
	}
}
