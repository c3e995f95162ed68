/*
 * Record of one account's credentials for one network, read and written field by field by
 * OAuthHelper and DBManager and serialized to JSON for preferences. Every string starts empty and
 * tokenExpiredTime starts at Long.MAX_VALUE, so a record without an expiry never compares as
 * expired.
 */
package wshz.share.oauth;

import org.json.JSONException;
import org.json.JSONObject;

class OAuthInfo {
	String accessToken;
	String accessTokenSecret;
	String appKey;
	String appSecret;
	boolean canRefreshToken;
	String openId;
	String redirectUrl;
	String refreshToken;
	int shareId;
	long tokenExpiredTime;
	String userName;

	private OAuthInfo() {
		this.shareId = 0;
		this.userName = "";
		this.appKey = "";
		this.appSecret = "";
		this.redirectUrl = "";
		this.canRefreshToken = false;
		this.accessToken = "";
		this.accessTokenSecret = "";
		this.openId = "";
		this.refreshToken = "";
		this.tokenExpiredTime = 9223372036854775807L;
	}

	/**
	 * Absent keys keep their defaults. A malformed string or a value of the wrong type returns
	 * null instead of a partial record.
	 */
	public static OAuthInfo readFromJsonString(String jsonString) {
		OAuthInfo info = new OAuthInfo();
		try {
			JSONObject json = new JSONObject(jsonString);
			if (json.has("shareId"))
				info.shareId = json.getInt("shareId");
			if (json.has("userName"))
				info.userName = json.getString("userName");
			if (json.has("appKey"))
				info.appKey = json.getString("appKey");
			if (json.has("appSecret"))
				info.appSecret = json.getString("appSecret");
			if (json.has("redirectUrl"))
				info.redirectUrl = json.getString("redirectUrl");
			if (json.has("canRefreshToken"))
				info.canRefreshToken = json
						.getBoolean("canRefreshToken");
			if (json.has("accessToken"))
				info.accessToken = json.getString("accessToken");
			if (json.has("accessTokenSecret"))
				info.accessTokenSecret = json
						.getString("accessTokenSecret");
			if (json.has("openId"))
				info.openId = json.getString("openId");
			if (json.has("refreshToken"))
				info.refreshToken = json.getString("refreshToken");
			if (json.has("tokenExpiredTime"))
				info.tokenExpiredTime = json
						.getLong("tokenExpiredTime");
			return info;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String writeToJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("shareId", this.shareId);
			// userName is put without a null check; org.json drops a key whose value is null, so
			// reading the record back leaves the empty default.
			json.put("userName", this.userName);
			// The other null strings are written as empty strings.
			json.put("appKey", this.appKey == null ? "" : this.appKey);
			json.put("appSecret", this.appSecret == null ? ""
					: this.appSecret);
			json.put("redirectUrl", this.redirectUrl == null ? ""
					: this.redirectUrl);
			json.put("canRefreshToken", this.canRefreshToken);
			json.put("accessToken", this.accessToken == null ? ""
					: this.accessToken);
			json.put("accessTokenSecret", this.accessTokenSecret == null ? ""
					: this.accessTokenSecret);
			json.put("openId", this.openId == null ? "" : this.openId);
			json.put("refreshToken", this.refreshToken == null ? ""
					: this.refreshToken);
			json.put("tokenExpiredTime", this.tokenExpiredTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public OAuthInfo(int shareId, String appKey, String appSecret,
			String redirectUrl, boolean canRefreshToken) {
		// Runs the defaults first, so the fields not passed here start empty or never expiring.
		this();
		this.shareId = shareId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.redirectUrl = redirectUrl;
		this.canRefreshToken = canRefreshToken;
	}
}
