package milero.model;

/**
 * Sizes of the round home page for one screen, scaled from a 480 x 800 reference: the ellipse the
 * icons turn on, the logo and the slowest turning step in degrees.
 */
public class ScreenLayout {
	public float scaleX;
	public float scaleY;
	public float scale;
	public int centerX;
	public int centerY;
	public int radiusX;
	public int radiusY;
	public int logoWidth;
	public int logoHeight;
	public int logoLeftMargin;
	public int wsIconWidth;
	public int wsIconHeight;
	public int minSpeed;

	public static ScreenLayout create(int width, int height) {
		ScreenLayout layout = new ScreenLayout();
		layout.scaleX = width / 480f;
		layout.scaleY = height / 800f;
		layout.scale = Math.min(layout.scaleX, layout.scaleY);
		layout.centerX = width / 2;
		layout.centerY = (int) (440 * layout.scaleY);
		layout.radiusX = (int) (150 * layout.scaleX);
		layout.radiusY = (int) (110 * layout.scaleY);
		layout.logoWidth = (int) (300 * layout.scale);
		layout.logoHeight = (int) (100 * layout.scale);
		layout.logoLeftMargin = (width - layout.logoWidth) / 2;
		layout.wsIconWidth = (int) (48 * layout.scale);
		layout.wsIconHeight = layout.wsIconWidth;
		layout.minSpeed = 5;
		return layout;
	}
}
