/*
 * Static helpers for common view tasks: setting the background, text, visibility or enabled state
 * of a descendant found by id; running rotate and scale animations about a view's centre; checking
 * direct children; resizing through layout params; and building pressed-state drawables from
 * bitmaps or resource ids.
 */
package com.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

public class ViewHelper {
	/**
	 * The id must exist under view for this helper and the next two; only setEnabled skips a
	 * missing one.
	 */
	public static void setViewBackground(View view, int viewID,
			int backgroundID) {
		view = view.findViewById(viewID);
		view.setBackgroundResource(backgroundID);
	}

	public static void setTextView(View view, int viewID, String text) {
		TextView textView = (TextView) view.findViewById(viewID);
		textView.setText(text);
	}

	public static void setVisibility(View view, int viewID, int visibility) {
		view = view.findViewById(viewID);
		view.setVisibility(visibility);
	}

	public static void setEnabled(View view, int viewID, boolean enabled) {
		view = view.findViewById(viewID);
		if (view != null)
			view.setEnabled(enabled);
	}

	public static void rotateView(View view, int originAngle, int displayAngle) {
		rotateView(view, originAngle, displayAngle, 500);
	}

	public static void rotateView(View view, int originAngle,
			int displayAngle, long duration) {
		if (view != null) {
			// Turns a three-quarter turn into a quarter turn the other way, so 270 to 0 animates
			// to 360 and 0 to 270 animates to -90.
			if ((originAngle - displayAngle) == 270) {
				displayAngle = originAngle + 90;
			} else if ((originAngle - displayAngle) == -270) {
				displayAngle = originAngle - 90;
			}
			RotateAnimation animation = new RotateAnimation(originAngle,
					displayAngle, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(duration);
			// fillAfter keeps the end angle after the animation finishes, and clearAnimation stops
			// any running animation first.
			animation.setFillAfter(true);
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

	/**
	 * 以视图中心为参考点缩放，1.0 为正常尺寸
	 * 
	 * @param view
	 * @param sx 水平起始比例
	 * @param dx 水平结束比例
	 * @param sy 垂直起始比例
	 * @param dy 垂直结束比例
	 * @param duration
	 */
	public static void scaleView(View view, float sx, float dx, float sy,
			float dy, long duration) {
		if (view != null) {
			ScaleAnimation animation = new ScaleAnimation(sx, dx, sy, dy,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(duration);
			animation.setFillAfter(true);
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

	// 判断 viewGroup 下是否存在 子 view
	public static boolean hasChild(ViewGroup viewGroup, View childView) {
		// Only direct children are checked, compared by identity; a null argument gives false.
		boolean hasChild = false;
		if (viewGroup != null && childView != null) {
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				if (viewGroup.getChildAt(i) == childView) {
					hasChild = true;
					break;
				}
			}
		}
		return hasChild;
	}

	public static void setViewSize(View view, int width, int height) {
		if (view != null) {
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			// Views without layout params are left unchanged.
			if (layout != null) {
				layout.width = width;
				layout.height = height;
				view.setLayoutParams(layout);
			}
		}
	}

	/**
	 * 根据两张位图创建selector,用于设置按键背景；任一为null时返回null
	 * 
	 * @return StateListDrawable
	 */
	public static StateListDrawable createSelecter(Context context,
			Bitmap normal, Bitmap selected) {
		StateListDrawable drawable = null;
		if (normal != null && selected != null) {
			drawable = new StateListDrawable();
			BitmapDrawable normalDrawable = new BitmapDrawable(
					context.getResources(), normal);
			BitmapDrawable pressedDrawable = new BitmapDrawable(
					context.getResources(), selected);

			// The pressed bitmap shows while the view is pressed. The empty set goes
			// last as the fallback, since the first matching state wins.
			drawable.addState(new int[] { android.R.attr.state_pressed },
					pressedDrawable);
			drawable.addState(new int[] {}, normalDrawable);

		}
		return drawable;
	}

	public static StateListDrawable createSelecter(Context context,
			int normal, int selected) {
		// Pressed, selected and focused all show the second drawable. The empty state set comes
		// last as the fallback, because the first matching entry wins.
		StateListDrawable drawable = new StateListDrawable();
		Drawable normalDrawable = context.getResources().getDrawable(normal);
		Drawable pressedDrawable = context.getResources().getDrawable(selected);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				pressedDrawable);
		drawable.addState(new int[] { android.R.attr.state_selected },
				pressedDrawable);
		drawable.addState(new int[] { android.R.attr.state_focused },
				pressedDrawable);
		drawable.addState(new int[] {}, normalDrawable);
		return drawable;
	}

}
