/*
 * Turns FeedbackListener callbacks into messages for the activity's handler. Code 0 carries a
 * single message, code 2 signals a failed send with no payload, and code 1 carries a fetched list.
 */
package com.baidu.android.feedback.ui;

import android.os.Message;

import com.baidu.android.feedback.FeedbackListener;
import com.baidu.android.feedback.message.FeedbackMessage;

import java.util.List;

class FeedbackActivityListener implements FeedbackListener  {
    final FeedbackActivity activity;
    
    FeedbackActivityListener(FeedbackActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onMessage(int error, FeedbackMessage msg) {
        Message message;
        if (error == 0) {
            message = activity.handler.obtainMessage(0);
            message.obj = msg;
        } else {
            message = activity.handler.obtainMessage(2);
        }
        message.sendToTarget();
    }

    @Override
    public void onMessageList(int error, List<FeedbackMessage> messages, boolean hasMore) {
        // Null or empty lists are dropped, so a failed fetch with an empty cache shows nothing and
        // no error toast.
        if (messages != null && messages.size() > 0) {
            Message message = activity.handler.obtainMessage(1);
            message.obj = messages;
            message.sendToTarget();
        }
    }
}
