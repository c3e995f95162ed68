/*
 * Finishes a server fetch started by MessageManager.fetchMessages. On success it merges the parsed
 * records into the local store and then reads the page back from the store; on failure it serves
 * the page from the store alone. Each read asks for limit + 1 rows, so the one extra row shows
 * whether more messages exist.
 */
package com.baidu.android.feedback.message;

import com.baidu.android.feedback.FeedbackListener;
import com.baidu.android.feedback.database.MessageStore;
import com.baidu.android.feedback.network.ResponseCallback;
import com.baidu.android.feedback.util.MessageParser;

import java.util.List;

class FetchCallback implements ResponseCallback {
    final MessageManager manager;
    final int start;
    final int limit;
    final boolean backward;
    final FeedbackListener callback;
    
    FetchCallback(MessageManager manager, int start, int limit,
            boolean backward, FeedbackListener callback) {
        this.manager = manager;
        this.start = start;
        this.limit = limit;
        this.backward = backward;
        this.callback = callback;
    }
    
    @Override
    public void onResponse(int errorCode, String response) {
        List<FeedbackMessage> messages = null;
        int error = 0;
        boolean hasMore = true;
        
        if (errorCode == 0) {
            List<FeedbackMessage> msgs = MessageParser.parseMessages(response);
            // An empty or unparseable reply ends the fetch as a success with no messages and no
            // more pages, and the cache is not read.
            if (msgs == null || msgs.size() <= 0) {
                callback.onMessageList(0, null, false);
                return;
            }
            manager.mergeMessages(msgs);
            messages = MessageStore.listMessages(manager.context, start,
                    limit + 1, backward);
            if (messages != null && messages.size() > 0) {
                int size = messages.size();
                // Example: with limit 50 and 51 rows read, the row at index 50 is dropped and
                // hasMore stays true; with 30 rows read, hasMore becomes false.
                if (size > limit) {
                    messages.remove(limit);
                } else {
                    hasMore = false;
                }
            } else {
                hasMore = false;
            }
        } else {
            // Code 4 tells the listener that the server request failed, but any cached rows are
            // still delivered with it.
            error = 4;
            messages = MessageStore.listMessages(manager.context, start, limit +
                    1, backward);
            if (messages != null) {
                int size = messages.size();
                if (size > limit) {
                    messages.remove(limit);
                } else {
                    hasMore = false;
                }
            } else {
                hasMore = false;
            }
        }
        callback.onMessageList(error, messages, hasMore);
    }
}
