package wshz.share.utils;

import android.util.Log;

/**
 * Log output of the share helpers.
 */
public class ShareLogPrinter {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
