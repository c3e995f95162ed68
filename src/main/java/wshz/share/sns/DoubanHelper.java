/*
 * Connects the share framework to Douban through the OAuth 2.0 authorization-code flow.
 * getOauthUrl builds the authorize page URL. When that page returns a code in a Bundle,
 * handleOauthResult exchanges it at the token endpoint and commits the tokens through the
 * OAuthHelper made in the constructor. invokeOpenApi then sends GET or POST calls with a Bearer
 * header built from the stored token, and uses a multipart body when an image parameter is
 * present. invokeOpenApi stores its listener and task in inherited fields first, and
 * prepareEntityImage reads the listener from that field, so it depends on that order.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareMultipartEntity;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

/**
 * Douban helper
 */
public class DoubanHelper extends ShareHelper implements SnsProtocol {

    // log key word
    public static final String LOG_TAG = "=====> SNS-SDK-->DoubanHelper <=====";

    // oAuth2.0 access authorize url
    private final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://www.douban.com/service/auth2/auth";
    // oAuth permissions
    private String[] permissions = { "shuo_basic_r", "shuo_basic_w", "douban_basic_common" };

    /**
     * Constructor instance of ShareHelper for Douban.
     * 
     * @param context
     *            : context of Activity
     * @param appKey
     *            : application key
     * @param appSecret
     *            : application secret
     * @param redirectUrl
     *            : redirect url
     */
    public DoubanHelper(Context context, String appKey, String appSecret, String redirectUrl) {
        super(context);
        // The id 1013 passed here is the same value getShareId returns. The appKey, appSecret and
        // redirectUrl kept by OAuthHelper are read back by getOauthUrl and handleOauthResult.
        oAuthHelper = new OAuthHelper(1013, appKey, appSecret, redirectUrl, false, context);
    }

    /**
     * Prepare entity for Open API invoke.
     * 
     * @param parameters
     *            : parameters
     * @return HttpEntity: http entity
     */
    private HttpEntity prepareEntity(ShareParameters parameters) {
        // Turns every key of parameters into a form pair and encodes them as a UTF-8
        // application/x-www-form-urlencoded body, in the order getKeys yields them; e.g. text=hi
        // and id=5 become text=hi&id=5. If UTF-8 were unsupported, the stack trace is printed and
        // null is returned, so the POST goes out without a body.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (String key : parameters.getKeys()) {
            nameValuePairs.add(new BasicNameValuePair(key, parameters.getValue(key)));
        }
        try {
            return new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * prepare OAuth URL for Douban.
     * 
     * @return String: return OAuth URL
     */
    @Override
    public String getOauthUrl() {

        ShareParameters parameters = new ShareParameters();
        // scopes
        if (permissions.length > 0) {
            // TextUtils.join with a comma turns the three permissions into
            // shuo_basic_r,shuo_basic_w,douban_basic_common. The length check only skips the scope
            // parameter when the array is empty.
            parameters.add("scope", TextUtils.join(",", permissions));
        }
        // Creates the CookieSyncManager singleton for mContext; Android requires createInstance
        // before any CookieSyncManager.getInstance call.
        CookieSyncManager.createInstance(mContext);
        parameters.add("client_id", oAuthHelper.getAppKey());
        // response type code
        parameters.add("response_type", "code");
        // redirect url
        parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());
        // url building
        StringBuffer urlBuffer = new StringBuffer(URL_OAUTH2_ACCESS_AUTHORIZE);
        // The result is the authorize URL, then ?, then the encoded scope, client_id,
        // response_type=code and redirect_uri. response_type=code is what makes the page return
        // the code that handleOauthResult expects in its Bundle.
        urlBuffer.append("?").append(HttpHelper.encode(parameters));
        return urlBuffer.toString();
    }

    @Override
    public String getShareLogKey() {
        // The redirect URL doubles as the log key, so two helpers configured with the same
        // redirect URL share a key.
        return oAuthHelper.getRedirectUrl();
    }

