/*
 * Passes feedback broadcasts on to subclasses. The final onReceive accepts only the FB_MESSAGE
 * action and hands the message_string extra to the abstract onMessage hook.
 */
package com.baidu.android.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BDFeedbackReceiver extends BroadcastReceiver {

    public abstract void onMessage(Context context, String feedbackMessage);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.baidu.android.pushservice.action.FB_MESSAGE".equals(intent.getAction())) {
            // An intent with the right action but no message_string extra is dropped without
            // calling onMessage.
            if (!intent.hasExtra("message_string")) {
                return;
            }
            String feedbackMessage = intent.getStringExtra("message_string");
            onMessage(context, feedbackMessage);
        }
    }

}
