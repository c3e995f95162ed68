/*
 * Builds and starts feedback server requests. fetchMessages and sendMessage check that a context
 * is held and the network is up, then start a new thread running an HttpRequestTask. That task
 * calls back into this class to fill the form parameters and to check for a cmwap connection.
 * Every request carries common parameters: timestamp, expires 600 later, cuid, apikey, device
 * type, version and a verification code derived from the timestamp. Register parameters add
 * device, app and user details. Without a network, the callback gets -1 and null at once, on the
 * calling thread.
 */
package com.baidu.android.feedback.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.android.feedback.util.FeedbackLog;
import com.baidu.android.feedback.util.SystemUtils;
import com.baidu.android.feedback.util.UserInfo;

import common.lib.android.util.codec.Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestManager {

    protected final static String TAG = "a";
    private static RequestManager instance;
    private String apiKey = null;
    private static String cuid;
    private Context context;

    /**
     * The constructor is public, so instances besides the singleton can exist; each keeps its own
     * context but shares the static cuid.
     */
    public RequestManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later arguments are ignored.
     */
    public synchronized static RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    /**
     * Throws only when the held context is null, as after getInstance(null); the public request
     * methods call this before anything else.
     */
    private void checkInitialized() {
        if (context == null) {
            throw new IllegalArgumentException("RequestManager not Initialization!!!");
        }
    }

    /**
     * Starts a plain thread for each request, with no pool or queue. Concurrent calls run in
     * parallel, and callbacks arrive on those worker threads.
     */
    private void startRequest(final int type, final String content, final int beginId, final boolean toBefore,
            final int limit, ResponseCallback callback) {
        Thread thread = new Thread(new HttpRequestTask(this, type, beginId, toBefore, limit, content, callback));
        thread.start();
    }

    private void startSimpleRequest(final int type, final String content, ResponseCallback callback) {
        // Passes -1 for begin id and limit and false for direction; the task reads these only for
        // fetch requests.
        startRequest(type, content, -1, false, -1, callback);
    }

    /**
     * Request type codes, which HttpRequestTask.run matches to choose the parameters and URL.
     */
    static final int REQUEST_TYPE_SEND = 0;

    static final int REQUEST_TYPE_GET = 1;

    static final int REQUEST_TYPE_REGISTER = 2;

    void addRegisterParams(List params, long timestamp) {
        addCommonParams(params, timestamp);
        params.add(new BasicNameValuePair("device_name", Build.MANUFACTURER));
        params.add(new BasicNameValuePair("device_version", Build.MODEL));
        params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("app_version", SystemUtils.getVersionName(context)));
        params.add(new BasicNameValuePair("resolution_ratio", SystemUtils.getScreenSize(context)));
        // Optional user fields are added only when non-empty, so the server sees them as absent
        // rather than blank.
        String userName = UserInfo.getUserName(context);
        if (!TextUtils.isEmpty(userName)) {
            params.add(new BasicNameValuePair("user_name", userName));
        }
        String userContact = UserInfo.getUserContact(context);
        if (!TextUtils.isEmpty(userContact)) {
            params.add(new BasicNameValuePair("user_contact", userContact));
        }
        String userId = UserInfo.getUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            params.add(new BasicNameValuePair("userid", userId));
        }
        String channelId = UserInfo.getChannelId(context);
        if (!TextUtils.isEmpty(channelId)) {
            params.add(new BasicNameValuePair("channelid", channelId));
        }
        FeedbackLog.log(TAG, "Register device: " + " device=" + Build.MANUFACTURER + " model=" + Build.MODEL
                + " os_version=" + Build.VERSION.RELEASE + " app_version=" + SystemUtils.getVersionName(context)
                + " resolution=" + SystemUtils.getScreenSize(context) + " user_name=" + userName + " user_contact="
                + userContact + " userId=" + userId + " channelId=" + channelId);
    }

    /**
     * Example: beginMsgId 42, getBefore true and count 20 add begin_id=42, to_before=1 and
     * limit=20 after the common parameters.
     */
    final void addFetchParams(List params, long timestamp, long beginMsgId, boolean getBefore, int count) {
        addCommonParams(params, timestamp);
        params.add(new BasicNameValuePair("begin_id", beginMsgId + (""/*get message begin from this id*/)));
        params.add(new BasicNameValuePair("to_before", getBefore ? "1" : "0"/*whether get message before begin id or not*/));
        params.add(new BasicNameValuePair("limit", count + ""/*get message count give by this param*/));
    }

    void addSendParams(List params, long timestamp, String content) {
        addCommonParams(params, timestamp);
        params.add(new BasicNameValuePair("msg_content", content));
    }

    private String getNetworkExtraInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns null, which isCmwap treats as not cmwap.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null ? info.getExtraInfo() : null;
    }

    private void addCommonParams(List params, long timestamp) {
        params.add(new BasicNameValuePair("timestamp", timestamp + ""));
        // expires is timestamp plus 600, the same value UrlBuilder puts in the URL.
        params.add(new BasicNameValuePair("expires", (timestamp + 600) + ""));
        params.add(new BasicNameValuePair("cuid", cuid));
        params.add(new BasicNameValuePair("apikey", apiKey));
        params.add(new BasicNameValuePair("device_type", "3"));
        params.add(new BasicNameValuePair("v", "1"));
        try {
            // vcode is computed from the URL-encoded timestamp plus a fixed suffix. If that
            // encoding fails, vcode is left out and the request is still sent.
            String code = URLEncoder.encode(timestamp + "bccs", "UTF-8");
            String vcode = Encoder.encode(code.getBytes(), false);
            params.add(new BasicNameValuePair("vcode", vcode));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    final boolean isCmwap() {
        String apn = getNetworkExtraInfo(context);
        // Compares the active network's extra info, which is the APN name on mobile networks, to
        // cmwap exactly and case-sensitively.
        return apn != null && apn.equals("cmwap");
    }

    public void fetchMessages(int beginMsgId, boolean getBefore, int count, ResponseCallback callback) {
        checkInitialized();
        // Offline requests fail at once: the callback runs synchronously with -1 and a null body,
        // unlike the empty body the task gives when the HTTP call fails.
        if (SystemUtils.isNetworkAvailable(context)) {
            startRequest(REQUEST_TYPE_GET, "", beginMsgId, getBefore, count, callback);
        }
        else {
            if (callback != null) {
                callback.onResponse(-1, null);
            }
        }
    }

    public void sendMessage(String content, ResponseCallback callback) {
        checkInitialized();
        if (SystemUtils.isNetworkAvailable(context)) {
            startSimpleRequest(REQUEST_TYPE_SEND, content, callback);
        }
        else {
            if (callback != null) {
                callback.onResponse(-1, null);
            }
        }
    }

}
