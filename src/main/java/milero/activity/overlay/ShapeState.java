/*
 * Holds a shape's position in units that do not depend on view size: x, y and size as percents,
 * plus rotation, aspect and, for ovals, width and height as fractions. flip and rotate rewrite
 * these values in place for a mirrored or turned image. equals lets commit compare states.
 */
package milero.activity.overlay;

public class ShapeState {
	public static final byte ORIENTATION_PORTRAIT = 0;
	public static final byte ORIENTATION_LANDSCAPE = 2;

	byte type;
	int size;
	int rotation;
	float x;
	float y;
	float width;
	float height;
	byte orientation;
	/**
	 * NaN means no aspect; equals treats two NaN values as equal.
	 */
	float aspect = Float.NaN;

	public ShapeState(byte type) {
		this.type = type;
	}

	public ShapeState(ShapeState other) {
		this.type = other.type;
		this.width = other.width;
		this.height = other.height;
		this.x = other.x;
		this.y = other.y;
		this.size = other.size;
		this.orientation = other.orientation;
		this.rotation = other.rotation;
		this.aspect = other.aspect;
	}

	private void swapAxes() {
		switch (type) {
		case ShapeFactory.TYPE_HORIZONTAL:
			type = ShapeFactory.TYPE_VERTICAL;
			break;
		case ShapeFactory.TYPE_VERTICAL:
			type = ShapeFactory.TYPE_HORIZONTAL;
			break;
		case ShapeFactory.TYPE_OVAL:
			float width = this.width;
			this.width = this.height;
			this.height = width;
			break;
		}
	}

	/**
	 * Type 1 mirrors x, type 2 mirrors y, and type 3 mirrors both. A single-axis flip of a
	 * portrait state turns rotation r into 180 minus r, so 0 becomes 180 and 90 stays 90.
	 */
	public void flip(int type) {
		switch (type) {
		case 2:
			this.y = 100 - y;
			if (this.orientation == ShapeState.ORIENTATION_PORTRAIT) {
				this.rotation = 180 - this.rotation;
			}
			break;
		case 1:
			this.x = 100 - x;
			if (this.orientation == ShapeState.ORIENTATION_PORTRAIT) {
				this.rotation = 180 - this.rotation;
			}
			break;
		case 3:
			x = 100 - x;
			y = 100 - y;
			break;
		}
	}

	public void rotate(int angle) {
		// Angles other than ±90, ±180 and 270 or -270 leave the values unchanged. Negative turns
		// are folded into 90, 180 or 270 for the second switch.
		switch (angle) {
		case -90:
		case 270:
			float y = this.y;
			// A 270 turn maps (x, y) to (y, 100 - x), so (20, 30) becomes (30, 80); the 90 case
			// below maps (20, 30) to (70, 20).
			this.y = 100 - this.x;
			this.x = y;
			swapAxes();
			angle = 270;
			break;
		case 90:
		case -270:
			y = this.y;
			this.y = this.x;
			this.x = 100 - y;
			swapAxes();
			angle = 90;
			break;
		case 180:
		case -180:
			this.x = 100 - x;
			this.y = 100 - this.y;
			angle = 180;
			break;
		}

		// A quarter turn inverts aspect for landscape states. For portrait states it moves
		// rotation by 90, staying in range, so 0 becomes 90 and 120 becomes 30.
		switch (orientation) {
		case ShapeState.ORIENTATION_LANDSCAPE:
			if (angle == 90 || angle == 270) {
				if (!Float.isNaN(aspect)) {
					aspect = 1f / aspect;
				}
			}
			break;
		case ShapeState.ORIENTATION_PORTRAIT:
			if (angle == 90 || angle == 270) {
				rotation = rotation < 90 ? rotation + 90 : rotation - 90;
			}
			break;
		}
	}

	public int getSize() {
		return size;
	}

	public byte getType() {
		return type;
	}

	public byte getOrientation() {
		return orientation;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ShapeState) {
			ShapeState state = (ShapeState) obj;
			// Type, width and height are not part of the comparison.
			return (this == obj || state.x == x && state.y == y
					&& state.size == size && state.rotation == rotation
					&& state.orientation == orientation && (Float.isNaN(aspect)
					&& Float.isNaN(state.aspect) || state.aspect == aspect));
		} else {
			return super.equals(obj);
		}
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int[] toArray() {
		// x and y are truncated to ints.
		return new int[] { (int) x, (int) y, size, rotation, orientation };
	}

	public int getRotation() {
		return rotation;
	}

	public float getAspect() {
		return aspect;
	}

}
