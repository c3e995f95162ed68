/*
 * Gives apps one entry point to the feedback feature. A lazily created singleton keeps the first
 * Context passed in and a MessageManager built from it. Fetching and sending are checked, then
 * handed to that MessageManager. hasMessages reads the local MessageStore directly, and
 * startFeedbackActivity launches the chat screen. Every method except startFeedbackActivity logs
 * and returns early when no context is held.
 */
package com.baidu.android.feedback;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.feedback.ui.FeedbackActivity;

import com.baidu.android.feedback.database.MessageStore;
import com.baidu.android.feedback.message.MessageManager;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FeedbackManager {

    private static FeedbackManager instance;
    private Context context;
    private MessageManager feedbackService;

    private FeedbackManager(Context context) {
        this.context = context;
        feedbackService = MessageManager.getInstance(context);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public synchronized static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackManager(context);
        }
        return instance;
    }

    private boolean isContextReady() {
        return context != null;
    }

    public void fetchMessages(int start, int count, boolean toBefore, FeedbackListener listener) {
        if (!isContextReady()) {
            Logger.log("FeedbackManager", "Please get FeedbackManager with context first");
            return;
        }
        // Negative paging arguments are rejected before delegation. The listener gets error code
        // 5, an empty list and no more pages.
        if (start < 0 || count < 0) {
            Logger.log("FeedbackManager", "Param start or limit cannot be negative.");
            if (listener != null) {
                listener.onMessageList(5, new ArrayList(), false);
            }
            return;
        }
        feedbackService.fetchMessages(start, count, toBefore, listener);
    }

    public void sendMessage(String msg, FeedbackListener listener) {
        if (!isContextReady()) {
            Logger.log("FeedbackManager", "Please get FeedbackManager with context first");
            return;
        }
        feedbackService.sendMessage(msg, listener);
    }

    public boolean hasMessages() {
        if (!isContextReady()) {
            Logger.log("FeedbackManager", "Please get FeedbackManager with context first");
            return false;
        }
        // Asks the store for at most one message; a beginId of 0 adds no id bound. A null result,
        // which the store returns when the database cannot be opened, counts as no messages.
        List msgs = MessageStore.listMessages(context, 0, 1, false);
        if (msgs != null && msgs.size() > 0) {
            return true;
        }
        return false;
    }

    /** Opens the chat screen, where messages are sent and the replies listed. */
    public void startFeedbackActivity() {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
