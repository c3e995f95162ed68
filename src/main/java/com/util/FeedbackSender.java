package com.util;

import android.content.Context;
import android.os.Build;

import com.baidu.android.feedback.FeedbackManager;
import com.baidu.android.feedback.util.SystemUtils;

import milero.activity.WSApplication;

/**
 * Sends a feedback text through the feedback client: the suggestion, the contact address and,
 * when asked, the app version and device.
 */
public class FeedbackSender {

	public static void send(String mail, String content, boolean attachLog) {
		Context context = WSApplication.getAppContext();
		StringBuilder msg = new StringBuilder(content);
		if (mail != null && mail.length() > 0) {
			msg.append("\n").append(mail);
		}
		if (attachLog) {
			msg.append("\n").append(SystemUtils.getVersionName(context)).append(' ')
					.append(Build.MODEL).append(' ').append(Build.VERSION.RELEASE);
		}
		FeedbackManager.getInstance(context).sendMessage(msg.toString(), null);
	}
}
