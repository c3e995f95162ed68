/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): only the members the
 * app calls. Nothing is sent anywhere; events are kept in memory while a session is open.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static String apiKey;
    private static int sessions;

    public static void onStartSession(Context context) {
        sessions++;
    }

    public static void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        if (apiKey != null) {
            events.add(params == null ? event : event + params);
        }
    }

    public static final class Builder {
        private boolean captureExceptions;
        private boolean backgroundSessions;
        private int logLevel;

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureExceptions = capture;
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean include) {
            backgroundSessions = include;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
        }
    }
}
