/*
 * Feeds FeedbackMessage rows to a ListView, using the right-hand layout for user messages (type 1)
 * and the left-hand layout for all others. Layouts and view IDs are looked up by name at runtime,
 * and each row keeps its two text views in a ViewHolder tag for reuse.
 */
package com.baidu.android.feedback.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.android.feedback.message.FeedbackMessage;
import com.baidu.android.feedback.util.SystemUtils;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * The caller's list is kept by reference, so items added to it appear after
	 * notifyDataSetChanged. Every element must be a FeedbackMessage, because the view methods cast
	 * it.
	 */
	private List<?> messages;
	private Context context;

	public ChatAdapter(Context context, List<?> messages) {
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(context);
	}

	private int getResourceId(String ID, String type) {
		return context.getResources().getIdentifier(ID, type, context.getPackageName());
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * 如果是type相同 返回同一个view
	 */
	@Override
	public int getItemViewType(int position) {
		FeedbackMessage msg = (FeedbackMessage) messages.get(position);
		if (msg.getMsgType() == 1) {
			return 1; // right
		}
		return 0; // left
	}

	/**
	 * There are two types, matching the 0 and 1 returned above, so the ListView only hands getView
	 * a recycled row built from the same side's layout.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		FeedbackMessage msg = (FeedbackMessage) messages.get(position);
		int type = msg.getMsgType();
		if (convertView == null) {
			context.getPackageName();
			if (type == 1) {
				convertView = inflater.inflate(getResourceId("baidu_fb_chatting_item_msg_text_right", "layout"), null);
			} else {
				convertView = inflater.inflate(getResourceId("baidu_fb_chatting_item_msg_text_left", "layout"), null);
			}
			holder = new ViewHolder();
			holder.sendTime = (TextView) convertView.findViewById(getResourceId("fb_sendtime", "id"));
			holder.content = (TextView) convertView.findViewById(getResourceId("fb_chatcontent", "id"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.content.setText(msg.getMsgBody());
		// The send time is only shown when five minutes or more lie between two messages.
		if (position > 0) {
			FeedbackMessage prevMsg = (FeedbackMessage) messages.get(position - 1);
			// Example: a previous message at 0 ms and this one at 299999 ms hides the time, while
			// 300000 ms shows it. The first row has no predecessor and always shows its time.
			long diff = msg.getTime() - prevMsg.getTime();
			if (diff < 5 * 60 * 1000) {
				// Visibility is set on both paths because a recycled row may still carry the other
				// state.
				holder.sendTime.setVisibility(View.GONE);
				return convertView;
			}
		} 
		holder.sendTime.setText(SystemUtils.formatTime(msg.getTime()));
		holder.sendTime.setVisibility(View.VISIBLE);

		return convertView;
	}
}
