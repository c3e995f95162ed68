package milero.model;

/**
 * One icon of the round home menu: its title and icon.
 */
public class HomeMenuItem {
	private final int titleRes;
	private final int iconRes;

	public HomeMenuItem(int id, int titleRes, int iconRes, int x, int y, int angle) {
		this.titleRes = titleRes;
		this.iconRes = iconRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public int getIconRes() {
		return iconRes;
	}
}
