/*
 * Receives feedback results, each with an error code: either a page of messages with a has-more
 * flag, or a single message.
 */
package com.baidu.android.feedback;

import com.baidu.android.feedback.message.FeedbackMessage;

import java.util.List;

public interface FeedbackListener {

    public void onMessageList(int errCode, List<FeedbackMessage> msg, boolean hasMore);

    public void onMessage(int errCode, FeedbackMessage msg);

}
