/*
 * Turns a server reply into FeedbackMessage objects read from response_params.records. It returns
 * null for an empty reply or for any JSON error, including a record with a missing field, and an
 * empty list when records is absent.
 */
package com.baidu.android.feedback.util;

import android.text.TextUtils;

import com.baidu.android.feedback.message.FeedbackMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {

	public static List<FeedbackMessage> parseMessages(String response) {
		if (TextUtils.isEmpty(response)) {
			return null;
		}
		List<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
		try {
			JSONObject json = new JSONObject(response);
			JSONObject params = json.getJSONObject("response_params");
			if (params.has("records")) {
				JSONArray records = params.getJSONArray("records");
				for (int i = 0; i < records.length(); i++) {
					JSONObject msg = (JSONObject) records.get(i);
					if (msg != null) {
						FeedbackMessage message = new FeedbackMessage();
						message.setMsgBody(msg.getString("msg_content"));
						message.setMsgType(msg.getInt("msg_type"));
						message.setMsgId(msg.getLong("msg_id"));
						// Multiplying by 1000 puts the value in milliseconds like the rest of the
						// code; for example, 120 becomes 120000.
						message.setTime(msg.getLong("timestamp") * 1000);
						messages.add(message);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return messages;
	}
}
