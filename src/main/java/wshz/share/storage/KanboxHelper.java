/*
 * Runs an OAuth 2 authorization-code login against a cloud storage service and then calls its REST
 * API with a bearer token. getOauthUrl builds the login page address; handleOauthResult exchanges
 * the returned code for tokens at the token endpoint, saves them through the inherited oAuthHelper
 * and then looks up the account email. invokeOpenApi sends signed GET or POST calls and returns
 * the response body, and refreshToken renews the access token. The inherited fields
 * shareTaskListener, shareTask and httpRequest are overwritten on each API call and reused by
 * getUserName.
 */
package wshz.share.storage;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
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

public class KanboxHelper extends ShareHelper implements SnsProtocol {
	private static final String LOG_TAG = "=====> SNS-SDK--> Kanbox <=====";
	
	private final String URL_AUTH = "https://auth.kanbox.com/0/auth";
	private final String URL_TOKEN = "https://auth.kanbox.com/0/token";
	
	/**
	 * The share id 1012 given to OAuthHelper is the same value getShareId returns, so the two must
	 * change together.
	 */
	public KanboxHelper(Context context, String app_key, String app_secret, String callback) {
		super(context);
		oAuthHelper = new OAuthHelper(1012, app_key, app_secret, callback, true, context);
	}
	
	@Override
	public String getOauthUrl() {
		// Clearing every WebView cookie makes the authorization page open without an earlier login
		// session.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
			
		ShareParameters params = new ShareParameters();
		// Asks for an authorization code, which handleOauthResult later trades for tokens.
		params.add("response_type", "code");
		params.add("client_id", oAuthHelper.getAppKey());
		params.add("redirect_uri", oAuthHelper.getRedirectUrl());
		params.add("user_language","ZH");
		params.add("user_platform", "android");
		
		StringBuffer buffer = new StringBuffer(URL_AUTH);
		buffer.append("?").append(HttpHelper.encode(params));
		
		return buffer.toString();
	}

	@Override
	public String getShareLogKey() {
		return oAuthHelper.getRedirectUrl();
	}

	@Override
	public boolean handleOauthResult(Bundle params) {
		// A null bundle or a missing "code" returns false before any network call is made.
		if (params == null) {
			Log.e(LOG_TAG, "Get AccessToken successfully.");
			return false;
		}

		String authorizationCode = params.getString("code");
		if (authorizationCode == null) {
			Log.e(LOG_TAG, "Get AccessToken successfully.");
			return false;
		}
		
		ShareParameters parameters = new ShareParameters();
		parameters.add("grant_type", "authorization_code");
		parameters.add("client_id", oAuthHelper.getAppKey());
		parameters.add("client_secret", oAuthHelper.getAppSecret());
		parameters.add("code", authorizationCode);
		// The redirect_uri sent here is the same one used in getOauthUrl, as the OAuth 2 code
		// exchange expects.
		parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());
		
		HttpClient httpClient = HttpHelper.createHttpClient(mContext, URL_TOKEN);
		HttpUriRequest httpUriRequest = new HttpPost(URL_TOKEN);
		HttpEntity httpEntity = HttpHelper.prepareEntity(parameters);
		((HttpPost) httpUriRequest).setEntity(httpEntity);
		
