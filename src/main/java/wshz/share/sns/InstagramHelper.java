/*
 * Connects the share framework to Instagram through the OAuth 2.0 authorization-code flow.
 * getOauthUrl builds the authorize URL with the basic scope. handleOauthResult posts the returned
 * code with the app credentials as a form body to the token endpoint, then stores the access token
 * and username in the OAuthHelper made by the constructor. invokeOpenApi sends GET or POST
 * requests; it uses the static prepareEntityImage for multipart uploads when an image parameter is
 * present and a plain form body otherwise. No Authorization header is added, so requests carry
 * only what the caller puts in parameters.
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
 * Uses mContext, oAuthHelper, shareTaskListener, shareTask and httpRequest without declaring them;
 * they come from ShareHelper.
 */
public class InstagramHelper extends ShareHelper implements SnsProtocol {

    // log key word
    public static final String LOG_TAG = "=====> SNS-SDK-->InstagramHelper <=====";

    // oAuth2.0 access authorize url
    private final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.instagram.com/oauth/authorize/";

    /**
     * Joined with + in getOauthUrl; with the single entry basic, the scope value is just basic.
     */
    private String[] permissions = { "basic", };

    /**
     * Constructor instance of ShareHelper for Instagram.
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
    public InstagramHelper(Context context, String appKey, String appSecret, String redirectUrl) {
        super(context);
        // 1014 is the same id getShareId returns. The key, secret and redirect URL are read back
        // when building the authorize URL and the token request.
        oAuthHelper = new OAuthHelper(1014, appKey, appSecret, redirectUrl, false, context);
    }

    /**
     * Prepare entity for Open API invoke.
     * 
     * @param parameters
     *            : parameters
     * @return HttpEntity: http entity
     */
    private HttpEntity prepareEntity(ShareParameters parameters) {
        // Builds a UTF-8 url-encoded form from every key of parameters, in getKeys order. An
        // unsupported encoding prints the stack trace and yields null.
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
     * Prepare entity for Open API image invoke.
     * 
     * @param parameters
     *            : parameters
     * @return MultipartEntity: http entity
     */
    public static MultipartEntity prepareEntityImage(ShareParameters parameters, ShareTaskListener listener,
            ShareTask shareTask) {
        // Static, so the listener and task come in as arguments rather than from fields. A value
        // that contains File.separator and names an existing file becomes a JPEG file part, and
        // all others become UTF-8 text parts; e.g. an existing /sdcard/p.jpg is uploaded, while
        // caption text or a path to a missing file is sent as text. A null parameters returns
        // null. An exception in the loop is printed, and the entity is returned with the parts
        // added so far.
        if (parameters == null) {
            return null;
        }
        MultipartEntity reqEntity = new ShareMultipartEntity(listener, shareTask);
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

    /**
     * prepare OAuth URL for Instagram.
     * 
     * @return String: return OAuth URL
     */
    @Override
    public String getOauthUrl() {

        ShareParameters parameters = new ShareParameters();
        // scopes
        if (permissions.length > 0) {
            // Scopes are joined with + rather than a comma; with only basic, no separator appears.
            parameters.add("scope", TextUtils.join("+", permissions));
        }
        // createInstance must run before CookieSyncManager.getInstance may be used.
        CookieSyncManager.createInstance(mContext);
        parameters.add("client_id", oAuthHelper.getAppKey());
        // response type code
        parameters.add("response_type", "code");
        // redirect url
        parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());
        // url building
        StringBuffer urlBuffer = new StringBuffer(URL_OAUTH2_ACCESS_AUTHORIZE);
        // Appends ? and the encoded scope, client_id, response_type=code and redirect_uri.
        // response_type=code makes the redirect carry the code that handleOauthResult exchanges.
        urlBuffer.append("?").append(HttpHelper.encode(parameters));
        return urlBuffer.toString();
    }

    @Override
    public String getShareLogKey() {
        return oAuthHelper.getRedirectUrl();
    }

    /**
     * handleOauthResult.
     * 
     * @param dataBundle
     *            : data bundle from Instagram.
     * @return boolean: true is ok.
     */
    @Override
    public boolean handleOauthResult(Bundle dataBundle) {
        if (dataBundle != null) {
            // Only a non-null code goes on. Every other path, including a non-200 reply, a null
            // body or any exception, ends at return false without reaching commitOAuthInfo.
            String code = dataBundle.getString("code");
            // if oAuth is ok then fetch token
            if (code != null) {
                // url building
                StringBuffer sbuf = new StringBuffer("https://api.instagram.com/oauth/access_token");
                // create httpclient
                HttpClient httpClient = HttpHelper.createHttpClient(mContext, sbuf.toString());
                // create http post
                HttpPost openApiPost = new HttpPost(sbuf.toString());
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Here the credentials and code go in the POST body, not in the URL, and the
                    // form entity is built without a charset argument.
                    nameValuePairs.add(new BasicNameValuePair("client_id", oAuthHelper.getAppKey()));
                    nameValuePairs.add(new BasicNameValuePair("client_secret", oAuthHelper.getAppSecret()));
                    nameValuePairs.add(new BasicNameValuePair("redirect_uri", oAuthHelper.getRedirectUrl()));
                    nameValuePairs.add(new BasicNameValuePair("grant_type",
                            "authorization_code"));
                    nameValuePairs.add(new BasicNameValuePair("code", code));
                    openApiPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse httpResponse = httpClient.execute(openApiPost);
                    StatusLine status = httpResponse.getStatusLine();
                    // success
                    if (status.getStatusCode() == HttpStatus.SC_OK) {
                        String responseStr = EntityUtils.toString(httpResponse.getEntity());
                        if (responseStr != null) {
                            Bundle tokenBundle = JsonUtil.parseBundleFromOneLevelJson(responseStr);
                            oAuthHelper.setAccessToken(tokenBundle.getString("access_token"));
                            // The user value of the token reply is parsed again as its own
                            // one-level JSON object to read username. No refresh token or expiry
                            // is stored.
                            Bundle userBundle = JsonUtil.parseBundleFromOneLevelJson(tokenBundle.getString("user"));
                            oAuthHelper.setUserName(userBundle.getString("username"));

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
        // checkOAuth gates every call; on failure, null is returned before a client or request is
        // created, though the listener and task fields have already been replaced.
        if (!this.checkOAuth()) {
            return null;
        }
        // create http client
        HttpClient httpClient = HttpHelper.createHttpClient(mContext, url);
        HttpUriRequest request = null;
        // Matches GET or POST ignoring case; any other type leaves request null. With null
        // parameters, a GET goes to url followed by a bare ?.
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
        } else if (type.equalsIgnoreCase("POST")) {
            HttpPost openApiPost = new HttpPost(url);
            request = openApiPost;
            // image share
            if (parameters.getValue("image") != null) {
                openApiPost.setEntity(InstagramHelper.prepareEntityImage(parameters, shareTaskListener, shareTask));
            } else {
                openApiPost.setEntity(prepareEntity(parameters));
            }
            httpRequest = request;
        }
        try {
            // The body is read before the status check. A non-200 reply logs the status line and,
            // like any exception, falls through to the final log and null.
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

    @Override
    public void removeTokenInfo() {
        oAuthHelper.removeOAuthInfo();
    }

    @Override
    public int getShareId() {
        // Matches the id given to OAuthHelper in the constructor.
        return 1014;
    }

    @Override
    public String getShareName() {
        return "instagram";
    }

    /**
     * current login user's name; not fetched for Instagram.
     * 
     * @return String: always empty
     */
    private String getUserName() {
        return "";
    }

}
