/*
 * Builds the three feedback endpoint URLs from the server base and a timestamp. Each template is a
 * fixed path naming the server method, into which the timestamp and the timestamp plus 600 (as
 * expires) are formatted.
 */
package com.baidu.android.feedback.network;

public class UrlBuilder {
    /** The feedback server; the system property "milero.server" points it elsewhere. */
    static String getServer() {
        return System.getProperty("milero.server", "http://feedback.api.baidu.com");
    }

    /**
     * The outer format runs once at class load and leaves %1$s and %2$s for the format done on
     * each call.
     */
    private static final String setInfoUrl = String.format("/rest/2.0/feedback/%s", "feedback?method=fb_set_info&timestamp=%1$s&expires=%2$s&v=1");

    private static final String sendMsgUrl = String.format("/rest/2.0/feedback/%s", "feedback?method=fb_send_msg&timestamp=%1$s&expires=%2$s&v=1");

    private static final String fetchMsgUrl = String.format("/rest/2.0/feedback/%s", "feedback?method=fb_fetch_msg&timestamp=%1$s&expires=%2$s&v=1");

    public static String getSetInfoUrl(long currentTimeStamp) {
        // Example: timestamp 1000 gives the path ending
        // method=fb_set_info&timestamp=1000&expires=1600&v=1, after the server base.
        return getServer() + String.format(setInfoUrl, currentTimeStamp, currentTimeStamp + 600);
    }

    public static String getFetchUrl(long currentTimeStamp) {
        return getServer() + String.format(fetchMsgUrl, currentTimeStamp, currentTimeStamp + 600);
    }

    public static String getSendUrl(long currentTimeStamp) {
        return getServer() + String.format(sendMsgUrl, currentTimeStamp, currentTimeStamp + 600);
    }

}