		String response; 
		String strLogMsg = "Get AccessToken successfully.";
		try {
			HttpResponse httpResponse = httpClient.execute(httpUriRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			// The body is read before the status check so that it can be logged on a non-200
			// reply.
			response = EntityUtils.toString(httpResponse.getEntity());
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(LOG_TAG, strLogMsg);
				
				Bundle b = JsonUtil.parseBundleFromOneLevelJson(response);
					
				oAuthHelper.setAccessToken(b.getString("access_token"));
				oAuthHelper.setRefreshToken(b.getString("refresh_token"));
				// If expires_in is missing or not numeric, parseLong throws and the catch below
				// returns false; the access and refresh tokens are already set at that point, but
				// commitOAuthInfo is never reached.
				oAuthHelper.setTokenExpiredTime(Long.parseLong(b.getString("expires_in")));
				// The tokens are committed before getUserName so that its invokeOpenApi call can
				// use the new access token.
				oAuthHelper.commitOAuthInfo();
				
				// getUserName yields an empty string when the info call fails, and login still
				// returns true.
				String username = getUserName();
				oAuthHelper.setUserName(username);
				return true;
			} else {
				strLogMsg += " " + statusLine.toString() + " " + response;
				Log.e(LOG_TAG, strLogMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.e(LOG_TAG, "Get AccessToken successfully.");
		
		return false;
	}

	@Override
	public String invokeOpenApi(String api, String reqMethod, ShareParameters parameters, ShareTaskListener l, ShareTask st) {
		shareTaskListener = l;
		shareTask = st;
		
		// When the OAuth check fails, null is returned and no request is built.
		boolean isAuthOK = super.checkOAuth();
		if (!isAuthOK) return null;
		
		HttpClient httpClient = HttpHelper.createHttpClient(mContext, api);
		
		HttpUriRequest httpUriRequest = null;
		// Only GET and POST build a request, and the method name is matched case-insensitively.
		if (reqMethod.equalsIgnoreCase("GET")) {
			StringBuffer url = new StringBuffer(api);
			url.append("?").append(HttpHelper.encode(parameters));
			
			httpUriRequest = new HttpGet(url.toString());
			
			this.httpRequest = httpUriRequest;
		} else if (reqMethod.equalsIgnoreCase("POST")) {
			StringBuffer url = new StringBuffer(api);
			// The "path" value is removed from the body and appended as encoded URL segments; for
			// "/docs//a b" the empty segments are skipped, giving "/docs/" plus the encoded "a b".
			String path = parameters.getValue("path");
			if(path != null) {
				parameters.remove("path");
				String[] segments = path.split("/");
				for(int i = 0; i < segments.length;i++) {
					// Each non-empty path segment is URL encoded separately
					if(segments[i].equals("")) continue;
					url.append("/");
					url.append(HttpHelper.url_encode(segments[i]));
				}
			}
			
			String file = parameters.getValue("file");
			if(file != null) {
				/*
				 * A timestamp is appended to the file name, before its extension
				e.g:  1. apple.TXT -->apple_yyyy-MM-dd-HH-mm-ss.TXT
				        2. apple      -->apple_yyyy-MM-dd-HH-mm-ss
				*/
				File f = new File(file);
				String fn = f.getName();
				// lastIndexOf keeps only the last extension after the stamp, so "a.tar.gz" becomes
				// "a.tar_<stamp>.gz".
				int index = fn.lastIndexOf(".");
				if (index < 0) index = fn.length();
				url.append("/").append(HttpHelper.url_encode(fn.substring(0, index)));
				// The stamp has one-second precision in the device's default time zone, so two
				// uploads of the same file within one second get the same name.
				url.append("_").append(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
				url.append(HttpHelper.url_encode(fn.substring(index)));
			}
			
			httpUriRequest = new HttpPost(url.toString());
			
			// Every remaining parameter, including "file", is sent in the POST body.
			HttpEntity httpEntity = HttpHelper.prepareEntity(parameters);
			((HttpPost) httpUriRequest).setEntity(httpEntity);
			
			this.httpRequest = httpUriRequest;
		}
		
		// Both GET and POST carry the stored access token as a Bearer header.
		httpUriRequest.addHeader("Authorization", 
				"Bearer " + oAuthHelper.getAccessToken());
		
		String response; 
		String strLogMsg = "Invoke open api Successfully.";
		try {
			HttpResponse httpResponse = httpClient.execute(httpUriRequest);
			StatusLine statusLine = httpResponse.getStatusLine();
			response = EntityUtils.toString(httpResponse.getEntity());
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				strLogMsg += " api-->" + api + ", response-->" + response;
				Log.i(LOG_TAG, strLogMsg);

				return response;
			} else {
				strLogMsg = "Invoke open api Unsuccessfully. api-->" + api + ", StatusLine-->" + statusLine.toString();
				Log.e(LOG_TAG, strLogMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached on a non-200 status or on any exception, and both cases return null.
		strLogMsg = "Invoke open api Unsuccessfully. api-->" + api;
		Log.e(LOG_TAG, strLogMsg);
		
		return null;
	}

	@Override
	public boolean refreshToken() {
		// Only the access token is replaced on success; the refresh token and the expiry time stay
		// unchanged.
		ShareParameters params = new ShareParameters();
		params.add("grant_type", "refresh_token");
		params.add("client_id", oAuthHelper.getAppKey());
		params.add("client_secret", oAuthHelper.getAppSecret());
		params.add("refresh_token", oAuthHelper.getRefreshToken());

		Bundle b = HttpHelper.getAccessTokenWithRefreshToken(mContext, URL_TOKEN, 
				params, "POST");
		
		// A null bundle or a missing access_token leaves the stored tokens as they were and
		// returns false.
		if (b != null) {
			String mAcessToken = b.getString("access_token");
			if (mAcessToken != null) {
				oAuthHelper.setAccessToken(mAcessToken);
				oAuthHelper.commitOAuthInfo();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Fetches the account info with no parameters and returns its "email" field, or an empty
	 * string if the call returns null.
	 */
	private String getUserName() {
		String api = "https://api.kanbox.com/0/info";
		ShareParameters params = new ShareParameters();	
		String accountInfoJson = invokeOpenApi(api, "GET", params, shareTaskListener, shareTask);
		if(accountInfoJson != null) {
			return JsonUtil.parseStringFromOneLevelJson(accountInfoJson, "email");
		}		
		return "";
	}

	@Override
	public int getShareId() {
		// This must equal the id passed to OAuthHelper in the constructor.
		return 1012;
	}

	@Override
	public String getShareName() {
		return "kanbox";
	}
}
