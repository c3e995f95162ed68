/*
 * Base for one sharing network's client: subclasses supply the OAuth URL, the result handling and
 * the API calls. This class keeps the OAuthHelper for token state, the current HTTP request so it
 * can be aborted, and the listener for task progress. Subclasses must assign oAuthHelper before
 * any token method is called.
 */
package wshz.share;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.methods.HttpUriRequest;

import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.ShareTask;

public abstract class ShareHelper {
	public static interface ShareTaskListener {
		public abstract void onAllTaskCleared();

		public abstract void onAllTaskFinised();

		public abstract void onProgress(ShareTask shareTask);

		public abstract void onTaskAdded();

		public abstract void onTaskDeleted(ShareTask shareTask);

		public abstract void onTaskFinished(ShareTask shareTask,
				boolean succeeded);

		public abstract void onTaskStarted();
	}
	public static interface ProgressListener {
		void transferred(long num);
	}

	public static final String LOG_TAG = "=====> SNS-SDK <=====";
	protected HttpUriRequest httpRequest;
	protected OAuthHelper oAuthHelper;
	protected ShareTask shareTask;
	protected ShareTaskListener shareTaskListener;
	protected Context mContext;

	public ShareHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Aborts only the request held in httpRequest; with none it does nothing.
	 */
	public void cancelFilePost() {
		if (this.httpRequest != null)
			this.httpRequest.abort();
	}

	/**
	 * Maps token state to usability: unavailable gives false, and expired-but-refreshable calls
	 * refreshToken, which returns true unless it is overridden. Any other state gives true.
	 */
	protected boolean checkOAuth() {
		switch (this.oAuthHelper.getOauthState()) {
		case OAuthHelper.STATE_UNAVAILABLE:
			return false;
		case OAuthHelper.STATE_NEED_REFRESH:
			return refreshToken();
		}
		return true;
	}

	public String getAccount() {
		return this.oAuthHelper.getUserName();
	}

	public int getOAuthState() {
		return this.oAuthHelper.getOauthState();
	}

	public abstract String getOauthUrl();

	public abstract String getShareLogKey();

	public abstract int getShareId();

	public abstract String getShareName();

	public abstract boolean handleOauthResult(Bundle bundle);

	public abstract String invokeOpenApi(String url,
			String httpMethod, ShareParameters parameters,
			ShareTaskListener listener, ShareTask task);

	public boolean refreshToken() {
		return true;
	}

	public void removeTokenInfo() {
		this.oAuthHelper.removeOAuthInfo();
	}
}
