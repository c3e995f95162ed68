/*
 * Runs a three-legged OAuth 1.0 login and signed REST calls for the share target with id 1003,
 * putting OAuth fields in an Authorization header. getRequestParams builds the OAuth field set
 * (nonce, HMAC-SHA1, seconds timestamp, version 1.0) shared by both token steps. getOauthUrl posts
 * for a request token, keeps the token and secret in fields, and returns the authenticate URL.
 * handleOauthResult must follow on the same instance: it adds the verifier, exchanges for the
 * access token and stores token, secret and screen name. invokeOpenApi signs GET or multipart POST
 * calls with the stored access token.
 */
package wshz.share.sns;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.CommonUtil;
import wshz.share.utils.HttpHelper;
import wshz.share.utils.ShareLogPrinter;
import wshz.share.utils.ShareTask;
import wshz.share.utils.SnsProtocol;

/**
 * 调用twitter的帮助类
 */
public class TwitterHelper extends ShareHelper implements SnsProtocol {

	private final String LOG_TAG = "=====> SNS-SDK-->Twitter <=====";
	
	/**
	 * Written by getOauthUrl and read by handleOauthResult; null until a request token has been
	 * received on this instance.
	 */
	private String request_token;
	private String request_token_secret;

	private final String URL_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	private final String URL_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";

	public TwitterHelper(Context context,String appKey,String appSecret,String redirect_url) {
		super(context);
		// The id 1003 passed here is the same value getShareId returns.
		oAuthHelper = new OAuthHelper(1003, appKey, appSecret, redirect_url, false, context);
	}
	
	public int getShareId() {
		return 1003;
	}

	public String getShareName() {
		return "twitter";
	}

	/**
	 * Sorts keys alphabetically and joins them as key=value pairs with "&", appending values as
	 * stored with no escaping; e.g. {b=2, a=1} gives "a=1&b=2". The loop bound is params.size(),
	 * so it relies on that matching the number of keys.
	 */
	public static String encode(ShareParameters params) {
		ArrayList<String> keys = params.getKeys();
        Collections.sort(keys);
        StringBuilder buf = new StringBuilder();
        int size = params.size();
        for (int index = 0; index < size; index++) {
            String key = keys.get(index);
            if (index == 0) {
            	buf.append(key);
                buf.append("=");
                buf.append(params.getValue(key));
            } else {
                buf.append("&");
                buf.append(key);
                buf.append("=");
                buf.append(params.getValue(key));
            }
        }
        return buf.toString();
	}
	
