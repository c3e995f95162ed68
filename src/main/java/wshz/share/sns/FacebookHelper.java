/*
 * Connects the share framework to Facebook through the mobile OAuth dialog in user_agent mode,
 * where the redirect carries the access token itself. getOauthUrl clears WebView cookies and
 * builds the dialog URL. handleOauthResult stores the token and expiry, then calls the private
 * getUserName, which goes through invokeOpenApi to the Graph me endpoint. invokeOpenApi appends
 * the relative path to the Graph server and adds access_token and format=json to the caller's
 * parameters.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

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

/**
 * facebook helper
 */
public class FacebookHelper extends ShareHelper implements SnsProtocol {

	// log key word
	private final String LOG_TAG = "=====> SNS-SDK-->Facebook <=====";

	// mobile oauth dialog server
	private final String URL_SERVER = "https://m.facebook.com/dialog/";
	// url graph server
	private static String URL_GRAPH_SERVER = "https://graph.facebook.com/";

	/**
	 * Constructor instance of ShareHelper for Facebook.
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
	public FacebookHelper(Context context, String appKey, String appSecret,
			String redirectUrl) {
		super(context);
		// 1004 is the same id getShareId returns.
		oAuthHelper = new OAuthHelper(1004, appKey,
				appSecret, redirectUrl, false, context);
	}

	/**
	 * get current login user's name.
	 * 
	 * @return String: user name
	 */
	private String getUserName() {
		// parameters
		ShareParameters parameters = new ShareParameters();
		parameters.add("fields", "name");
		// Invoke open api
		String response = invokeOpenApi("me", "GET", parameters,
				shareTaskListener, shareTask);
		if (response != null) {
			// user name
			return JsonUtil.parseStringFromOneLevelJson(response,
					"name");
		}
		return "";
	}

	@Override
	public String getOauthUrl() {
		CookieSyncManager.createInstance(mContext);
		CookieManager cookie = CookieManager.getInstance();
		// Removes all WebView cookies, so the dialog does not start from a session the WebView
		// stored earlier.
		cookie.removeAllCookie();

		// prepare parameters
		ShareParameters parameters = new ShareParameters();
		parameters.add("display", "touch");
		// redirect url
		parameters.add("redirect_uri", oAuthHelper.getRedirectUrl());
		// type=user_agent asks for the token to come back directly in the redirect. That is why
		// handleOauthResult reads access_token instead of exchanging a code.
		parameters.add("type", "user_agent");
		parameters.add("client_id", oAuthHelper.getAppKey());
		// permissions
		parameters.add("scope", "friends_likes,read_stream,publish_stream,user_likes");
		// url building
		StringBuffer urlBuffer = new StringBuffer(URL_SERVER);
		// prepare access authorize url
		urlBuffer.append("oauth").append("?");
		urlBuffer.append(HttpHelper.encode(parameters));
		return urlBuffer.toString();
	}

	@Override
	public String getShareLogKey() {
		return oAuthHelper.getRedirectUrl();
	}

	@Override
	public boolean handleOauthResult(Bundle dataBundle) {
		if (dataBundle != null) {
			String accessToken = dataBundle.getString("access_token");
			// expires_in is optional: without it, only the token is set. A non-numeric value makes
			// parseLong throw out of this method, because there is no catch here.
			String expires = dataBundle.getString("expires_in");
			// if oAuth is ok then fetch token
			if (accessToken != null) {
				oAuthHelper.setAccessToken(accessToken);
				if (expires != null) {
					oAuthHelper.setTokenExpiredTime(Long.parseLong(expires));
				}
				// The token is committed before the name lookup, so it is stored even if
				// getUserName fails. The second commit adds the name, which is an empty string
				// when the lookup returns null, and true is still returned.
				oAuthHelper.commitOAuthInfo();
				// user name
				String userName = getUserName();
				oAuthHelper.setUserName(userName);
				oAuthHelper.commitOAuthInfo();
				return true;
			}
		}
		return false;
	}

	@Override
	public String invokeOpenApi(String url, String type,
			ShareParameters parameters,
			ShareTaskListener shareTaskListener, ShareTask shareTask) {
		this.shareTaskListener = shareTaskListener;
		this.shareTask = shareTask;
		if (!this.checkOAuth()) {
			return null;
		}
		// url building
		StringBuffer urlBuffer = new StringBuffer(URL_GRAPH_SERVER);

		// prepare
		urlBuffer.append(url);
		// add access token
		parameters.add("access_token", oAuthHelper.getAccessToken());
		// These two adds change the caller's ShareParameters object itself, so the token and
		// format=json reach both the GET query and the POST body. parameters must not be null.
		parameters.add("format", "json");
		// create http client
		HttpClient httpClient = HttpHelper.createHttpClient(mContext, urlBuffer.toString());
		HttpUriRequest request = null;
		if (type.equalsIgnoreCase("GET")) {
			urlBuffer.append("?");
			urlBuffer.append(HttpHelper.encode(parameters));
			request = new HttpGet(urlBuffer.toString());
		} else if (type.equalsIgnoreCase("POST")) {
			// post
			HttpPost openApiPost = new HttpPost(urlBuffer.toString());
			request = openApiPost;
			// The POST body comes from HttpHelper.prepareEntity, which is given the listener and
			// task.
			openApiPost.setEntity(HttpHelper.prepareEntity(parameters,
					shareTaskListener, shareTask));
			httpRequest = request;
		}

		try {
			HttpResponse httpResponse = httpClient.execute(request);
			StatusLine status = httpResponse.getStatusLine();
			// response
			String response = EntityUtils.toString(httpResponse.getEntity());
			Log.i(LOG_TAG, "status line-->" + status);
			// resp ok
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(LOG_TAG, "Invoke Open Api Successfully. Response-->"
						+ response);
				return response;
			} else {
				Log.e(LOG_TAG, "Invoke Open Api Unsuccessfully. Response-->"
						+ response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(LOG_TAG, "Invoke Open Api Unsuccessfully.");
		return null;
	}

	@Override
	public void removeTokenInfo() {
		// remove oAuth info
		oAuthHelper.removeOAuthInfo();
	}

	@Override
	public int getShareId() {
		return 1004;
	}

	@Override
	public String getShareName() {
		return "facebook";
	}

}
