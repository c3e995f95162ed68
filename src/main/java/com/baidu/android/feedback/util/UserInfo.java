/*
 * Reads the user name, contact, user ID and channel ID as strings from the private preferences
 * file baidu_feedback_info. Each method returns an empty string when its key was never stored.
 */
package com.baidu.android.feedback.util;

import android.content.Context;

public class UserInfo {
	
	public static String getUserName(Context context) {
		return SystemUtils.getPreference(context, "baidu_feedback_info", "userName");
	}
	
	public static String getUserContact(Context context) {
		return SystemUtils.getPreference(context, "baidu_feedback_info", "userContact");
	}
	
	public static String getUserId(Context context) {
		return SystemUtils.getPreference(context, "baidu_feedback_info", "userId");
	}
	
	public static String getChannelId(Context context) {
		return SystemUtils.getPreference(context, "baidu_feedback_info", "channelId");
	}
	
}
