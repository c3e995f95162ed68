/*
 * Handles an OAuth 2 implicit-grant sign-in and token-bearing API calls for the service.
 * getOauthUrl asks for response_type=token, so the redirect values passed to handleOauthResult
 * already hold the access token, openid, refresh token, expiry and user name, and finishing
 * sign-in needs no network call. invokeOpenApi adds the stored credentials to each request.
 * refreshToken trades the refresh token for a new access token and stores it through oAuthHelper.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class TencentHelper extends ShareHelper implements SnsProtocol {

	private final String LOG_TAG = "=====> SNS-SDK-->Tencent <=====";

	private final String URL_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
	private final String URL_ACCESS_TOKEN = "https://open.t.qq.com/cgi-bin/oauth2/access_token";

	public TencentHelper(Context context, String app_key, String app_secret,
			String call_back_url) {
		super(context);
		this.oAuthHelper = new OAuthHelper(1001, app_key, app_secret,
				call_back_url, true, context);
	}

	@Override
	public int getShareId() {
		return 1001;
	}

	@Override
	public String getShareName() {
		return "tencent";
	}

	@Override
	public String getShareLogKey() {
		return this.oAuthHelper.getRedirectUrl();
	}

	/**
	 * 获取授权Url
	 * 
	 * @return the get oauth url
	 */
	public String getOauthUrl() {

		ShareParameters parameters = new ShareParameters();
		parameters.add("client_id", oAuthHelper.getAppKey());
		parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());
		parameters.add("response_type", "token");
		parameters.add("wap", "2");

		StringBuffer tokenURL = new StringBuffer(URL_AUTHORIZE).append("?").append(HttpHelper.encode(parameters));
		return tokenURL.toString();
	}

	/**
	 * 处理获取授权结果
	 * 
	 * @param values
	 *            the values
	 * @return the boolean
	 */
	public boolean handleOauthResult(Bundle values) {
		boolean result = false;
		if (values != null) {
			String accessToken = values.getString("access_token");
			// Without access_token in the values nothing is stored, and the failure is logged
			// below.
			if (accessToken != null) {
				oAuthHelper.setAccessToken(accessToken);
				oAuthHelper.setOpenId(values.getString("openid"));
				oAuthHelper.setRefreshToken(values.getString("refresh_token"));
				// Long.parseLong throws NumberFormatException if expires_in is absent or not
				// numeric, and the commit below then does not run.
				oAuthHelper.setTokenExpiredTime(Long.parseLong(values.getString("expires_in")));
				oAuthHelper.commitOAuthInfo();

				// The user name arrives with the redirect values, so no lookup call is needed; the
				// second commit saves it.
				oAuthHelper.setUserName(values.getString("name"));
				oAuthHelper.commitOAuthInfo();
				result = true;
			} 
		}
		if (!result) {
			Log.e(LOG_TAG, "Get AccessToken Unsuccessfully.");
		}

		return result;
	}

	@Override
	public String invokeOpenApi(String url, String method, ShareParameters httpParams, ShareTaskListener shareTaskListener, ShareTask shareTask) {
		this.shareTaskListener = shareTaskListener;
		this.shareTask = shareTask;
		// Returns null without sending anything when checkOAuth fails.
		if (!super.checkOAuth())
			return null;

		// The credentials go into the caller's parameters object, so a GET puts them in the query
		// string and a POST puts them in the body built by HttpHelper.prepareEntity.
		httpParams.add("format", "json");
		httpParams.add("oauth_consumer_key", oAuthHelper.getAppKey());
		httpParams.add("access_token", oAuthHelper.getAccessToken());
		httpParams.add("oauth_version", "2.a");
		httpParams.add("openid", oAuthHelper.getOpenId());

		String responseString = "";

		StringBuffer urlString = new StringBuffer(url);
		HttpClient httpclient = HttpHelper.createHttpClient(mContext, urlString.toString());
		HttpUriRequest httpRequest = null;

		if (method.equalsIgnoreCase("GET")) {
			StringBuffer urlStringWithParams = urlString.append("?").append(HttpHelper.encode(httpParams));
			httpRequest = new HttpGet(urlStringWithParams.toString());
		} else if (method.equalsIgnoreCase("POST")) {
			httpRequest = new HttpPost(urlString.toString());
			((HttpPost) httpRequest).setEntity(HttpHelper.prepareEntity(httpParams, shareTaskListener, shareTask));
			this.httpRequest = httpRequest;
		}

		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			responseString = EntityUtils.toString(httpResponse.getEntity());

			Log.i(LOG_TAG, "Invoke open api-->" + url + ", StatusLine-->"
					+ statusLine);
			Log.i(LOG_TAG, "respone-->" + responseString);

			// Success needs both HTTP 200 and an errcode of 0 read from the top-level JSON; a 200
			// with a nonzero errcode still returns null.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK && JsonUtil.parseIntFromOneLevelJson(responseString, "errcode") == 0) {
				return responseString;
			} else {
				Log.e(LOG_TAG, "Invoke open Unsuccessfully!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "Invoke open Unsuccessfully!");

		return null;
	}

	/**
	 * Posts client_id, the stored refresh token and grant_type=refresh_token to the token URL. If
	 * the reply holds an access_token, it stores the new access token, refresh token and expiry
	 * and returns true; otherwise it returns false. openid and user name are left unchanged.
	 */
	@Override
	public boolean refreshToken() {
		boolean result = false;

		ShareParameters httpParams = new ShareParameters();
		httpParams.add("client_id", oAuthHelper.getAppKey());
		httpParams.add("refresh_token", oAuthHelper.getRefreshToken());
		httpParams.add("grant_type", "refresh_token");

		Bundle bundle = HttpHelper.getAccessTokenWithRefreshToken(mContext,
				URL_ACCESS_TOKEN, httpParams, "POST");
		if (bundle != null) {
			String accessToken = bundle.getString("access_token");
			if (accessToken != null) {
				oAuthHelper.setAccessToken(accessToken);
				oAuthHelper.setRefreshToken(bundle.getString("refresh_token"));

				oAuthHelper.setTokenExpiredTime(Long.parseLong(bundle.getString("expires_in")));
				oAuthHelper.commitOAuthInfo();

				result = true;
			} 
		} 

		return result;
	}

	@Override
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo();
	}

}
