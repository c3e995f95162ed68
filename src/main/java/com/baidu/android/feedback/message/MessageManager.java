package com.baidu.android.feedback.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.feedback.FeedbackListener;
import com.baidu.android.feedback.database.MessageStore;
import com.baidu.android.feedback.network.RequestManager;

import java.util.List;

/**
 * Provides methods to communicate with the feedback server.
 */

public class MessageManager {

	private static MessageManager instance;
	Context context;
	private RequestManager client;

	public MessageManager(Context context) {
		this.context = context;
		client = RequestManager.getInstance(context);
	}

	/**
	 * Created lazily. The first caller's context is kept, and contexts passed later are ignored.
	 */
	public synchronized static MessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageManager(context);
		}
		return instance;
	}

	/**
	 * Fetch a range of messages, from the local cache when it already holds
	 * enough of them, otherwise from the server.
	 */
	public void fetchMessages(final int start, final int limit, final boolean backward,
			FeedbackListener listener) {
		Log.d("MessageManager", "Fetch message, start=" + start + " limit="
				+ limit + " backward=" + backward);
		// One extra message is requested to find out whether more are available.
		if (start > 0) {
			// Only a start above 0 can be served from the cache; start 0 always goes to the
			// server. With limit 50, 51 rows are read: 51 means more exist and the 51st is
			// dropped, 50 means no more.
			List<FeedbackMessage> temp = MessageStore.listMessages(
					context, start, limit + 1, backward);
			if (temp != null && temp.size() >= limit) {
				Log.d("MessageManager", "cache is enough");
				boolean hasMore = temp.size() > limit;
				if (hasMore) {
					temp.remove(limit);
				}
				listener.onMessageList(0, temp, hasMore);
				return;
			}
		}
		// The server is also asked for limit + 1; FetchCallback trims the extra one.
		client.fetchMessages(start, backward, limit + 1, new FetchCallback(
				this, start, limit, backward, listener));
	}

	/**
	 * Send a message to the feedback server.
	 */
	public void sendMessage(String msg, FeedbackListener listener) {
		// Empty input is dropped without notifying the listener.
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		FeedbackMessage newMsg = new FeedbackMessage();
		newMsg.setMsgType(1);
		// Bodies are cut to 300 characters before both sending and storing.
		if (msg.length() > 300) {
			msg = msg.substring(0, 300);
		}
		newMsg.setMsgBody(msg);
		newMsg.setHasRead(true);
		newMsg.setTime(System.currentTimeMillis());

		client.sendMessage(msg, new SendCallback(this, newMsg, listener));
	}

	/**
	 * Store the given list of messages into database.
	 */
	protected void mergeMessages(List<FeedbackMessage> msgs) {
		// Messages are matched by server id. A match is updated under its local queue id, and
		// anything else is inserted.
		for (FeedbackMessage msg : msgs) {
			FeedbackMessage existMsg = MessageStore.getMessage(context, msg
					.getMsgId());
			if (existMsg != null && existMsg.getMsgId() == msg.getMsgId()) {
				MessageStore.updateMessage(context, existMsg.getQueueId(), msg);
			} else {
				MessageStore.insertMessage(context, msg);
			}
		}
	}
}