    /**
     * handleOauthResult.
     * 
     * @param dataBundle
     *            : data bundle from Douban.
     * @return boolean: true is ok.
     */
    @Override
    public boolean handleOauthResult(Bundle dataBundle) {
        if (dataBundle != null) {
            // Only a non-null code continues. A null Bundle, a missing code, a non-200 reply, a
            // null body or any exception all end at return false without reaching commitOAuthInfo.
            String code = dataBundle.getString("code");
            // if oAuth is ok then fetch token
            if (code != null) {
                // prepare parameters
                ShareParameters parameters = new ShareParameters();
                parameters.add("client_id", oAuthHelper.getAppKey());
                parameters.add("client_secret", oAuthHelper.getAppSecret());
                parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());
                parameters.add("grant_type", "authorization_code");
                parameters.add("code", code);
                // url building
                StringBuffer sbuf = new StringBuffer("https://www.douban.com/service/auth2/token");
                // All five token-request parameters, client_secret included, go into the query
                // string of the POST URL rather than the body.
                sbuf.append("?");
                sbuf.append(HttpHelper.encode(parameters));
                // create httpclient
                HttpClient httpClient = HttpHelper.createHttpClient(mContext, sbuf.toString());
                // create http post
                HttpPost openApiPost = new HttpPost(sbuf.toString());
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // The body is an empty form entity, since every parameter already travels in
                    // the URL.
                    openApiPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse httpResponse = httpClient.execute(openApiPost);
                    StatusLine status = httpResponse.getStatusLine();
                    // success
                    if (status.getStatusCode() == HttpStatus.SC_OK) {
                        String responseStr = EntityUtils.toString(httpResponse.getEntity());
                        if (responseStr != null) {
                            // The one-level JSON reply is read into a Bundle. access_token,
                            // refresh_token, expires_in and douban_user_name are copied into
                            // OAuthHelper before a single commit.
                            Bundle tokenBundle = JsonUtil.parseBundleFromOneLevelJson(responseStr);
                            oAuthHelper.setAccessToken(tokenBundle.getString("access_token"));
                            oAuthHelper.setRefreshToken(tokenBundle.getString("refresh_token"));
                            // expires_in is parsed as a long. A missing or non-numeric value
                            // throws, the catch below prints it, and false is returned without
                            // reaching commitOAuthInfo.
                            oAuthHelper.setTokenExpiredTime(Long.parseLong(tokenBundle
                                    .getString("expires_in")));
                            oAuthHelper.setUserName(tokenBundle.getString("douban_user_name"));
                            // commit
                            oAuthHelper.commitOAuthInfo();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * invokeOpenApi.
     * 
     * @param url
     *            : api url
     * @param type
     *            : POST or GET
     * @param parameters
     *            : parameters
     * @param shareTaskListener
     *            : shareTaskListener
     * @param shareTask
     *            : shareTask
     * @return String : response
     */
    @Override
    public String invokeOpenApi(String url, String type, ShareParameters parameters,
            ShareTaskListener shareTaskListener, ShareTask shareTask) {
        this.shareTaskListener = shareTaskListener;
        this.shareTask = shareTask;
        // checkOAuth from ShareHelper gates the call; when it fails, null is returned before any
        // client or request is built.
        if (!this.checkOAuth()) {
            return null;
        }
        // create http client
        HttpClient httpClient = HttpHelper.createHttpClient(mContext, url);
        HttpUriRequest request = null;
        // type is compared ignoring case, so get or Post also match. A type that is neither leaves
        // request null.
        if (type.equalsIgnoreCase("GET")) {
            StringBuffer openApiUrl;
            if (parameters == null) {
                openApiUrl = new StringBuffer(url);
                openApiUrl.append("?");
            } else {
                openApiUrl = new StringBuffer(url);
                openApiUrl.append("?");
                openApiUrl.append(HttpHelper.encode(parameters));
            }
            request = new HttpGet(openApiUrl.toString());
            httpRequest = request;
            // oauth 2.0 header
            request.addHeader("Authorization", "Bearer " + oAuthHelper.getAccessToken());
        } else if (type.equalsIgnoreCase("POST")) {
            HttpPost openApiPost = new HttpPost(url);
            request = openApiPost;
            // image share
            if (parameters.getValue("image") != null) {
                openApiPost.setEntity(prepareEntityImage(parameters, shareTask));
            } else {
                openApiPost.setEntity(prepareEntity(parameters));
            }
            httpRequest = request;
            // oauth 2.0 header
            request.addHeader("Authorization", "Bearer " + oAuthHelper.getAccessToken());
        }
        try {
            // The body is read before the status check so the success log can include it. A
            // non-200 status logs the status line and falls through to the final log and null, as
            // does any exception from executing or reading.
            HttpResponse httpResponse = httpClient.execute(request);
            StatusLine status = httpResponse.getStatusLine();
            // response
            String response = EntityUtils.toString(httpResponse.getEntity());
            // resp ok
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                Log.i(LOG_TAG, "Invoke open api Successfully. api-->" + url + ", response-->" + response);
                return response;
            } else {
                Log.e(LOG_TAG, "Invoke open api Unsuccessfully. api-->" + url + ", StatusLine-->" + status.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e(LOG_TAG, "Invoke open api Unsuccessfully. api-->" + url);
        return null;
    }

    /**
     * Prepare entity for Open API image invoke.
     * 
     * @param parameters
     *            : parameters
     * @return MultipartEntity: http entity
     */
    public MultipartEntity prepareEntityImage(ShareParameters parameters, ShareTask shareTask) {
        // Each value that contains File.separator and names an existing file becomes a JPEG file
        // part; every other value becomes a UTF-8 text part. E.g. an existing /sdcard/a.jpg is
        // uploaded as a file, while hello or /missing.jpg are sent as text. An exception in the
        // loop is printed, and the entity is returned with the parts added before it.
        if (parameters == null) {
            return null;
        }
        MultipartEntity reqEntity = new ShareMultipartEntity(shareTaskListener, shareTask);
        try {
            for (String key : parameters.getKeys()) {
                String tempString = parameters.getValue(key);
                if (tempString.contains(File.separator)) {
                    File image = new File(tempString);
                    if (image.exists()) {
                        reqEntity.addPart(key, new FileBody(image, "image/jpeg"));
                    } else {
                        reqEntity.addPart(key, new StringBody(tempString, Charset.forName(HTTP.UTF_8)));
                    }
                } else {
                    reqEntity.addPart(key, new StringBody(tempString, Charset.forName(HTTP.UTF_8)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reqEntity;
    }

    @Override
    public void removeTokenInfo() {
        oAuthHelper.removeOAuthInfo();
    }

    @Override
    public int getShareId() {
        // Matches the id given to OAuthHelper in the constructor.
        return 1013;
    }

    @Override
    public String getShareName() {
        return "douban";
    }

    /**
     * get current login user's name.
     * 
     * @return String: user name
     */
    private String getUserName() {
        // Invoke open api
        String response = invokeOpenApi("https://api.douban.com/v2/user/~me", "GET", null, shareTaskListener, shareTask);
        // Returns the name field of the JSON reply. A null reply from invokeOpenApi, including one
        // caused by a failed checkOAuth, gives an empty string.
        if (response != null) {
            // user name
            return JsonUtil.parseStringFromOneLevelJson(response, "name");
        }
        return "";
    }

}
