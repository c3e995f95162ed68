/*
 * Maps a mode number to a new blur-area shape and attaches the listener to it. Shapes built for
 * capture are cached by mode in a static map, so a second request reuses the instance and only
 * replaces its listener; edit requests always build a fresh one. The chosen mode is kept in
 * currentMode, and clearTiltshiftAttacherMap resets it and empties the cache.
 */
package milero.activity.edit.tiltshift;

import java.util.HashMap;
import java.util.Map;

/**
 * 模糊特效类型切换时创建TiltshiftAttacher的工厂
 */
public class TiltshiftAttacherFactory {

	public final static byte TS_MODE_NONE = 0;
	public final static byte TS_MODE_FREE = 1;
	public final static byte TS_MODE_OVAL = 2;
	public final static byte TS_MODE_CIRCLE = 3;
	public final static byte TS_MODE_V = 4;
	public final static byte TS_MODE_H = 5;
	/**
	 * Last mode requested through newTSAttacher, shared by all callers.
	 */
	public static byte currentMode=TS_MODE_H;

	/**
	 * 缓存拍照界面下每个TS_MODE对应的TiltshiftAttacher
	 */
	private static Map<Integer, TiltshiftAttacher> tiltshiftAttacherMap = new HashMap<Integer, TiltshiftAttacher>();

	/**
	 * 创建或取出缓存中对应模糊类型的TiltshiftAttacher，并设置监听者
	 * @param tsMode
	 *            当前的模糊类型
	 * @param listener
	 * @param isCapture
	 * @return
	 */
	public static TiltshiftAttacher newTSAttacher(int tsMode, TiltshiftAttacher.TiltshiftAreaChangeListener listener,boolean isCapture) {
		
		currentMode = (byte)tsMode;
		
		// The int mode is boxed as the key, matching the put below.
		TiltshiftAttacher tsAttacher = tiltshiftAttacherMap.get(tsMode);
		
		// In edit mode a cached entry is ignored and replaced with a new instance.
		if (tsAttacher != null && isCapture) {
			tsAttacher.setTiltshiftAreaChangeListener(listener);
		}else {
			switch (tsMode) {
			case TS_MODE_NONE:
				// Returns before caching, so the none mode never enters the map; any unlisted mode
				// leaves the result null.
				return null;
			case TS_MODE_FREE:
				tsAttacher = new FreeAttacher(isCapture);
				tsAttacher.setTiltshiftAreaChangeListener(listener);
				break;
			case TS_MODE_OVAL:
				tsAttacher = new OvalAttacher(isCapture);
				tsAttacher.setTiltshiftAreaChangeListener(listener);
				
				break;
			case TS_MODE_CIRCLE:
				tsAttacher = new CircleAttacher(isCapture);
				tsAttacher.setTiltshiftAreaChangeListener(listener);
				break;
			case TS_MODE_V:
				tsAttacher = new VerticalAttacher(isCapture);
				tsAttacher.setTiltshiftAreaChangeListener(listener);
				break;
			case TS_MODE_H:
				tsAttacher = new HorizontalAttacher(isCapture);
				tsAttacher.setTiltshiftAreaChangeListener(listener);
				break;
			default:
				break;
			}
			// Stores by mode only in capture mode, so later capture requests reuse the same
			// geometry.
			if (isCapture) {
				tiltshiftAttacherMap.put(tsMode, tsAttacher);
			}
			
		}
		
		return tsAttacher;
	}
	
	/**
	 * 重置当前模式并清空tiltshiftAttacherMap
	 */
	public static void clearTiltshiftAttacherMap() {
		// Returns to the horizontal default and drops all cached capture instances.
		currentMode=TS_MODE_H;
		tiltshiftAttacherMap.clear();
	}

	/**
	 * 所有模糊特效类型
	 */
	public static final byte[] TS_TYPE_ARRAY = { TS_MODE_FREE, TS_MODE_OVAL, TS_MODE_CIRCLE, TS_MODE_V, TS_MODE_H };


}
