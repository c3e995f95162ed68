package com.baidu.android.feedback.util;

import android.util.Log;

/**
 * Log output of the feedback client.
 */
public class FeedbackLog {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
