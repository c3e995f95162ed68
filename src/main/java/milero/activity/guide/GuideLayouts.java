/*
 * Provides fixed sets of marker placements, each defined in a 240 x 320 reference space, and maps
 * marker bounds onto a real screen or image shape. getLayout picks a list of groups by algorithm
 * number 1 to 7, and each group holds Marker objects with a center point, a bounds rect whose only
 * nonzero extent is its width, and an angle. scaleMarkerBounds then scales one marker's bounds by
 * the screen-to-reference ratios and recenters them on the scaled center point.
 * adjustBoundsToImage gives bounds a height, and sometimes a new width, taken from the photo's
 * proportions. Every call to getLayout builds new lists, groups, markers, rects and points, so
 * changing a returned marker does not affect later calls.
 */
package milero.activity.guide;

import android.graphics.Point;
import android.graphics.Rect;

import app.util.BitmapHelper;
import app.util.BitmapHelper.ImageSize;

import java.util.ArrayList;

import milero.activity.puzzle.BitmapUtils;
import milero.activity.puzzle.SizeUtils;

/*
 * Marker layouts for each algorithm, given in a refWidth x refHeight reference resolution.
 */

public class GuideLayouts {

	/**
	 * Reference resolution used by scaleMarkerBounds to get its factors. These fields are public
	 * and mutable, so changing them rescales every later call. A zero value makes the float
	 * division yield Infinity rather than throw.
	 */
	public int refWidth = 240;
	public int refHeight = 320;

	public GuideLayouts() {
	}

	/**
	 * Inner, non-static class, so each instance is tied to an enclosing GuideLayouts; the layout
	 * methods create groups through their implicit this. A group holds the markers of one
	 * arrangement, and the layout methods add groups to a list in a fixed order.
	 */
	public class GuideGroup {
		/**
		 * Appends in call order with no null or duplicate check, so markers keep the order the
		 * layout methods add them in.
		 */
		public void addMarker(Marker guideline) {
			markers.add(guideline);
		}

		/**
		 * Public and mutable, so callers can read or edit the markers directly without going
		 * through addMarker.
		 */
		public ArrayList<Marker> markers = new ArrayList<Marker>();

	}

	/**
	 * Static nested value holder. The constructor stores the given Rect and Point by reference, so
	 * later changes to those objects show through the marker.
	 */
	public static class Marker {
		/**
		 * In every layout here, left, top and bottom are 0 and right is the width. The height
		 * therefore stays zero until adjustBoundsToImage sets bottom.
		 */
		public Rect bounds;
		/**
		 * Marker center in reference coordinates. scaleMarkerBounds maps it to the screen by the
		 * same factors as the bounds.
		 */
		public Point center;
		/**
		 * Signed integer rotation; the layouts use values between -30 and 30. Nothing in this
		 * class reads it except toString.
		 */
		public int angle;

		public Marker(Rect bounds, Point center, int angle) {
			this.bounds = bounds;
			this.center = center;
			this.angle = angle;
		}

		@Override
		public String toString() {
			// Calls toString on center and bounds directly, so a marker built with a null center
			// or null bounds throws NullPointerException here.
			return center.toString() + " # " + angle + " # " + bounds.toString();
		}
	}

	/**
	 * Algorithm n returns groups that each hold exactly n markers. Algorithm 1 gives one group,
	 * algorithm 2 gives three groups, and algorithms 3 to 7 give five groups each.
	 */
	public ArrayList<GuideGroup> getLayout(int curAlgorithm) {
		// Starting at null means any number outside 1 to 7, including 0 and negatives, returns
		// null, so callers must check the result.
		ArrayList<GuideGroup> layout = null;
		switch (curAlgorithm) {
		case 1:
			layout = layoutOne();
			break;
		case 2:
			layout = layoutTwo();
			break;
		case 3:
			layout = layoutThree();
			break;
		case 4:
			layout = layoutFour();
			break;
		case 5:
			layout = layoutFive();
			break;
		case 6:
			layout = layoutSix();
			break;
		case 7:
			layout = layoutSeven();
			break;
		}
		return layout;
	}

