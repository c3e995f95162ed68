package milero.activity;

/**
 * A point on the home page's icon ellipse, filled by computeIconPosition.
 */
final class IconPosition {
	int x;
	int y;

	IconPosition(HomePageActivity activity) {
	}
}
