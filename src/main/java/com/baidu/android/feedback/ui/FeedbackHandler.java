/*
 * Applies the UI updates posted by FeedbackActivityListener and by the welcome message, on the
 * thread that created the activity, where views may be changed. Code 0 appends one message, clears
 * the input and scrolls to the end; code 1 appends a list; code 2 shows the network-failure toast.
 */
package com.baidu.android.feedback.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.android.feedback.message.FeedbackMessage;

import java.util.List;

class FeedbackHandler extends Handler {
    final FeedbackActivity activity;
    
    FeedbackHandler(FeedbackActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            if (msg.obj != null) {
                FeedbackMessage tempMsg = (FeedbackMessage) msg.obj;
                activity.messages.add(tempMsg);
                activity.adapter.notifyDataSetChanged();
                activity.messageInput.setText("");
                activity.messageList.setSelection(activity.messageList.getCount() - 1);
            }
            break;
        }
        case 1: {
            if (msg.obj != null) {
                List<FeedbackMessage> temp = (List<FeedbackMessage>) msg.obj;
                // Walks the list from its last element to its first, so the list's last element
                // lands on screen first and its first element ends up at the bottom.
                for (int i = temp.size() - 1; i >= 0; i--) {
                    activity.messages.add(temp.get(i));

                    activity.adapter.notifyDataSetChanged();
                    activity.messageList.setSelection(activity.messageList.getCount() - 1);
                }
            }
            break;
        }
        case 2:
            Toast.makeText(activity.getApplicationContext(), activity.getResourceId("bd_fb_net_fail_toast", "string"), Toast.LENGTH_SHORT).show();
            break;
        }
    }
}