	/**
	 * Scales the marker bounds to the screen and centers them on the scaled center point.
	 *
	 * @param center
	 *            is in the refWidth (240) x refHeight (320) resolution
	 * @param bounds
	 *            is in the refWidth (240) x refHeight (320) resolution
	 */
	public Rect scaleMarkerBounds(Point center, Rect bounds, int screenWidth, int screenHeight) {
		// Works on a copy, so the caller's bounds are left unchanged.
		Rect rect = new Rect(bounds);
		// The 1.0f forces float division. For example, a 480 x 800 screen gives widthFactor 2.0
		// and heightFactor 2.5. The two factors can differ, so the aspect ratio of the bounds is
		// not kept.
		float widthFactor = screenWidth * 1.0f / refWidth;
		float heightFactor = screenHeight * 1.0f / refHeight;
		// Compound assignment casts the float product back to int, truncating toward zero. For
		// example, a right of 90 with a factor of 1.5 becomes 135.
		rect.left *= widthFactor;
		rect.right *= widthFactor;
		rect.top *= heightFactor;
		rect.bottom *= heightFactor;
		// Integer halving drops the odd pixel. A scaled width of 135 gives halfWidth 67, so the
		// result is 134 wide.
		int halfWidth = rect.width() / 2;
		int halfHeight = rect.height() / 2;
		// Only the size of the scaled rect is kept; its left and top are ignored, and the result
		// is placed around the scaled center. For example, center (124,152) with bounds
		// (0,0,120,0) on 480 x 800 gives widthFactor 2 and heightFactor 2.5, so the result is
		// (128,380,368,380). That rect has zero height unless the bounds were given one first.
		return new Rect((int) (center.x * widthFactor - halfWidth), (int) (center.y * heightFactor - halfHeight),
				(int) (center.x * widthFactor + halfWidth), (int) (center.y * heightFactor + halfHeight));
	}

	// Fits the bounds to the aspect ratio of the image at srcImagePath.
	public void adjustBoundsToImage(Rect bounds, String srcImagePath) {

		// If no size is found, the method returns early and the bounds are left as they were.
		ImageSize imageSize = BitmapHelper.getImageSize(srcImagePath);
		if (imageSize == null) {
			return;
		}
		// The size is passed through BitmapUtils.rotatedSize and then SizeUtils.limitAspectRatio
		// before use. The second result is null-checked again below.
		imageSize = BitmapUtils.rotatedSize(srcImagePath, imageSize);
		imageSize = SizeUtils.limitAspectRatio(imageSize);

		if (imageSize != null) {
			int photoWidth = imageSize.width;
			int photoHeight = imageSize.height;
			// Strictly wider images keep the current width. Square and tall images take the else
			// branch.
			if (photoWidth > photoHeight) {
				// full image on width
				int h = bounds.width() * photoHeight / photoWidth;
				// Only bottom changes here. For example, width 120 and a 400 x 300 image give h =
				// 120*300/400 = 90, with integer division truncating.
				bounds.bottom = bounds.top + h;
			} else {
				// full image on height
				int h = bounds.width() * 4 / 3;
				// For example, width 120 and a 300 x 400 image give h 160 and w 300*160/400 = 120,
				// so the width is unchanged. A 500 x 500 image gives w 160, so the width grows. If
				// the size here has a zero height, this division throws ArithmeticException.
				int w = photoWidth * h / photoHeight;
				bounds.right = bounds.left + w;
				bounds.bottom = bounds.top + h;
			}
		}
	}

