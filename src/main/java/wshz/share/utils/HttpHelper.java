/*
 * Builds Apache HttpClient and HttpURLConnection objects for plain and HTTPS addresses. It also
 * supplies the OAuth 1.0 pieces used around them: sorted, percent-encoded parameter strings, an
 * HMAC-SHA1 signature and an Authorization header value. url_encode underlies both encode and
 * generateHttpAuthHeader, so changing its escaping alters signatures and headers together.
 * getAccessTokenWithRefreshToken ties the parts together: it gets a client from createHttpClient,
 * sends the parameters as a multipart POST body through prepareEntity or as a GET query through
 * encode, and turns the reply into a Bundle. The prepareEntity overloads turn parameter values
 * into multipart text or file parts, and one of them reports upload progress through
 * ShareMultipartEntity.
 */
package wshz.share.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.utils.base64.Base64;

/**
 * Holds no state; every member is static.
 */
public class HttpHelper {
	/**
	 * 创建HTTPClient对象
	 * 
	 * @param context android上下文
	 * @param url 网址
	 * @return
	 */
	public static HttpClient createHttpClient(Context context , String url) {
		// 传入网址，便于判断是否是HTTPS请求
		HttpClient httpClient = url.toLowerCase().startsWith("https") ? createHttpsClient(context) : new DefaultHttpClient();
		//设置连接和读取超时
		httpClient.getParams().setParameter("http.connection.timeout", 60000);
		// These keys are the ones HttpConnectionParams writes, and an HTTPS client built by
		// createHttpsClient reads the same parameter object. So the 60000 ms connect and read
		// timeouts set here replace the 15000 ms values set there.
		httpClient.getParams().setParameter("http.socket.timeout", 60000);
		// With the "share.server" setting, every network's API is reached at that address.
		final String server = System.getProperty("share.server");
		// Both client builders return a DefaultHttpClient, so the instanceof test passes whenever
		// the property is set. The planner then sends every request, whatever its target, over a
		// direct route to the host parsed from the property.
		if (server != null && httpClient instanceof DefaultHttpClient) {
			((DefaultHttpClient) httpClient).setRoutePlanner(new HttpRoutePlanner() {
				public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
					return new HttpRoute(HttpHost.create(server));
				}
			});
		}
		return httpClient;
	}
	
	/**
	 * 创建HTTPS客户端
	 * @param context android上下文
	 * @return
	 */
	@SuppressWarnings("deprecation")
	static HttpClient createHttpsClient(Context context) {
		try {
			HttpParams params = null;
			SSLSocketFactory factory = null;

			// 使用系统默认的SSLSocketFactory对象
			factory = SSLSocketFactory.getSocketFactory();
			// 校验主机名
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// 设置httpClient的HttpParams对象
			params = new BasicHttpParams();
			// The same params object is handed to both the connection manager and the client, so
			// HTTP/1.1 and the UTF-8 content charset apply to every connection it manages.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// 设置SchemeRegistry
			SchemeRegistry schReg = new SchemeRegistry();
			// Registering plain http as well lets this client also serve http URLs on port 80.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", factory, 443));

			// 获取ThreadSafeClientConnManager
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			// 设置连接和读取超时
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);

			// 利用ThreadSafeClientConnManager和HttpParams创建HttpClient
			return new DefaultHttpClient(conMgr, params);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during setup falls back to a default client with none of the settings
			// above; createHttpClient still applies its timeouts to it.
			return new DefaultHttpClient();
		}
	}
	
	/**
	 * 创建HTTPURLConnection
	 * @param url 网址
	 * @return
	 */
	public static HttpURLConnection createUrlConnection(String url) {
		HttpURLConnection connection = null;
		// Unlike createHttpClient, this prefix test is case-sensitive, so only a lowercase https
		// scheme takes the TLS path.
		if(url.startsWith("https"))
		{
			connection = getHttpsConnection(url);
		}else
		{
			try {
				connection = (HttpURLConnection) new URL(	url).openConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A null connection, from a failed open or a failed TLS setup in getHttpsConnection, skips
		// configuration and is returned as null, so callers must check for it.
		if (connection != null) {
			// Output is enabled on every connection so that callers can write a request body.
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// 设置读取超时
			connection.setReadTimeout(30000);
			// 设置连接超时
			connection.setConnectTimeout(30000);
			return connection;
		}
		return null;
	}
	
	/**
	 * 将OAuth权限信息组合成 Key=Value&Key=Value&...的字符串
	 * @param parameters OAuth权限参数列表
	 * @return
	 */
	public static String encode(ShareParameters parameters) {
		ArrayList<String> keys = parameters.getKeys();
		// Keys are sorted by natural String order before joining, as OAuth 1.0 base strings need.
		// For example, {b: "x y", a: "1"} gives a=1&b=x%20y.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		int keysSize = parameters.size();
		for (int i = 0; i < keysSize; i++) {
			String key = keys.get(i);
			if (i == 0)
				sb.append(url_encode(key)).append("=").append(url_encode(parameters.getValue(key)));
			else
				sb.append("&").append(url_encode(key)).append("=").append(url_encode(parameters.getValue(key)));
		}
		return sb.toString();
	}
	
	/**
	 * 将OAuth权限参数的sign参数进行编码,获取http头部授权信息
	 * @param parameters OAuth权限参数
	 * @param oauthSign OAuth权限签名
	 * @return
	 */
	public static String generateHttpAuthHeader(ShareParameters parameters, String oauthSign) {
		StringBuffer auth = new StringBuffer("OAuth ");
		boolean first = true;
		// The signature is added to the caller's parameters object before sorting, so it is listed
		// and quoted along with the other entries.
		parameters.add("oauth_signature", oauthSign);
		ArrayList<String> keys = parameters.getKeys();
		Collections.sort(keys);
		for (String key : keys) {
			if (first) {
				// Keys are written raw while values are percent-encoded and quoted. For example,
				// keys oauth_nonce and oauth_signature give OAuth oauth_nonce="n1",
				// oauth_signature="…", with entries separated by a comma and a space.
				auth.append(key).append("=").append("\"").append(url_encode(parameters.getValue(key))).append("\"");
				first = false;
			} else {
				auth.append(", ").append(key).append("=").append("\"").append(url_encode(parameters.getValue(key)))
						.append("\"");
			}
		}
		return auth.toString().trim();
	}
	
	/**
	 * 获得OAuth权限签名
	 * 
	 * @param baseString
	 *            基础字符串
	 * @param consumerSecret
	 *            分配的consumer secret
	 * @param tokenSecret
	 *            分配的token secret
	 * @return
	 */
	public static String generateSignture(String baseString, String consumerSecret, String tokenSecret) {
		Mac mac = null;
		try {
			mac = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("=====> SNS-SDK <=====", "Get Mac Instance Error-->" + e.toString());
		}
		StringBuffer keyBuffer = new StringBuffer();
		// The HMAC key is the consumer secret, an ampersand, then the token secret. With consumer
		// secret "cs" and a null token secret the key is just "cs&", the OAuth 1.0 form used
		// before a token exists.
		keyBuffer.append(consumerSecret).append("&");
		if (null != tokenSecret)
			keyBuffer.append(tokenSecret);
		SecretKeySpec secret = new SecretKeySpec(keyBuffer.toString().getBytes(), "HmacSHA1");
		try {
			mac.init(secret);
		} catch (InvalidKeyException e) {
			Log.e("=====> SNS-SDK <=====", "Mac Init Failed With InvalidKey-->" + e.toString());
		}
		// getBytes() here and for the key uses the platform default charset; trim drops any
		// trailing whitespace the encoder leaves.
		return Base64.encodeToString(mac.doFinal(baseString.toString().getBytes()), 0).trim();
	}
	
	/**
	 * 用refresh token请求新的OAuth认证信息
	 * @param context
	 * @param url
	 * @param parameters
	 * @param method
	 * @return
	 */
	public static Bundle getAccessTokenWithRefreshToken(Context context, String url, ShareParameters parameters, String method) {
		HttpClient client = HttpHelper.createHttpClient(context , url);
		HttpUriRequest request = null;
		// Method names match ignoring case. Any other value leaves request null, execute then
		// throws, and the catch returns null.
		if (method.equalsIgnoreCase("POST")) {
			HttpPost post = new HttpPost(url);
			MultipartEntity me = prepareEntity(parameters);
			post.setEntity(me);
			request = post;
		} else if (method.equalsIgnoreCase("GET")) {
			// The sorted, encoded query from encode is appended after a new "?", so url is
			// expected to carry no query of its own.
			StringBuffer getUrl = new StringBuffer(url).append("?").append(HttpHelper.encode(parameters));
			HttpGet get = new HttpGet(getUrl.toString());
			request = get;
		}
		try {
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			// The body is read before the status check, so a non-200 reply is consumed and then
			// dropped with a null result.
			String result = EntityUtils.toString(response.getEntity());
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				// A reply starting with { is read as flat JSON, anything else as key=value&...
				// text. The JSON path can still yield null, for example for an empty object.
				if(result.startsWith("{"))
				{
					return JsonUtil.parseBundleFromOneLevelJson(result);
				}else
				{
					return CommonUtil.decodeUrlParams(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 创建HTTPS连接
	 * @param url 网址
	 * @return
	 */
	private static HttpsURLConnection getHttpsConnection(String url) {
		// 设置getUrl
		URL getUrl = null;
		try {
			getUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// 设置connection
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) getUrl.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 使用默认主机名校验
		connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		// 设置SSLContext和SSLSocketFactory
		SSLContext sc = null;
		try {
			// Initialising with null managers and a null random source makes the context use the
			// default key managers, trust managers and randomness.
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			connection.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
			// A TLS setup failure returns null, and createUrlConnection passes that null on.
			return null;
		}
		return connection;
	}
	
	/**
	 * 将url对象中的参数转化为Bundle
	 * @param url
	 * @return
	 */
	public static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			Bundle b = CommonUtil.decodeUrlParams(u.getQuery());
			// Fragment parameters are merged after the query ones, so a key present in both keeps
			// its fragment value. For example, ?code=1#code=2 yields code=2.
			b.putAll(CommonUtil.decodeUrlParams(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// A malformed address yields an empty Bundle, not null.
		return new Bundle();
	}
	
	/** 含进度条的预处理过程 */
	public static MultipartEntity prepareEntity(ShareParameters parameters ,
			ShareHelper.ShareTaskListener shareTaskListener, ShareTask shareTask) {
		if (parameters == null) {
			return null;
		}
		// The parts are built by the same rules as in the two-argument overload, but the entity is
		// a ShareMultipartEntity, so writing it reports byte counts to shareTaskListener through
		// shareTask.
		MultipartEntity me = new ShareMultipartEntity(
				shareTaskListener, shareTask);

		try {
			ArrayList<String> keys = parameters.getKeys();
			for (String key : keys) {
				String data = parameters.getValue(key);
				// A value is sent as a file only if it contains the path separator and names an
				// existing file. For example, /sdcard/a.jpg that exists becomes a file part, while
				// a/b with no such file is sent as UTF-8 text.
				if (data.contains(File.separator)) {
					File file = new File(data);
					if (file.exists()) {
						FileBody fb = new FileBody(file);
						me.addPart(key, fb);
					} else {
						StringBody sb = new StringBody(data,Charset.forName("UTF-8"));
						me.addPart(key, sb);
					}
				} else {
					StringBody sb = new StringBody(data,Charset.forName("UTF-8"));
					me.addPart(key, sb);
				}
			}
		} catch (Exception ex) {
			// An exception ends the loop, and the entity is returned holding only the parts added
			// before it.
			ex.printStackTrace();
		}
		return me;
	}
	
	/**
	 * URL编码
	 * 
	 * @param value
	 *            待处理的字符
	 * @return
	 */
	public static String url_encode(String value) {
		// null becomes an empty string, so a missing value encodes as key=.
		if (value == null)
			return "";
		try {
			String encoded = URLEncoder.encode(value, "UTF-8");
			// URLEncoder produces form encoding, and these replacements move it toward RFC 3986
			// percent-encoding. For example, "a b*~" becomes a+b*%7E and then a%20b%2A~. A literal
			// + in the input is already %2B, so the first replace only affects spaces.
			return encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("#",	"%23");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/** 不含进度条的预处理过程 */
	public static MultipartEntity prepareEntity(ShareParameters parameters) {
		if (parameters == null) {
			return null;
		}
		// A plain entity with no progress reporting; getAccessTokenWithRefreshToken uses this
		// overload for its POST body.
		MultipartEntity me = new MultipartEntity();
		try {
			ArrayList<String> keys = parameters.getKeys();
			for (String key : keys) {
				String data = parameters.getValue(key);
				if (data.contains(File.separator)) {
					File file = new File(data);
					if (file.exists()) {
						FileBody fb = new FileBody(file);
						me.addPart(key, fb);
					} else {
						StringBody sb = new StringBody(data,Charset.forName("UTF-8"));
						me.addPart(key, sb);
					}
				} else {
					StringBody sb = new StringBody(data,Charset.forName("UTF-8"));
					me.addPart(key, sb);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return me;
	}
}
