package milero.activity.capture;

import android.content.Context;

/**
 * Screen size and density of the display, kept after init/initDensity, and dip to pixel sums.
 */
public class DisplayUtil {
	private static int screenWidth;
	private static float density = 1.0f;

	public static void init(Context context) {
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void initDensity(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth(Context context) {
		init(context);
		return screenWidth;
	}

	public static int dipToPx(Context context, float dip) {
		initDensity(context);
		return (int) (dip * density + 0.5f);
	}
}
