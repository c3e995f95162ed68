/*
 * Signs a user in to the service with an OAuth 2 authorization-code exchange, then calls its HTTP
 * API with the stored token. getOauthUrl builds the address of the authorize page. The caller
 * passes the redirect's values to handleOauthResult, which posts the code to the token endpoint
 * through invokeOpenApi, stores the token and expiry in oAuthHelper, and then looks up the screen
 * name with a second invokeOpenApi call. invokeOpenApi stores the listener and task it is given in
 * inherited fields, and getUserName reads them back, so the name lookup reuses what the token
 * request passed in.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class SinaHelper extends ShareHelper implements SnsProtocol {

	private final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://open.weibo.cn/oauth2/authorize";
	private final String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";
	public static final String LOG_TAG = "=====> SNS-SDK-->Sina <=====";

	public SinaHelper(Context context, String app_key, String app_secret,
			String call_back_url) {
		super(context);
		this.oAuthHelper = new OAuthHelper(1000,
				app_key, app_secret, call_back_url, false, context);
	}

	@Override
	public int getShareId() {
		return 1000;
	}

	@Override
	public String getShareName() {
		return "sina";
	}

	@Override
	public String getShareLogKey() {
		return oAuthHelper.getRedirectUrl();
	}

	/**
	 * 缺省新浪需要的scope为空
	 */

	private String[] permissions = new String[] {};

	/**
	 * 获取授权Url
	 * 
	 * @return the get oauth url
	 */
	public String getOauthUrl() {

		ShareParameters qParams = new ShareParameters();

		// With the permissions array empty, the scope parameter is left out entirely rather than
		// sent empty.
		if (permissions.length > 0) {
			qParams.add("scope", TextUtils.join(",", permissions));
		}

		CookieSyncManager.createInstance(mContext);

		qParams.add("client_id", oAuthHelper.getAppKey());
		qParams.add("response_type", "code");
		qParams.add("redirect_uri", oAuthHelper.getRedirectUrl());
		qParams.add("display", "mobile");

		// The result is the authorize URL, a '?', and the query string that HttpHelper.encode
		// builds from client_id, response_type=code, redirect_uri and display=mobile.
		return new StringBuffer(URL_OAUTH2_ACCESS_AUTHORIZE).append("?")
				.append(HttpHelper.encode(qParams)).toString();
	}

	/**
	 * 处理获取授权结果
	 * 
	 * @param values
	 *            the values
	 * @return the boolean
	 */
	public boolean handleOauthResult(Bundle values) {

		if (values != null) {

			String code = values.getString("code");
			// Without a code in the redirect values, nothing is requested and false is returned.
			if (code != null) {

				ShareParameters parameters = new ShareParameters();
				parameters.add("client_id", oAuthHelper.getAppKey());
				parameters.add("grant_type", "authorization_code");
				parameters.add("client_secret", oAuthHelper.getAppSecret());
				parameters.add("code", code);
				parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());

				// The token request goes through invokeOpenApi as a form POST; its body is
				// returned only on HTTP 200, otherwise resultJson is null.
				String resultJson = invokeOpenApi(URL_OAUTH2_ACCESS_TOKEN, "POST", parameters, shareTaskListener, shareTask);
				Bundle resultBundle = JsonUtil.parseBundleFromOneLevelJson(resultJson);

				String access_token = resultBundle.getString("access_token");

				// Token and expiry are committed before the name lookup, so they are already saved
				// if that lookup fails; the token set here is the one invokeOpenApi attaches to
				// the users/show request.
				if (resultBundle.getString("access_token") != null) {
					oAuthHelper.setAccessToken(access_token);
					oAuthHelper.setTokenExpiredTime(Long
							.parseLong(resultBundle.getString("expires_in")));
					oAuthHelper.commitOAuthInfo();

					// get user name
					String uid = resultBundle.getString("uid");
					String user_name = getUserName(uid);
					oAuthHelper.setUserName(user_name);
					// This second commit saves the user name; getUserName falls back to the uid
					// when the lookup fails.
					oAuthHelper.commitOAuthInfo();

					return true;
				}
			}

		}
		return false;
	}

	public String invokeOpenApi(String url, String method, ShareParameters httpParam, ShareTaskListener shareTaskListener, ShareTask shareTask) {
		this.shareTaskListener = shareTaskListener;
		this.shareTask = shareTask;
		
		StringBuffer urlString = null;
		if (URL_OAUTH2_ACCESS_TOKEN.equals(url)) {
			urlString = new StringBuffer(url);
		} else {
			urlString = new StringBuffer(url);
		}

		// Every call, the token request included, gets the stored access_token added to its
		// parameters unless the stored value equals the empty string.
		if (!"".equals(oAuthHelper.getAccessToken()))
			httpParam.add("access_token", oAuthHelper.getAccessToken());

		HttpClient httpclient = HttpHelper.createHttpClient(mContext,
				urlString.toString());
		HttpUriRequest httpRequest = null;

		if (method.equalsIgnoreCase("GET")) {
			StringBuffer urlStringWithParams = urlString.append("?").append(
					HttpHelper.encode(httpParam));
			httpRequest = new HttpGet(urlStringWithParams.toString());
		} else if (method.equalsIgnoreCase("POST")) {
			httpRequest = new HttpPost(urlString.toString());
			// Endpoints whose URL contains upload.json get HttpHelper's entity, which also
			// receives the listener and task; every other POST is sent as a UTF-8 form body.
			if (url.contains("upload.json")) {
				((HttpPost) httpRequest).setEntity(HttpHelper.prepareEntity(httpParam, shareTaskListener, shareTask));
			} else {
				UrlEncodedFormEntity uefEntity = prepareEntity(httpParam);
				((HttpPost) httpRequest).setEntity(uefEntity);
			}
			// Only POST requests are kept in the inherited httpRequest field; a GET leaves it
			// unchanged.
			this.httpRequest = httpRequest;
		}

		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			String responseString = EntityUtils.toString(httpResponse.getEntity());

			Log.i(LOG_TAG, "StatusLine when invoke api-->" + statusLine.toString());
			// the token response carries the access token, keep it out of the log
			if (!URL_OAUTH2_ACCESS_TOKEN.equals(url)) {
				Log.i(LOG_TAG, "The result-->" + responseString);
			}
			// Only status 200 yields the body; other statuses and any exception fall through to
			// the null return.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(LOG_TAG, "Successfully! The api-->" + url);
				return responseString;
			} else {
				Log.e(LOG_TAG, "Fail! The api-->" + url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(LOG_TAG, "Fail! The api-->" + url);

		return null;
	}

	private String getUserName(String uid) {
		ShareParameters parameters = new ShareParameters();
		parameters.add("uid", uid);

		String resultJson = invokeOpenApi("https://api.weibo.com/2/users/show.json", "GET", parameters, shareTaskListener, shareTask);

		// The screen name is read from the top-level screen_name key; if the call failed, the uid
		// itself is used.
		if (resultJson != null)
			return JsonUtil.parseStringFromOneLevelJson(resultJson, "screen_name");

		return uid;
	}

	/**
	 * Copies each key and value into a name/value list and form-encodes it as UTF-8; every Java
	 * platform supports UTF-8, so the null return is not reached in practice.
	 */
	private UrlEncodedFormEntity prepareEntity(ShareParameters httpParam) {
		List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
		for(String key : httpParam.getKeys()) {
			nameValues.add(new BasicNameValuePair(key, httpParam.getValue(key)));
		}
		UrlEncodedFormEntity uefEntity;
		try {
			uefEntity = new UrlEncodedFormEntity(nameValues, "UTF-8");
			return uefEntity;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo();
	}

}
