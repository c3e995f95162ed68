/*
 * Implements a three-legged OAuth 1 flow and signed API calls against the service. getOauthUrl
 * makes a network request for a request token, keeps the token and its secret in instance fields,
 * and returns the user authorization page. handleOauthResult must then run on the same instance,
 * because it signs the access-token request with those fields and the oauth_verifier from the
 * redirect. Once the access token and its secret are stored in oAuthHelper, invokeOpenApi signs
 * each call with the app secret and the token secret, and getUserName uses it to save the screen
 * name. Each signature covers the method, the encoded URL and the encoded parameter string, joined
 * by &.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.CommonUtil;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareMultipartEntity;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

public class SohuHelper extends ShareHelper implements SnsProtocol {

	private final String LOG_TAG = "=====> SNS-SDK-->Sohu <=====";

	/**
	 * 获取request token的URL
	 */
	private final String URL_REQUEST_TOKEN = "https://api.t.sohu.com/oauth/request_token";

	/**
	 * 申请用户授权页URL
	 */
	private final String URL_AUTHORIZE = "https://api.t.sohu.com/oauth/authorize";

	/**
	 * 获取access token的URL
	 */
	private final String URL_ACCESS_TOKEN = "https://api.t.sohu.com/oauth/access_token";

	/**
	 * Request token obtained by getOauthUrl and sent as oauth_token by handleOauthResult; it stays
	 * null until getOauthUrl succeeds.
	 */
	private String mRequestToken;
	/**
	 * Secret paired with mRequestToken; it is the second signing key when the verifier is
	 * exchanged.
	 */
	private String mRequestTokenSecret;

	public SohuHelper(Context context, String app_key, String app_secret,
			String call_back_url) {
		super(context);
		this.oAuthHelper = new OAuthHelper(1011, app_key, app_secret,
				call_back_url, false, context);
	}

	@Override
	public int getShareId() {
		return 1011;
	}

	@Override
	public String getShareName() {
		return "sohu";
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

		ShareParameters httpParams = new ShareParameters();

		// The basic params from CommonUtil plus the consumer key form the set that is both signed
		// and sent; no token exists yet.
		httpParams.addAll(CommonUtil.getBasicParams());
		httpParams.add("oauth_consumer_key", oAuthHelper.getAppKey());

		// Signature base string: GET, the encoded request-token URL and the encoded query string,
		// joined by &. The same encoded query is sent below, so the signed and sent parameters
		// match.
		String orignalString = new StringBuffer()
				.append("GET")
				.append("&")
				.append(HttpHelper.url_encode(URL_REQUEST_TOKEN))
				.append("&")
				.append(HttpHelper.url_encode(HttpHelper.encode(httpParams)))
				.toString();
		// No token secret exists at this step, so the second key argument is null.
		String signatureResult = HttpHelper.generateSignture(orignalString,
				HttpHelper.url_encode(oAuthHelper.getAppSecret()), null);

		StringBuffer sb = new StringBuffer(URL_REQUEST_TOKEN);

		sb.append("?");
		sb.append(HttpHelper.encode(httpParams));
		sb.append("&");
		sb.append("oauth_signature");
		sb.append("=");
		// The signature is appended last and encoded itself; it is not part of the signed
		// parameter set.
		sb.append(HttpHelper.url_encode(signatureResult));

		HttpClient httpClient = HttpHelper.createHttpClient(mContext,
				sb.toString());
		HttpGet httpGet = new HttpGet(sb.toString());

		// The network request runs synchronously inside getOauthUrl.
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			StatusLine statusLine = httpResponse.getStatusLine();
			String responseString;

			responseString = EntityUtils.toString(httpResponse.getEntity());

			Log.i(LOG_TAG, "StatusLine while get Request Token-->"
					+ statusLine.toString());

			if (responseString != null) {
				// The body is parsed with CommonUtil.decodeUrlParams. Unlike the access-token
				// step, the status code is not checked here; only a missing oauth_token makes this
				// return null.
				Bundle resultBundle = CommonUtil.decodeUrlParams(responseString);
				mRequestToken = resultBundle.getString("oauth_token");
				if (mRequestToken != null) {
					mRequestTokenSecret = resultBundle
							.getString("oauth_token_secret");
					// The authorize URL carries the request token as received, clientType=phone,
					// and the encoded redirect URL as oauth_callback.
					StringBuffer oauthUrl = new StringBuffer(URL_AUTHORIZE)
							.append("?").append("oauth_token=")
							.append(mRequestToken).append("&")
							.append("clientType=phone").append("&")
							.append("oauth_callback=")
							.append(HttpHelper.url_encode(oAuthHelper.getRedirectUrl()));
					return oauthUrl.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null is returned on any exception or when no oauth_token comes back.
		return null;
	}

	/**
	 * 处理获取授权结果
	 * 
	 * @param values
	 *            the values
	 * @return the boolean
	 */
	public boolean handleOauthResult(Bundle values) {
		String responseString;

		if (values != null) {
			String oauthVifier = values.getString("oauth_verifier");
			if (oauthVifier != null) {

				// 根据ouath_verifier获取Access Token
				ShareParameters httpParams = new ShareParameters();

				httpParams.addAll(CommonUtil.getBasicParams());
				httpParams.add("oauth_consumer_key", oAuthHelper.getAppKey());
				// Uses the request token saved by getOauthUrl; if that method was not called on
				// this instance, the value is null here.
				httpParams.add("oauth_token", mRequestToken);
				httpParams.add("oauth_verifier", oauthVifier);

				String orignalString = new StringBuffer()
						.append("GET")
						.append("&")
						.append(HttpHelper.url_encode(URL_ACCESS_TOKEN))
						.append("&")
						.append(HttpHelper.url_encode(HttpHelper
								.encode(httpParams))).toString();
				// At this step the signing keys are the app secret and the request-token secret.
				String signatureResult = HttpHelper
						.generateSignture(orignalString,
								HttpHelper.url_encode(oAuthHelper
										.getAppSecret()),
								HttpHelper.url_encode(mRequestTokenSecret));

				StringBuffer sb = new StringBuffer(URL_ACCESS_TOKEN);
				sb.append("?");
				sb.append(HttpHelper.encode(httpParams));
				sb.append("&");
				sb.append("oauth_signature");
				sb.append("=");
				sb.append(HttpHelper.url_encode(signatureResult));

				HttpClient httpClient = HttpHelper.createHttpClient(mContext,
						sb.toString());
				HttpGet httpGet = new HttpGet(sb.toString());

				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					StatusLine statusLine = httpResponse.getStatusLine();

					responseString = EntityUtils.toString(httpResponse
							.getEntity());

					Log.i(LOG_TAG, "StatusLine while get Access Token-->"
							+ statusLine);

					// Only a 200 response is parsed; any other status, or an exception, ends in
					// false.
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						Bundle resultBundle = CommonUtil
								.decodeUrlParams(responseString);

						String access_token = resultBundle
								.getString("oauth_token");
						if (access_token != null) {
							oAuthHelper.setAccessToken(access_token);
							oAuthHelper.setAccessTokenSecret(resultBundle
									.getString("oauth_token_secret"));
							// The access token and secret are committed before getUserName,
							// because its invokeOpenApi call signs with them.
							oAuthHelper.commitOAuthInfo();
							// get user name
							String user_name = getUserName();
							oAuthHelper.setUserName(user_name);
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
	 * 获取用户名称
	 * 
	 * @return the user name
	 */
	private String getUserName() {
		ShareParameters parameters = new ShareParameters();
		String resultJson = invokeOpenApi("http://api.t.sohu.com/users/show.json", "GET", parameters, shareTaskListener, shareTask);
		
		if (resultJson != null)
			return JsonUtil.parseStringFromOneLevelJson(resultJson, "screen_name");

		// An empty name is stored when the lookup fails.
		return "";
	}

	@Override
	public String invokeOpenApi(String url, String method, ShareParameters httpParams, ShareTaskListener shareTaskListener, ShareTask shareTask) {
		this.shareTaskListener = shareTaskListener;
		this.shareTask = shareTask;
		// Returns null without sending anything when checkOAuth reports no usable authorization.
		if (!super.checkOAuth())
			return null;

		String responseString = null;
		// orignalParams is the set that gets signed: basic params, consumer key and access token,
		// plus the caller's parameters added below.
		ShareParameters orignalParams = new ShareParameters();
		orignalParams.addAll(CommonUtil.getBasicParams());
		orignalParams.add("oauth_consumer_key", oAuthHelper.getAppKey());
		orignalParams.add("oauth_token", oAuthHelper.getAccessToken());

		StringBuffer urlString = new StringBuffer(url);
		HttpClient httpclient = HttpHelper.createHttpClient(mContext, urlString.toString());
		HttpUriRequest httpRequest = null;

		if (method.equalsIgnoreCase("GET")) {
			
			// For GET, every parameter is both signed and placed in the query string, and the
			// signature is appended after them.
			orignalParams.addAll(httpParams);

			String orignalString = new StringBuffer()
					.append(method.toUpperCase())
					.append("&")
					.append(HttpHelper.url_encode(url))
					.append("&")
					.append(HttpHelper.url_encode(HttpHelper
							.encode(orignalParams))).toString();
			String signatureResult = HttpHelper.generateSignture(
					orignalString,
					HttpHelper.url_encode(oAuthHelper.getAppSecret()),
					HttpHelper.url_encode(oAuthHelper.getAccessTokenSecret()));

			StringBuffer urlStringWithParams = urlString
					.append("?")
					.append(HttpHelper.encode(orignalParams))
					.append("&")
					.append("oauth_signature")
					.append("=")
					.append(HttpHelper.url_encode(signatureResult));
			httpRequest = new HttpGet(urlStringWithParams.toString());

		} else if (method.equalsIgnoreCase("POST")) {

			orignalParams.addAll(httpParams);

			// The pic value is a file path sent as a file part, so it is dropped from the signed
			// set.
			if (httpParams.getValue("pic") != null) {
				orignalParams.remove("pic");
			}

			String orignalString = new StringBuffer()
					.append(method.toUpperCase())
					.append("&")
					.append(HttpHelper.url_encode(url))
					.append("&")
					.append(HttpHelper.url_encode(HttpHelper
							.encode(orignalParams))).toString();
			String signatureResult = HttpHelper.generateSignture(
					orignalString,
					HttpHelper.url_encode(oAuthHelper.getAppSecret()),
					HttpHelper.url_encode(oAuthHelper.getAccessTokenSecret()));

			// The caller's httpParams object also receives the oauth parameters and the signature,
			// so reusing it for another call carries them along.
			httpParams.addAll(orignalParams);

			httpParams.add("oauth_signature", signatureResult);

			httpRequest = new HttpPost(urlString.toString());

			ShareMultipartEntity entity = new ShareMultipartEntity(shareTaskListener, shareTask);
			for (String key :  httpParams.getKeys()) {
				// The pic key becomes a FileBody read from that path; every other value is
				// URL-encoded and sent as a UTF-8 string part.
				if (key.equals("pic")) {
					File file = new File(
							httpParams.getValue(key));
					FileBody fileBody = new FileBody(file);
					entity.addPart(key, fileBody);
				} else {
					try {
						entity.addPart(
								key,
								new StringBody(HttpHelper
										.url_encode(httpParams.getValue(key)),
										Charset.forName("UTF-8")));
					} catch (Exception e) {
						e.printStackTrace();
					}
					orignalParams.add(key, HttpHelper.url_encode(httpParams.getValue(key)));
				}
			}

			((HttpPost) httpRequest).setEntity(entity);
			// Only POST requests are kept in the inherited httpRequest field.
			this.httpRequest = httpRequest;
		}

		try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			StatusLine statusLine = httpResponse.getStatusLine();

			responseString = EntityUtils.toString(httpResponse.getEntity());
			Log.i(LOG_TAG, "StatusLine when invoke api-->" + url + ", statusLine-->"
					+ statusLine.toString());
			Log.i(LOG_TAG, "Response when invoke api-->" + url + ", response-->"
					+ responseString);

			// The body is returned only on 200; any other status, or an exception, yields null.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(LOG_TAG, "Invoke open api Successfully-->"
						+ responseString);
				return responseString;
			} else {
				Log.e(LOG_TAG, "Invoke open api unsuccessfully-->"
						+ responseString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(LOG_TAG, "Invoke open api unsuccessfully-->");

		return null;
	}

	@Override
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo();
	}
}
