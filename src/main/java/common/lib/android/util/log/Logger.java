/*
 * Writes every message at Android's debug level, whatever its severity.
 */
package common.lib.android.util.log;

import android.util.Log;

public class Logger {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
