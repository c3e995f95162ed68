package com.alletro.render;

/**
 * 被观察者
 * 
 */
public interface WSSubject {
	/**
	 * 增加观察者
	 * @param obj
	 */
	void register(WSObserver obj);
	
	/**
	 * 删除观察者
	 * @param obj
	 */
	void unregister(WSObserver obj);
	
	/**
	 * 通知观察者 
	 */
	void notifyObservers();
}