	/**
	 * A single group holding one 120-wide marker near the middle of the reference space, tilted by
	 * -15.
	 */
	private ArrayList<GuideGroup> layoutOne() {
		// Groups are returned in the order they are added below, so a group's index in the list is
		// fixed by this code.
		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();

		GuideGroup solution = new GuideGroup();
		solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(124, 152), -15));
		layout.add(solution);

		return layout;
	}

	/**
	 * Three groups, each with two markers placed one above the other in the reference space.
	 */
	private ArrayList<GuideGroup> layoutTwo() {
		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();
		{
			// Each block gets its own scope, so every group can reuse the local name solution
			// without clashing.
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(134, 110), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(102, 218), 15));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(118, 122), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(123, 225), 5));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(120, 203), 10));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(120, 74), -10));
			layout.add(solution);
		}

		return layout;
	}

	/**
	 * Five groups of three markers each. Widths of 80, 90 and 120 vary within the groups.
	 */
	private ArrayList<GuideGroup> layoutThree() {
		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(90, 87), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(157, 168), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(98, 242), -5));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			// One 120-wide marker above two 90-wide markers at x 58 and 181, with angles -5 and 5.
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(120, 123), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(58, 229), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(181, 229), 5));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(96, 156), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(181, 72), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(181, 224), 5));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(120, 206), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(59, 96), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(181, 96), 5));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(141, 160), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(59, 96), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(62, 250), 5));
			layout.add(solution);
		}
		return layout;
	}

	/**
	 * Five groups of four markers each.
	 */
	private ArrayList<GuideGroup> layoutFour() {
		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();

		{
			GuideGroup solution = new GuideGroup();
			// In this group, markers sit top, bottom, left and right of the reference center at
			// zero angle. The top and bottom markers are 114 wide and the side markers are 90
			// wide.
			solution.addMarker(new Marker(new Rect(0, 0, 114, 0), new Point(120, 69), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 114, 0), new Point(120, 254), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(58, 162), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(182, 162), 0));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(182, 114), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(61, 233), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(80, 98), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 110, 0), new Point(162, 233), 5));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 140, 0), new Point(120, 112), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(120, 229), 5));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(54, 260), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(182, 265), 20));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 140, 0), new Point(121, 208), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(53, 76), -20));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(190, 70), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(121, 92), 15));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			// Left markers at x 73 and right markers at x 167 alternate between angles -15 and 15.
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(73, 79), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(167, 95), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(73, 220), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(167, 244), 15));
			layout.add(solution);
		}
		return layout;
	}

	/**
	 * Five groups of five markers each.
	 */
	private ArrayList<GuideGroup> layoutFive() {
		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();

		{
			GuideGroup solution = new GuideGroup();
			// A 120-wide marker near the center with four 80-wide markers near the corners, tilted
			// at plus or minus 15.
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(118, 151), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(55, 60), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(181, 61), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(54, 248), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(179, 245), -15));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(85, 85), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(85, 236), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(173, 60), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(178, 161), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(173, 260), 30));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(157, 85), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(157, 236), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(66, 60), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(66, 261), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 90, 0), new Point(66, 162), -30));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(120, 92), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(59, 256), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(178, 258), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(56, 165), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(181, 160), -15));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(77, 69), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(55, 147), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(167, 81), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(59, 257), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(166, 244), -15));
			layout.add(solution);
		}
		return layout;
	}

	/**
	 * Five groups of six markers each, with widths between 60 and 130.
	 */
	private ArrayList<GuideGroup> layoutSix() {

		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 114, 0), new Point(80, 90), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(185, 63), 25));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(180, 137), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(182, 206), 25));
			solution.addMarker(new Marker(new Rect(0, 0, 114, 0), new Point(77, 234), 25));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(160, 273), -20));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 114, 0), new Point(165, 77), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 114, 0), new Point(165, 222), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(52, 59), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(76, 123), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(43, 182), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(57, 251), -30));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			// This 130-wide marker sits at (120,160), the exact center of the 240 x 320 reference
			// space.
			solution.addMarker(new Marker(new Rect(0, 0, 130, 0), new Point(120, 160), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(58, 74), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(181, 74), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 60, 0), new Point(45, 265), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 60, 0), new Point(120, 260), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 60, 0), new Point(200, 263), -30));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(120, 152), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 60, 0), new Point(45, 68), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 60, 0), new Point(120, 57), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 60, 0), new Point(199, 72), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(58, 260), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(181, 260), 15));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();

			// The markers in this group are not added in top-to-bottom order, so callers that use
			// marker order get the order listed here.
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(52, 245), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(181, 247), 25));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(119, 263), 20));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(114, 177), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(74, 95), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 100, 0), new Point(170, 99), 15));
			layout.add(solution);
		}
		return layout;
	}

	/**
	 * Five groups of seven markers each, the most markers any layout has.
	 */
	private ArrayList<GuideGroup> layoutSeven() {
		ArrayList<GuideGroup> layout = new ArrayList<GuideGroup>();

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 120, 0), new Point(120, 159), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(46, 70), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(121, 58), 5));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(195, 68), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(46, 257), -5));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(118, 257), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(188, 257), -15));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(55, 151), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(109, 171), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(178, 153), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(65, 256), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(173, 256), 30));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(65, 70), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(173, 70), 30));
			layout.add(solution);
		}

		{
			GuideGroup solution = new GuideGroup();
			solution.addMarker(new Marker(new Rect(0, 0, 110, 0), new Point(121, 164), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(59, 68), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(57, 258), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(49, 165), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(185, 62), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(191, 162), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(187, 262), 15));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			// Four 70-wide markers run down the left side at x 58 or 59, and three 80-wide markers
			// run down the right side.
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(59, 51), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(58, 124), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(58, 197), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(59, 268), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(176, 75), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(165, 169), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(166, 257), 15));
			layout.add(solution);
		}
		{
			GuideGroup solution = new GuideGroup();
			// The mirror of the previous group: three 80-wide markers on the left and four 70-wide
			// markers on the right at x 186 or 187.
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(69, 75), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(80, 169), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 80, 0), new Point(79, 257), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(186, 51), 0));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(187, 124), -15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(187, 197), 15));
			solution.addMarker(new Marker(new Rect(0, 0, 70, 0), new Point(186, 268), -15));
			layout.add(solution);
		}
		return layout;
	}
}
