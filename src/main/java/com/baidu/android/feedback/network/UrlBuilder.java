package com.baidu.android.feedback.network;

public class UrlBuilder {

    private static final String setInfoUrl = String.format("http://feedback.api.baidu.com/rest/2.0/feedback/%s", "feedback?method=fb_set_info&timestamp=%1$s&expires=%2$s&v=1");

    private static final String sendMsgUrl = String.format("http://feedback.api.baidu.com/rest/2.0/feedback/%s", "feedback?method=fb_send_msg&timestamp=%1$s&expires=%2$s&v=1");

    private static final String fetchMsgUrl = String.format("http://feedback.api.baidu.com/rest/2.0/feedback/%s", "feedback?method=fb_fetch_msg&timestamp=%1$s&expires=%2$s&v=1");

    public static String getSetInfoUrl(long currentTimeStamp) {
        return String.format(setInfoUrl, currentTimeStamp, currentTimeStamp + 600);
    }

    public static String getFetchUrl(long currentTimeStamp) {
        return String.format(fetchMsgUrl, currentTimeStamp, currentTimeStamp + 600);
    }

    public static String getSendUrl(long currentTimeStamp) {
        return String.format(sendMsgUrl, currentTimeStamp, currentTimeStamp + 600);
    }

}
