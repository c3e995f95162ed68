/*
 * Builds the overlay for a numeric shape type and records the requested type in currentType. When
 * cached is true it keeps one instance per type. The same cached flag is also passed to each
 * overlay's constructor.
 */
package milero.activity.overlay;

import java.util.HashMap;
import java.util.Map;

public class ShapeFactory {
	private static Map<Integer, ShapeOverlay> cache = new HashMap<Integer, ShapeOverlay>();
	public static final int TYPE_PIN = 0;
	public static final int TYPE_ANGLED = 1;
	public static final int TYPE_OVAL = 2;
	public static final int TYPE_CIRCLE = 3;
	public static final int TYPE_HORIZONTAL = 4;
	public static final int TYPE_VERTICAL = 5;
	/**
	 * The selectable types; TYPE_PIN is left out, and create returns null for it.
	 */
	public static final byte[] TYPES = new byte[] { TYPE_ANGLED, TYPE_OVAL,
			TYPE_CIRCLE, TYPE_HORIZONTAL, TYPE_VERTICAL };
	public static byte currentType = TYPE_VERTICAL;

	public static ShapeOverlay create(
			int type, ShapeOverlay.OnStateChangeListener listener, boolean cached) {
		ShapeOverlay shapeOverlay = null;
		currentType = (byte) type;

		// A cached instance is reused only when cached is true. Otherwise a new one is built and
		// any cached entry is left unchanged.
		shapeOverlay = cache.get(type);
		
		if (shapeOverlay != null && cached) {			
			shapeOverlay.setListener(listener);
			return shapeOverlay;
		}

		switch (type) {
		case TYPE_PIN:
			return null;
		case TYPE_ANGLED:
			shapeOverlay = new AngledLineMask(cached);
			shapeOverlay.setListener(listener);
			break;
		case TYPE_OVAL:
			shapeOverlay = new OvalOverlay(cached);
			shapeOverlay.setListener(listener);
			break;
		case TYPE_CIRCLE:
			shapeOverlay = new CircleMask(cached);
			shapeOverlay.setListener(listener);
			break;
		case TYPE_HORIZONTAL:
			shapeOverlay = new BandOverlay(cached);
			shapeOverlay.setListener(listener);
			break;
		case TYPE_VERTICAL:
			shapeOverlay = new AxisBandMask(cached);
			shapeOverlay.setListener(listener);
			break;
		}

		// TYPE_PIN returns before this point, so it is never stored.
		if (cached) {
			cache.put(type, shapeOverlay);
		}

		return shapeOverlay;
	}

	public static void reset() {
		// Clearing the cache makes the next create build new overlays.
		currentType = TYPE_VERTICAL;
		cache.clear();
	}
}
