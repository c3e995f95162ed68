/*
 * Holds one network's OAuthInfo and derives its token state from it. The constructor loads the
 * info from preferences JSON, else from the first database row, else builds a blank one, and then
 * sets the state. Setters change only the in-memory info until commitOAuthInfo writes it to both
 * stores. The state values 0, 1 and -1 mean needs refresh, usable and unavailable.
 */
package wshz.share.oauth;

import android.content.Context;

import wshz.share.utils.PreferencesHelper;

public class OAuthHelper {
	public static final int STATE_NEED_REFRESH = 0;
	public static final int STATE_OK = 1;
	public static final int STATE_UNAVAILABLE = -1;
	private OAuthInfo oauthInfo;
	private int oauthState = STATE_UNAVAILABLE;
	private PreferencesHelper mPreferencesHelper;
	private int shareId;
	private DBManager dbManager;

	public OAuthHelper(int shareId, String appKey, String appSecret,
			String redirectUrl, boolean canRefreshToken, Context ctx) {
		this.mPreferencesHelper = PreferencesHelper.getPreferencesHelperSington(ctx);
		this.shareId = shareId;
		this.dbManager = DBManager.getDBManagerSinglton(ctx);
		// Preferences are keyed by the shareId as text. Unreadable JSON leaves oauthInfo null,
		// which leads to the blank record below rather than to the database.
		String json = this.mPreferencesHelper.getString(String.valueOf(shareId),
				null);
		if (json != null)
			this.oauthInfo = OAuthInfo.readFromJsonString(json);
		else if (!this.dbManager.query(shareId).isEmpty())
			this.oauthInfo = this.dbManager.query(shareId).get(0);
		if (this.oauthInfo == null)
			this.oauthInfo = new OAuthInfo(shareId, appKey, appSecret,
					redirectUrl, canRefreshToken);
		// Stored credentials for a different app key, compared ignoring case, are dropped in favor
		// of a blank record.
		if (!this.oauthInfo.appKey.equalsIgnoreCase(appKey))
			this.oauthInfo = new OAuthInfo(shareId, appKey, appSecret,
					redirectUrl, canRefreshToken);
		init();
	}

	//判断授权协议
	private void init() {
		// Expiry is in seconds and is compared with the current time in seconds. A non-empty token
		// gives 1 while unexpired, 0 if expired but refreshable, and -1 if expired and not
		// refreshable; no token gives -1.
		if ((this.oauthInfo.accessToken != null)
				&& (!this.oauthInfo.accessToken.equals(""))) {
			if (this.oauthInfo.tokenExpiredTime < System.currentTimeMillis() / 1000)
				if (this.oauthInfo.canRefreshToken)
					this.oauthState = 0;
				else
					this.oauthState = -1;
			else
				this.oauthState = 1;
		} else
			this.oauthState = -1;
	}

	public void commitOAuthInfo() {
		String jsonString = this.oauthInfo.writeToJsonString();
		this.mPreferencesHelper.saveString(String.valueOf(this.shareId),
				jsonString);
		// The token table keeps one account per network.
		this.dbManager.delete(this.shareId);
		this.dbManager.add(this.oauthInfo);
		// The state becomes usable without checking the saved token.
		this.oauthState = STATE_OK;
	}

	public String getAccessToken() {
		return this.oauthInfo.accessToken;
	}

	public String getAccessTokenSecret() {
		return this.oauthInfo.accessTokenSecret;
	}

	public String getAppKey() {
		return this.oauthInfo.appKey;
	}

	public String getAppSecret() {
		return this.oauthInfo.appSecret;
	}

	public int getOauthState() {
		return this.oauthState;
	}

	public String getOpenId() {
		return this.oauthInfo.openId;
	}

	public String getRedirectUrl() {
		return this.oauthInfo.redirectUrl;
	}

	public String getRefreshToken() {
		return this.oauthInfo.refreshToken;
	}

	public long getTokenExpiredTime() {
		return this.oauthInfo.tokenExpiredTime;
	}

	public String getUserName() {
		return this.oauthInfo.userName;
	}

	/**
	 * The in-memory info is kept, so the getters still return the removed values.
	 */
	public void removeOAuthInfo() {
		this.mPreferencesHelper.remove(String.valueOf(this.shareId));
		this.dbManager.delete(this.shareId);
		this.oauthState = STATE_UNAVAILABLE;
	}

	public void setAccessToken(String accessToken) {
		this.oauthInfo.accessToken = accessToken;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.oauthInfo.accessTokenSecret = accessTokenSecret;
	}

	public void setOpenId(String openId) {
		this.oauthInfo.openId = openId;
	}

	public void setRefreshToken(String refreshToken) {
		this.oauthInfo.refreshToken = refreshToken;
	}

	public void setTokenExpiredTime(long expiresIn) {
		// expiresIn is a lifetime in seconds. 0 means no expiry and becomes Long.MAX_VALUE, which
		// init never treats as past. Any other value becomes an absolute time: 3600 at a current
		// time of 1,000,000 s stores 1,003,600.
		if (expiresIn == 0L)
			expiresIn = 9223372036854775807L;
		else
			expiresIn = expiresIn + System.currentTimeMillis() / 1000;
		this.oauthInfo.tokenExpiredTime = expiresIn;
	}

	public void setUserName(String userName) {
		this.oauthInfo.userName = userName;
	}
}
