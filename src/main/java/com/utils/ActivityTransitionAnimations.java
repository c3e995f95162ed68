/*
 * Maps each TransitionKeys value to two pairs of animation resource ids, the first for going
 * forward and the second for coming back. The map is filled once in a static block, and
 * getTransitionAnimation picks one of the two pairs by its boolean flag.
 */
package com.utils;

import java.util.HashMap;

import app.util.Pair;

import milero.activity.R;

/**
 * 界面切换动画管理类，用于来管理界面跳转的动画设置
 * 
 */
public final class ActivityTransitionAnimations {
	/**
	 * 界面动画资源Bundle的Key
	 */
	public static final String ACTIVITY_TRANSITION = "activity_transition";
	/***************** 界面动画的Key ******************/
	/**
	 * 从设置界面进入关于界面
	 */
	public static final Pair<Integer, Integer> ANIM_SETTING_ABOUT = new Pair<Integer, Integer>(
			R.anim.activity_open_in_anim, R.anim.activity_open_out_anim);
	/**
	 * 从关于界面返回设置界面
	 */
	public static final Pair<Integer, Integer> ANIM_ABOUT_SETTING = new Pair<Integer, Integer>(
			R.anim.activity_close_in_anim, R.anim.activity_close_out_anim);
	/**
	 * 从主页进入关于
	 */
	public static final Pair<Integer, Integer> ANIM_HOME_ABOUT = new Pair<Integer, Integer>(R.anim.fade_zoom_in, R.anim.stable);
	/**
	 * 从关于返回主页
	 */
	public static final Pair<Integer, Integer> ANIM_ABOUT_HOME = new Pair<Integer, Integer>(R.anim.stable, R.anim.fade_zoom_out);

	/**
	 * 动画切换的key
	 */
	public enum TransitionKeys {
		/**
		 * 设置界面到关于界面的切换
		 */
		SETTING_ABOUT,
		/**
		 * 主页到关于的切换
		 */
		HOME_ABOUT
	}

	/**
	 * 存储动画资源的字典
	 */
	private final static HashMap<TransitionKeys, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>> animationRepository = new HashMap<TransitionKeys, Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>>();
	static {
		// These two puts are the only entries in the private map. Each one stores the forward pair
		// first and the reverse pair second.
		animationRepository.put(TransitionKeys.SETTING_ABOUT, new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(ANIM_SETTING_ABOUT, ANIM_ABOUT_SETTING));
		animationRepository.put(TransitionKeys.HOME_ABOUT, new Pair<Pair<Integer, Integer>, Pair<Integer, Integer>>(ANIM_HOME_ABOUT, ANIM_ABOUT_HOME));
	}
	
	/**
	 * 取指定类型动画
	 * @param key 动画Key
	 * @param backword 是否反转动画
	 * @return	指定的动画资源
	 */
	public static Pair<Integer,Integer> getTransitionAnimation(TransitionKeys key,boolean backword){
		Pair<Pair<Integer,Integer>,Pair<Integer,Integer>> animPair = animationRepository.get(key);
		// With backword true the reverse pair is returned; for example, SETTING_ABOUT gives
		// ANIM_ABOUT_SETTING. A null key finds no entry, so animPair is null and this line throws
		// NullPointerException.
		return backword?animPair.second:animPair.first;
	}

}
