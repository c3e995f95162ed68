package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message, read from a Bundle: "message_id" is the id,
 * "notification_title" and "notification_body" make the notification part (absent: a data-only
 * message), every other string extra is a data entry.
 */
public class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public String getMessageId() {
		return bundle.getString("message_id");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.equals("message_id") && !key.startsWith("notification_")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public Notification getNotification() {
		if (!bundle.containsKey("notification_title") && !bundle.containsKey("notification_body")) {
			return null;
		}
		return new Notification(bundle.getString("notification_title"), bundle.getString("notification_body"));
	}

	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
