/*
 * Static helpers that start an animation resource on a view or swap its background on touch
 * events. Each one returns without doing anything when the view is null.
 */
package com.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import milero.activity.R;

/**
 * 动画管理器
 * 
 */
public class AnimationManager {

	/**
	 * ZoomOut动画
	 * 
	 * @param context
	 * @param view
	 * @param FillerAfter
	 */
	public static void viewZoom(Context context, final View view, boolean FillerAfter) {
		if (view == null) {
			return;
		}
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoomout);
		// With fill-after set to true, the view keeps the animation's final transform when it ends
		// instead of snapping back.
		animation.setFillAfter(FillerAfter);
		view.startAnimation(animation);
	}

	/**
	 * 改变View的背景
	 * 
	 * @param view
	 */
	public static void viewChange(final View view, int eventType, int startID, int endID) {
		if (view == null) {
			return;
		}
		// A press shows endID and a release restores startID. Other actions, such as ACTION_MOVE
		// or ACTION_CANCEL, leave the background as it is.
		if (eventType == MotionEvent.ACTION_DOWN) {
			view.setBackgroundResource(endID);
		} else if (eventType == MotionEvent.ACTION_UP) {
			view.setBackgroundResource(startID);
		}
	}
	
	public static void viewDisappear(Context context, final View view) {
		if (view == null) {
			return;
		}
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete_anim);
		// Always fills after, so the view stays in the end state of delete_anim.
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
