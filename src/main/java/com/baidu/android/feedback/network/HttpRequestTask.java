/*
 * Runs one feedback HTTP call on its own thread. Based on the request type, RequestManager fills
 * in the form parameters and UrlBuilder builds the URL. The call is posted as a UTF-8 form. The
 * callback gets code 0 with the body on status 200, or -1 with an empty string on any other status
 * or an I/O error. The same millisecond timestamp goes into both the URL and the parameters.
 */
package com.baidu.android.feedback.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.baidu.android.feedback.util.FeedbackLog;

class HttpRequestTask implements Runnable {

    /**
     * The request fields are set once at construction. beginId, toBefore and limit are read only
     * for fetch requests, and content only for send requests.
     */
    final int beginId;

    final int requestType;

    final boolean toBefore;

    final int limit;

    final String content;

    final ResponseCallback callback;

    /**
     * Provides the parameter builders and the cmwap network check.
     */
    final RequestManager owner;

    HttpRequestTask(RequestManager owner, int type, int beginId, boolean toBefore, int limit, String content,
            ResponseCallback callback) {
        super();
        this.owner = owner;
        this.requestType = type;
        this.beginId = beginId;
        this.toBefore = toBefore;
        this.limit = limit;
        this.content = content;
        this.callback = callback;
    }

    @Override
    public void run() {

        try {

            HttpClient httpClient = new DefaultHttpClient();

            // Taken once, so the timestamp and expires in the URL match those in the form.
            long current = System.currentTimeMillis();
            List params = new ArrayList();
            // An unknown request type leaves the URL empty and the parameter list unfilled.
            String url = "";
            if (requestType == RequestManager.REQUEST_TYPE_GET) {
                owner.addFetchParams(params, current, beginId, toBefore, limit);
                url = UrlBuilder.getFetchUrl(current);
            }
            else if (requestType == RequestManager.REQUEST_TYPE_SEND) {
                owner.addSendParams(params, current, content);
                url = UrlBuilder.getSendUrl(current);
            }
            else if (requestType == RequestManager.REQUEST_TYPE_REGISTER) {
                owner.addRegisterParams(params, current);
                url = UrlBuilder.getSetInfoUrl(current);
            }
            HttpPost post = new HttpPost(url);
            // CMWAP connections have to go through the carrier's proxy.
            if (owner.isCmwap()) {
                HttpHost proxy = new HttpHost("10.0.0.172", 80);
                // Sets the client's default route, so this request goes through that proxy.
                httpClient.getParams().setParameter("http.route.default-proxy", proxy);
            }
            //Assume that all parameters use UTF-8 encode.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(entity);
            post.addHeader("Content-Type", "application/x-www-form-urlencoded");
            HttpResponse response = httpClient.execute(post);

            String resultStr = "";
            // Only status 200 counts as success; any other status, including other 2xx codes,
            // reports -1.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity resultEntity = response.getEntity();
                resultStr = EntityUtils.toString(resultEntity);
                if (callback != null) {
                    callback.onResponse(0, resultStr);
                }
            }
            else {
                if (callback != null) {
                    callback.onResponse(-1, "");
                }
                FeedbackLog.logError(RequestManager.TAG, "request error status:" + response.getStatusLine());
            }
            FeedbackLog.log(RequestManager.TAG, "request response result:" + resultStr);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            // Network and read failures reach the callback as -1 with an empty body.
            e.printStackTrace();
            if (callback != null) {
                callback.onResponse(-1, "");
            }
        }
    }
}
