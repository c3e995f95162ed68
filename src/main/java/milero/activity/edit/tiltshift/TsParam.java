/*
 * Holds a tilt-shift region as percentages of the image size, so the values survive rotation and
 * mirroring. rotate and flip remap the centre, swap the mode or the width and height pair, and
 * adjust the line angle or ellipse ratio. equals compares the stored geometry.
 */
package milero.activity.edit.tiltshift;

/**
 * 移轴滤镜效果参数设置
 *
 */
public class TsParam {
	
	public static final byte TS_TYPE_LINE = 0; // 线性移轴
	public static final byte TS_TYPE_OVAL = 2; // 椭圆移轴
	public static final byte TS_TYPE_CIRCLE = 3; // 圆形移轴
	
	/**
	 * 移轴模式
	 */
	byte tsMode;



	/**
	 * 移轴模糊半径宽占图片宽度百分比
	 */
	float widthRadio;

	/**
	 * 移轴模糊半径高占图片高度百分比
	 */
	float heightRadio;

	/**
	 * 移轴起始X坐标(百分比)
	 */
	float x;

	/**
	 * 移轴起始Y坐标(百分比)
	 */
	float y;

	/**
	 * 移轴半径(占宽高最大化百分比)
	 */
	int radius;

	/**
	 * 移轴类型
	 */
	byte tsType;
	
	/**
	 * Line angle in degrees; quarter turns move it by 90 and flips mirror it as 180 minus the
	 * angle.
	 */
	int angle;
	/**
	 * 移轴椭圆宽高占比
	 */
	float ellipseRadio = Float.NaN;

	public TsParam(byte mode) {
		tsMode = mode;
	}

	public TsParam(TsParam rhs) {
		this.tsMode = rhs.tsMode;

		this.widthRadio = rhs.widthRadio;
		this.heightRadio = rhs.heightRadio;
		this.x = rhs.x;
		this.y = rhs.y;
		this.radius = rhs.radius;
		this.tsType = rhs.tsType;
		this.angle = rhs.angle;
		this.ellipseRadio = rhs.ellipseRadio;
	}

	/**
	 * The order is x, y, radius, angle, tsType; x and y are truncated toward zero, so 49.9 becomes
	 * 49.
	 */
	public int[] toIntArray() {
		int[] params = { (int) x, (int) y,
				radius, angle, tsType };
		return params;
	}

	/**
	 * 旋转
	 * 
	 * @param rotateAngle
	 */
	public void rotate(int rotateAngle) {

		// Quarter turns remap the centre: for 90, x=20 and y=30 become x=70 and y=20. The argument
		// is normalised to 90, 180 or 270 for the type switch below; any other value changes
		// nothing.
		switch (rotateAngle) {
		case 90:
		case -270: {
			rotateAngle = 90;
			float yy = y;
			y = x;
			x = 100 - yy;
			// 旋转90度后，需要将widthRadio与heightRadio互换
			swapHV();
		}
			break;
		case 180:
		case -180:
			rotateAngle = 180;
			x = 100 - x;
			y = 100 - y;
			break;
		case 270:
		case -90: {
			rotateAngle = 270;
			float yy = y;
			y = 100 - x;
			x = yy;
			swapHV();
		}
			break;
		}

		switch (tsType) {
		case TsParam.TS_TYPE_LINE: {
			// 线性移轴旋转90°或270°后，变换角度
			if (rotateAngle == 90 || rotateAngle == 270) {
				// 30 becomes 120, and 120 becomes 30.
				angle = angle < 90 ? angle + 90 : angle - 90;
			}
			break;
		}
		case TsParam.TS_TYPE_OVAL: {
			// 椭圆形移轴,椭圆比例反向
			if ((rotateAngle == 90 || rotateAngle == 270)
					&& !Float.isNaN(ellipseRadio)) {
				// A ratio of 2 becomes 0.5; NaN is left as it is.
				ellipseRadio = 1 / ellipseRadio;
			}
			break;
		}
		}

	}

	/**
	 * 为90°，270°旋转做的修改
	 */
	private void swapHV() {
		// Only the oval mode swaps its width and height percentages; the vertical and horizontal
		// modes trade places with each other.
		switch (tsMode) {
		case TiltshiftAttacherFactory.TS_MODE_OVAL: {
			float tmp = widthRadio;
			widthRadio = heightRadio;
			heightRadio = tmp;
			break;
		}
		case TiltshiftAttacherFactory.TS_MODE_V: {
			tsMode = TiltshiftAttacherFactory.TS_MODE_H;
			break;
		}
		case TiltshiftAttacherFactory.TS_MODE_H: {
			tsMode = TiltshiftAttacherFactory.TS_MODE_V;
			break;
		}
		}
	}

	/**
	 * Mode 1 mirrors left to right and mode 2 top to bottom, and for a line either one turns angle
	 * 30 into 150; any other mode changes nothing.
	 */
	public void flip(int mode) {
		switch (mode) {
		case 1:
			x = 100 - x;
			if (tsType == TS_TYPE_LINE) {
				angle = 180 - angle;
			}
			break;
		case 2:
			y = 100 - y;
			if (tsType == TS_TYPE_LINE) {
				angle = 180 - angle;
			}
			break;
		// Mirroring both axes is a half turn, which keeps a line's direction, so the angle stays.
		case 3:
			x = 100 - x;
			y = 100 - y;
			break;
		}
	}

	public byte getTsMode() {
		return tsMode;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getRadius() {
		return radius;
	}

	public int getAngle() {
		return angle;
	}

	public byte getTsType() {
		return tsType;
	}

	public float getEllipseRadio() {
		return ellipseRadio;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof TsParam) {
			TsParam oParam = (TsParam) o;
			// Only centre, radius, angle, type and ellipse ratio are compared, and two NaN ratios
			// count as equal; tsMode, widthRadio and heightRadio are ignored.
			return this == o ||
					(oParam.x == x
					&& oParam.y == y
					&& oParam.radius == radius
					&& oParam.angle == angle
					&& oParam.tsType == tsType
					&& ((Float.isNaN(ellipseRadio) && Float.isNaN(oParam.ellipseRadio) ||
					oParam.ellipseRadio == ellipseRadio)));
		}
		// Any argument that is not a TsParam gives false here.
		return super.equals(o);
	}
}
