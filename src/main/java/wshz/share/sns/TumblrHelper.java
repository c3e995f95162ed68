/*
 * Runs a three-legged OAuth 1.0 login and signed API calls for the share target with id 1008.
 * getOauthUrl obtains a request token with a signed GET, keeps the token and its secret in fields,
 * and returns the authorization page URL. handleOauthResult then signs an access-token request
 * with those fields plus the verifier from the callback bundle, so it must be called on the same
 * instance after getOauthUrl succeeds. invokeOpenApi sends a signed multipart POST with the stored
 * access token. getUserName uses invokeOpenApi to fetch the first blog name, which also replaces a
 * USER_NAME placeholder in request URLs.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.CommonUtil;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.JsonUtil;
import wshz.share.utils.ShareMultipartEntity;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

/**
 * 调用tumblr的帮助类
 */
public class TumblrHelper extends ShareHelper implements SnsProtocol {

	public final static String LOG_TAG = "=====> SNS-SDK-->Tumblr <=====";
	
	/**
	 * Set only by getOauthUrl and read by handleOauthResult; both stay null until a request token
	 * has been received on this instance.
	 */
	private String request_token;
	private String request_token_secret;

	private final String URL_REQUEST_TOKEN = "https://www.tumblr.com/oauth/request_token";
	private final String URL_AUTHORIZE = "https://www.tumblr.com/oauth/authorize";
	private final String URL_ACCESS_TOKEN = "https://www.tumblr.com/oauth/access_token";

	public TumblrHelper(Context context,String appKey,String appSecret,String redirect_url) {
		super(context);
		// The id 1008 passed here is the same value getShareId returns.
		oAuthHelper = new OAuthHelper(1008, appKey, appSecret, redirect_url, false, context);
	}
	
	public int getShareId() {
		return 1008;
	}

	public String getShareName() {
		return "tumblr";
	}

	/**
	 * 去除token信息
	 */
	public void removeTokenInfo() {
		oAuthHelper.removeOAuthInfo();
	}

