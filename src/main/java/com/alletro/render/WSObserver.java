package com.alletro.render;

/**
 * 观察者
 * 
 */
public interface WSObserver {
	/**
	 * 被观察者更新时将会触发此方法
	 */
	void update();
}