	/**
	 * Fields are added in alphabetical order. oauth_callback is included only when callback_url is
	 * non-null (request token step), and oauth_token only when request_token is non-null (access
	 * token step). The timestamp is in seconds and the nonce comes from
	 * CommonUtil.generateNonce(32).
	 */
	private ShareParameters getRequestParams(String app_key,String request_token,String callback_url) {
		
		ShareParameters params = new ShareParameters();
		
		if (callback_url != null) {
			params.add("oauth_callback", callback_url);
		}
		
		params.add("oauth_consumer_key", app_key);
		params.add("oauth_nonce",String.valueOf(CommonUtil.generateNonce(32)));
		params.add("oauth_signature_method", "HMAC-SHA1");
		params.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		if (request_token != null) {
			params.add("oauth_token", request_token);
		}
		params.add("oauth_version", "1.0");
				
		return params;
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
		
		ShareParameters post_params = getRequestParams(oAuthHelper.getAppKey(), null, oAuthHelper.getRedirectUrl());
		// The base string and the Authorization header are both built from post_params, so they
		// describe exactly the same fields.
		String params_string = HttpHelper.encode(post_params);

		// 对签名字符串encode的一定是base string，而非URL
		StringBuffer signature_sb = new StringBuffer();
		signature_sb.append("POST&");
		signature_sb.append(HttpHelper.url_encode(URL_REQUEST_TOKEN)).append("&");
		signature_sb.append(HttpHelper.url_encode(params_string));
		Log.i(LOG_TAG, "signture based string when get RequestToken-->" + signature_sb);

		// No token secret exists yet, so null is passed and only the app secret forms the key.
		String signature = HttpHelper.generateSignture(signature_sb.toString(),
				oAuthHelper.getAppSecret(), null);
		HttpClient client = HttpHelper.createHttpClient(mContext, URL_REQUEST_TOKEN);
		HttpPost post = new HttpPost(URL_REQUEST_TOKEN);

		// The POST has no body; all OAuth data is carried in this header.
		String header = HttpHelper.generateHttpAuthHeader(post_params, signature);

		post.setHeader("Authorization", header);
		HttpResponse response;
		String response_string = null;
		try {
			response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				response_string = EntityUtils.toString(response.getEntity());
				Bundle bundle = CommonUtil.decodeUrlParams(response_string);
				Log.i(LOG_TAG, "Get RequsetToken Successfully-->" + bundle.keySet());
				
				// Kept for handleOauthResult: the token goes into its parameters and the secret
				// into its signing key.
				request_token = bundle.getString("oauth_token");
				request_token_secret = bundle.getString("oauth_token_secret");
				
				StringBuffer return_sb = new StringBuffer();
				// The authenticate page receives only the request token as oauth_token.
				return_sb.append("https://api.twitter.com/oauth/authenticate")
						.append("?").append("oauth_token=").append(bundle.get("oauth_token"));
				return return_sb.toString();
			} else {
				Log.e(LOG_TAG, "Get RequestToken Unsuccessfully. status line: " + response.getStatusLine()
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

		if (openUrlResult != null) {
			String oauth_verifier = openUrlResult.getString("oauth_verifier");

			// The callback is omitted at this step, and the stored request token becomes
			// oauth_token.
			ShareParameters post_params = getRequestParams(oAuthHelper.getAppKey(),request_token,null);
			// The verifier is added before encoding so that it is both signed and sent in the
			// header.
			post_params.add("oauth_verifier", oauth_verifier);

			String params_string = HttpHelper.encode(post_params);

			StringBuffer signature_sb = new StringBuffer();
			signature_sb.append("POST&");
			signature_sb.append(HttpHelper.url_encode(URL_ACCESS_TOKEN)).append("&");
			signature_sb.append(HttpHelper.url_encode(params_string));
			Log.i(LOG_TAG, "signture based string when get AccessToken-->" + post_params);
			
			// The signing key combines the app secret with the request token secret saved by
			// getOauthUrl.
			String signature = HttpHelper.generateSignture(signature_sb.toString(),
					oAuthHelper.getAppSecret(), request_token_secret);
			
			HttpClient client = HttpHelper.createHttpClient(mContext, URL_ACCESS_TOKEN);
			HttpPost post = new HttpPost(URL_ACCESS_TOKEN);

			String header = HttpHelper.generateHttpAuthHeader(post_params, signature);
			
			post.setHeader("Authorization", header);
			HttpResponse response;
			try {
				response = client.execute(post);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String response_string = EntityUtils.toString(response
							.getEntity());
					Bundle bundle = CommonUtil.decodeUrlParams(response_string);
					
					Log.i(LOG_TAG, "Get AccessToken Successfully-->" + bundle.keySet());
					
					String access_token = bundle.getString("oauth_token");
					// A 200 response without oauth_token is treated as failure and reaches the
					// final log and false.
					if (access_token != null) {
						oAuthHelper.setAccessToken(access_token);
						
						String token_secret = bundle.getString("oauth_token_secret");
						oAuthHelper.setAccessTokenSecret(token_secret);

						// The screen name comes from the same token response, so no separate user
						// lookup is needed.
						String user_name = bundle.getString("screen_name");
						oAuthHelper.setUserName(user_name);
						
						oAuthHelper.commitOAuthInfo();
						return true;
					}
				} else {
					Log.e(LOG_TAG, "Get AccessToken Unsuccessfully. status line: " + response.getStatusLine()
							+ "Response: " + EntityUtils.toString(response.getEntity()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Log.e(LOG_TAG, "Get AccessToken Unsuccessfully");
		return false;
	}

	/**
	 * 调用OpenApi
	 */
	public String invokeOpenApi(String url, String method, ShareParameters params,ShareHelper.ShareTaskListener shareTaskListener,ShareTask shareTask) {
		
		this.shareTaskListener = shareTaskListener;
		this.shareTask = shareTask;
		
		// When checkOAuth fails, no request is built and null is returned.
		if(!super.checkOAuth())
			return null;

		StringBuffer url_buf = new StringBuffer();
		url_buf.append(url);

		// Holds the OAuth fields and include_entities, which are always signed; caller parameters
		// are added to it only in the GET branch.
		ShareParameters get_params_for_signature = new ShareParameters();
	
		get_params_for_signature.add("oauth_consumer_key", oAuthHelper.getAppKey());
		get_params_for_signature.add("oauth_nonce", String.valueOf(CommonUtil.generateNonce(32)));
		get_params_for_signature.add("oauth_signature_method", "HMAC-SHA1");
		get_params_for_signature.add("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		get_params_for_signature.add("oauth_token", oAuthHelper.getAccessToken());
		get_params_for_signature.add("oauth_version", "1.0");
		// "true" for POST and "false" otherwise, matching the include_entities value each branch
		// appends to the URL.
		get_params_for_signature.add("include_entities", method.equalsIgnoreCase("post") ? "true" : "false");
		
		HttpUriRequest httpMethod = null;
		if(method.equalsIgnoreCase("GET")) { // GET请求
			
			// For GET, caller parameters are signed together with the OAuth fields, and media[] is
			// dropped because a file path cannot travel in a query string.
			get_params_for_signature.addAll(params);
			
			if (get_params_for_signature.getValue("media[]") != null) {
				get_params_for_signature.remove("media[]");
			}
			
			// E.g. caller params {count=5} give a signed set holding count=5,
			// include_entities=false and the six OAuth fields.
			String params_string = HttpHelper.encode(get_params_for_signature);
			
			StringBuffer signature_sb = new StringBuffer();
			signature_sb.append("GET").append("&");
			signature_sb.append(HttpHelper.url_encode(url_buf.toString())).append("&");
			signature_sb.append(HttpHelper.url_encode(params_string));
			String signature = HttpHelper.generateSignture(signature_sb.toString(),
					oAuthHelper.getAppSecret(), oAuthHelper.getAccessTokenSecret());
			
			// The query repeats the caller parameters without media[] and adds
			// include_entities=false, so it matches the signed set minus the OAuth fields, which
			// go in the header.
			url_buf.append("?");
			ShareParameters query_params = new ShareParameters();
			query_params.addAll(params);
			if (query_params.getValue("media[]") != null) {
				query_params.remove("media[]");
			}
			url_buf.append(HttpHelper.encode(query_params));
			url_buf.append("&");
			url_buf.append("include_entities=false");
			
			HttpGet get = new HttpGet(url_buf.toString());
			String header = HttpHelper.generateHttpAuthHeader(
					get_params_for_signature, signature);
			get.setHeader("Authorization", header);
			
			httpMethod = get;
			
		} else { // POST请求
			
			// For POST, caller parameters are not signed: a multipart body is not form-encoded,
			// and OAuth 1.0 only includes form-encoded body parameters in the base string.
			String params_string = HttpHelper.encode(get_params_for_signature);
			
			StringBuffer signature_sb = new StringBuffer();
			signature_sb.append("POST").append("&");
			signature_sb.append(HttpHelper.url_encode(url_buf.toString())).append("&");
			signature_sb.append(HttpHelper.url_encode(params_string));
			String signature = HttpHelper.generateSignture(signature_sb.toString(),
					oAuthHelper.getAppSecret(), oAuthHelper.getAccessTokenSecret());
			
			url_buf.append("?");
			// include_entities is sent in the query with the same value that was signed.
			url_buf.append("include_entities=true");
			
			HttpPost post = new HttpPost(url_buf.toString());

			MultipartEntity multipartEntity = new MultipartEntity();

			ArrayList<String> param_keys = params.getKeys();
			try {
				for (String key : param_keys) {
					// media[] is sent as a file part, status as UTF-8 text, and any other key as
					// text with the StringBody default charset.
					if (key.equals("media[]")) {
						multipartEntity.addPart(key, new FileBody(new File(params.getValue(key))));
					}
					else if(key.equals("status")) {
						multipartEntity.addPart(key, new StringBody(params.getValue(key), Charset.forName("UTF-8")));
					}
					else {
						multipartEntity.addPart(key, new StringBody(params.getValue(key)));
					}
				}
			} catch (Exception e) {
				// A failure while building parts is only printed, and the request is still sent
				// with the parts added so far.
				e.printStackTrace();
			}
			post.setEntity(multipartEntity);
			// Only the POST branch stores the request in the inherited httpRequest field.
			httpRequest = post;

			httpMethod = post;
			
			String header = HttpHelper.generateHttpAuthHeader(
					get_params_for_signature, signature);
			((HttpPost)httpMethod).setHeader("Authorization", header);
		}
		
		// The client is created for the full URL, including the query string appended above.
		HttpClient client = HttpHelper.createHttpClient(mContext, url_buf.toString());

		HttpResponse response = null;
		String result = null;
		StatusLine status_line = null;
		try {
			response = client.execute(httpMethod);
			status_line = response.getStatusLine();
			result = EntityUtils.toString(response.getEntity());
			ShareLogPrinter.i(LOG_TAG, "status line-->" + status_line);
			ShareLogPrinter.i(LOG_TAG, "url --> " + url_buf.toString());
			ShareLogPrinter.i(LOG_TAG, "Result-->" + result);
			// Only 200 counts as success, and the raw body is returned; any other status or
			// exception ends in null.
			if (status_line.getStatusCode() == HttpStatus.SC_OK) {
				ShareLogPrinter.i(LOG_TAG, "Successfully!");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ShareLogPrinter.e(LOG_TAG, "Unsuccessfully!");
		return null;
	}

}
