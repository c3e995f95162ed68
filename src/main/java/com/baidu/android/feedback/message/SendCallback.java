/*
 * Completes a send started by MessageManager.sendMessage. It records the msg_id assigned by the
 * server or marks the message as failed, tells the listener, and then stores the message locally
 * in either case.
 */
package com.baidu.android.feedback.message;

import android.util.Log;

import com.baidu.android.feedback.FeedbackListener;
import com.baidu.android.feedback.database.MessageStore;
import com.baidu.android.feedback.network.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

class SendCallback implements ResponseCallback {
    final MessageManager manager;
    final FeedbackMessage message;
    final FeedbackListener listener;
    
    SendCallback (MessageManager manager, FeedbackMessage message,
            FeedbackListener listener) {
        this.manager = manager;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onResponse(int errorCode, String response) {
        Log.d("MessageManager", "sendMessage return, errorCode="+errorCode);
        
        if (errorCode == 0) {
            long msgId = 0;
            // If the reply lacks response_params or msg_id, the exception is only printed and
            // msgId stays 0. The message is still reported as sent with code 0.
            try {
                JSONObject json = new JSONObject(response);
                JSONObject params = json.getJSONObject("response_params");
                msgId = params.getLong("msg_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            message.setMsgId(msgId);
            if (listener != null) {
                listener.onMessage(0, message);
            }
        } else {
            message.setSendOk(false);
            if (listener != null) {
                listener.onMessage(errorCode, message);
            }
        }
        
        // This runs after the listener is called, so failed messages are stored too, with sendOk
        // set to false.
        MessageStore.insertMessage(manager.context, message);
    }
}