	/**
	 * 获取request token，并返回oauth认证页面的url，失败返回null
	 */
	public String getOauthUrl() {

		// 删除cookie，使每次oauth认证的过程中不带cookie
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		ShareParameters params = new ShareParameters();
		// The shared OAuth fields come from CommonUtil.getBasicParams; this request adds the
		// consumer key, the callback and a timestamp in whole seconds, e.g. 1700000000123 ms
		// becomes "1700000000".
		params.addAll(CommonUtil.getBasicParams());
		params.add("oauth_consumer_key", oAuthHelper.getAppKey());
		params.add("oauth_callback", oAuthHelper.getRedirectUrl());
		params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));

		// The base string is GET, the encoded endpoint and the encoded parameter string joined by
		// "&". The same params are then sent as the query, so anything added to params after this
		// point would not be covered by the signature.
		StringBuffer buf = new StringBuffer();
		buf.append("GET&");
		buf.append(HttpHelper.url_encode(URL_REQUEST_TOKEN)).append("&");
		buf.append(HttpHelper.url_encode(HttpHelper.encode(params)));

		// No token secret exists yet, so the key is built from the app secret alone.
		String sigture = HttpHelper.generateSignture(buf.toString(), oAuthHelper.getAppSecret(), null);

		StringBuffer request_token_url = new StringBuffer(URL_REQUEST_TOKEN);
		request_token_url.append("?");
		request_token_url.append(HttpHelper.encode(params));
		request_token_url.append("&oauth_signature=");
		// The signature is appended last and url-encoded separately because it was not part of the
		// signed parameter set.
		request_token_url.append(HttpHelper.url_encode(sigture));

		HttpClient client = HttpHelper.createHttpClient(mContext, request_token_url.toString());
		HttpGet get = new HttpGet(request_token_url.toString());

		HttpResponse response = null;
		String response_string = null;
		StatusLine status_line = null;
		try {
			response = client.execute(get);
			status_line = response.getStatusLine();
			// Only a 200 response is parsed, and its body is read as form-encoded key/value pairs.
			if (status_line.getStatusCode() == HttpStatus.SC_OK) {
				response_string = EntityUtils.toString(response.getEntity());

				Bundle bundle = CommonUtil.decodeUrlParams(response_string);

				Log.i(LOG_TAG, "Get RequsetToken Successfully-->" + bundle.keySet());

				// Kept for handleOauthResult, which needs the token for the request and the secret
				// for the signing key.
				request_token = bundle.getString("oauth_token");
				request_token_secret = bundle.getString("oauth_token_secret");

				// buf is reused here; the authorize URL carries only oauth_token.
				buf.setLength(0);
				buf.append(URL_AUTHORIZE).append("?").append("oauth_token=").append(request_token);
				return buf.toString();
			} else {
				// A non-200 response is logged and falls through to the shared failure path, which
				// returns null.
				Log.e(LOG_TAG, "Get RequestToken Unsuccessfully. status line: " + status_line
						+ "Response: " + EntityUtils.toString(response.getEntity()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(LOG_TAG, "Get RequestToken Unsuccessfully.");
		return null;
	}

	@Override
	public String getShareLogKey() {
		return oAuthHelper.getRedirectUrl();
	}
	
	/**
	 * 处理认证的结果，成功刷新数据并存储，返回true，否则返回false
	 */
	public boolean handleOauthResult(Bundle openUrlResult) {

		// 成功认证后会返回 oauth_verifier，需要用来交换access token

		if (openUrlResult != null) {
			// If the callback lacked oauth_verifier, this is null and the request still goes out
			// with it.
			String oauth_verifier = openUrlResult.getString("oauth_verifier");

			ShareParameters params = new ShareParameters();
			params.addAll(CommonUtil.getBasicParams());

			params.add("oauth_consumer_key", oAuthHelper.getAppKey());
			params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			params.add("oauth_token", request_token);
			params.add("oauth_verifier", oauth_verifier);

			StringBuffer buf = new StringBuffer();
			buf.append("GET&");
			buf.append(HttpHelper.url_encode(URL_ACCESS_TOKEN)).append("&");
			buf.append(HttpHelper.url_encode(HttpHelper.encode(params)));

			// The signing key combines the app secret with the request token secret stored by
			// getOauthUrl.
			String sigture = HttpHelper.generateSignture(buf.toString(),
					oAuthHelper.getAppSecret(), request_token_secret);

			StringBuffer access_token_url = new StringBuffer(URL_ACCESS_TOKEN);
			access_token_url.append("?");
			access_token_url.append(HttpHelper.encode(params));
			access_token_url.append("&oauth_signature=");
			access_token_url.append(HttpHelper.url_encode(sigture));

			HttpClient client = HttpHelper.createHttpClient(mContext, access_token_url.toString());
			HttpGet get = new HttpGet(access_token_url.toString());

			HttpResponse response = null;
			String response_string = null;
			StatusLine status_line = null;
			try {
				response = client.execute(get);
				status_line = response.getStatusLine();
				if (status_line.getStatusCode() == HttpStatus.SC_OK) {
					response_string = EntityUtils.toString(response.getEntity());
					Bundle bundle = CommonUtil.decodeUrlParams(response_string);

					Log.i(LOG_TAG, "Get AccessToken Successfully-->" + bundle.keySet());

					oAuthHelper.setAccessToken(bundle.getString("oauth_token"));
					oAuthHelper.setAccessTokenSecret(bundle.getString("oauth_token_secret"));
					
					// The access token is saved before getUserName runs, because getUserName signs
					// its request through invokeOpenApi with this token and secret.
					oAuthHelper.commitOAuthInfo();
					
					// 用户名称信息需要单独获取
					oAuthHelper.setUserName(getUserName());
					
					// 更新username的信息到本地
					oAuthHelper.commitOAuthInfo();
					
					// true is returned even when the user name lookup fails, since only the token
					// exchange decides the result.
					return true;
				} else {
					Log.e(LOG_TAG, "Get AccessToken Unsuccessfully. status line: " + status_line
							+ "Response: " + EntityUtils.toString(response.getEntity()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e(LOG_TAG, "Get AccessToken Unsuccessfully.");
		}
		
		return false;
	}

	/**
	 * 调用OpenApi
	 */
	public String invokeOpenApi(String url, String method, ShareParameters params,
			ShareHelper.ShareTaskListener shareTaskListener, ShareTask shareTask) {
		
		// These are stored in fields so that getUserName, which takes no arguments, can pass the
		// same listener and task on.
		this.shareTaskListener = shareTaskListener;
		this.shareTask = shareTask;
		
		// When checkOAuth fails, no request is built and null is returned.
		if(!super.checkOAuth())
			return null;
		
		// Every "USER_NAME" in the URL is replaced with the stored name, or with a freshly fetched
		// one when none is stored; e.g. a stored name "abc" turns ".../USER_NAME/post" into
		// ".../abc/post". A null or empty name aborts the call with null.
		if (url.contains("USER_NAME")) {
			String user_name = oAuthHelper.getUserName();
			if (user_name == null) {
				user_name = getUserName();
			}
			if (user_name != null && !user_name.equalsIgnoreCase("")) {
				url = url.replace("USER_NAME", user_name);
			} else {
				return null;
			}
		}

		// Holds the OAuth fields plus every caller parameter except the file, because all of these
		// go into the signature base string.
		ShareParameters oauth_params = new ShareParameters();
		oauth_params.addAll(CommonUtil.getBasicParams());

		oauth_params.add("oauth_consumer_key", oAuthHelper.getAppKey());
		oauth_params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth_params.add("oauth_token", oAuthHelper.getAccessToken());

		ShareMultipartEntity mpe = new ShareMultipartEntity(shareTaskListener,shareTask);
		ArrayList<String> keys = params.getKeys();
		try {
			for (String key : keys) {
				// "data"对应的是要上传的文件路径，其余参数同时参与签名
				if (!"data".equals(key)) {
					oauth_params.add(key, params.getValue(key));
					mpe.addPart(key, new StringBody(params.getValue(key), Charset.forName("UTF-8")));
				} else {
					// The value under "data" is a file path; the file is sent as a part but is not
					// signed.
					mpe.addPart(key, new FileBody(new File(params.getValue(key))));
				}
			}
		} catch (Exception e) {
			// A failure while building parts is only printed, and the request is still sent with
			// the parts added so far.
			e.printStackTrace();
		}

		StringBuffer signture_base_buf = new StringBuffer();
		signture_base_buf.append("POST&");
		// The URL is signed after any USER_NAME replacement, so it must match the URL the POST is
		// sent to.
		signture_base_buf.append(HttpHelper.url_encode(url)).append("&");
		signture_base_buf.append(HttpHelper.url_encode(HttpHelper.encode(oauth_params)));

		String signture = HttpHelper.generateSignture(signture_base_buf.toString(),
				oAuthHelper.getAppSecret(), oAuthHelper.getAccessTokenSecret());
		// OAuth data travels in the Authorization header, while the parameters travel in the
		// multipart body.
		String header = HttpHelper.generateHttpAuthHeader(oauth_params, signture);

		HttpClient client = HttpHelper.createHttpClient(mContext, url);

		HttpPost post = new HttpPost(url);
		post.setHeader("Authorization", header);
		HttpResponse response = null;

		String result = null;
		StatusLine statusLine = null;
		try {
			post.setEntity(mpe);
			// Kept in the inherited httpRequest field while the request runs.
			httpRequest = post;
			response = client.execute(post);

			statusLine = response.getStatusLine();
			result = EntityUtils.toString(response.getEntity());

			Log.i(LOG_TAG, "Status Line-->" + statusLine);
			Log.i(LOG_TAG, "response-->" + result);

			// Both 200 and 201 count as success, and the raw body is returned.
			if (statusLine.getStatusCode() == HttpStatus.SC_CREATED
					|| statusLine.getStatusCode() == HttpStatus.SC_OK) {
				Log.i(LOG_TAG, "Invoke openapi successfully. response-->" + result);
				return result;
			} else {
				Log.e(LOG_TAG, "Invoke openapi successfully. response-->" + result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e(LOG_TAG, "Invoke openapi successfully.");
		return null;
	}

	/**
	 * 得到用户名称
	 */
	private String getUserName() {
		// A POST to the user info endpoint with no extra parameters, using whatever listener and
		// task the fields currently hold.
		String result = invokeOpenApi("https://api.tumblr.com/v2/user/info", "POST",
				new ShareParameters(),shareTaskListener,shareTask);
		if (result != null) {
			try {
				JSONObject obj = new JSONObject(result);
				obj = obj.getJSONObject("response");
				obj = obj.getJSONObject("user");
				// The name is taken from response.user.blogs[0].name; an empty blogs array or any
				// missing key throws, and the exception is caught so the method returns null.
				JSONArray array = obj.getJSONArray("blogs");
				String name = JsonUtil.parseStringFromOneLevelJson(array.getString(0), "name");
				// The name is stored and committed here as well, so callers get a saved value even
				// without committing it themselves.
				if (name != null) {
					oAuthHelper.setUserName(name);
					oAuthHelper.commitOAuthInfo();
					return name;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
