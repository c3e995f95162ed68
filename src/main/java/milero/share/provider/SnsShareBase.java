package milero.share.provider;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.activity.share.ShareDialog;
import milero.share.h.SinaFriend;
import milero.share.model.Friend;
import milero.share.model.FriendList;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.PreferencesHelper;
import wshz.share.utils.ShareTask;

/**
 * One share network as the screens and the task queue use it: sign-in state and account from its
 * helper's stored token, sign-in through ShareDialog, and the network's API calls for a status
 * with a photo, the friend list and following the app's account.
 */
public class SnsShareBase {
	/**
	 * Per network: status upload address (Facebook's helper takes the path on its graph server),
	 * text parameter, photo parameter, and for a helper that sends no token of its own, the
	 * parameter that carries it.
	 */
	private static final String[][] UPLOADS = {
			{ "sina", "https://api.weibo.com/2/statuses/upload.json", "status", "pic" },
			{ "tencent", "https://open.t.qq.com/api/t/add_pic", "content", "pic" },
			{ "facebook", "me/photos", "message", "source" },
			{ "twitter", "https://api.twitter.com/1.1/statuses/update_with_media.json", "status", "media[]" },
			{ "tumblr", "https://api.tumblr.com/v2/blog/USER_NAME.tumblr.com/post", "caption", "data" },
			{ "douban", "https://api.douban.com/shuo/v2/statuses/", "text", "image" },
			{ "sohu", "http://api.t.sohu.com/statuses/upload.json", "status", "pic" },
			{ "kanbox", "https://api-upload.kanbox.com/0/upload", "path", "file" },
			{ "instagram", "https://api.instagram.com/v1/media/upload", "caption", "image", "access_token" } };
	private static final String[][] FRIENDS = {
			{ "sina", "https://api.weibo.com/2/friendships/friends.json" },
			{ "tencent", "https://open.t.qq.com/api/friends/idollist" } };
	private static final String FOLLOW_URL = "https://api.weibo.com/2/friendships/create.json";
	private static final String APP_ACCOUNT = "MileRoCamera";

	private final Context context;
	private final ShareHelper helper;

	public SnsShareBase(Context context, ShareHelper helper) {
		this.context = context;
		this.helper = helper;
	}

	public ShareHelper getHelper() {
		return helper;
	}

	public String getName() {
		return helper.getShareName();
	}

	public int getShareId() {
		return helper.getShareId();
	}

	public int getOAuthState() {
		return helper.getOAuthState();
	}

	/** 1 when the network can be shared to now (its token is valid). */
	public int getSupportState() {
		return getOAuthState();
	}

	public boolean isAuthorized() {
		return getOAuthState() != OAuthHelper.STATE_UNAVAILABLE;
	}

	public boolean isEnabled() {
		return isAuthorized();
	}

	public String getAccount() {
		return helper.getAccount();
	}

	/** Opens the network's sign-in page; the listener hears whether it succeeded. */
	public void onLogon(ShareDialog.ShareResultListener listener, Activity activity) {
		new ShareDialog(activity, helper, listener).show();
	}

	public void logout() {
		helper.removeTokenInfo();
	}

	public boolean supportsFollow() {
		return "sina".equals(getName());
	}

	public boolean followAuthor() {
		if (!supportsFollow() || !isAuthorized()) {
			return false;
		}
		ShareParameters params = new ShareParameters();
		params.add("screen_name", APP_ACCOUNT);
		return helper.invokeOpenApi(FOLLOW_URL, "POST", params, null, null) != null;
	}

	/** Largest photo in KB that is sent as it is on this connection type. */
	public int getImageLimit(int networkType) {
		return networkType == ShareTarget.CONN_TYPE_MOBILE ? 1024 : 5120;
	}

	/** Sends the status with the photo (and the task's place) and tells whether it was taken. */
	public boolean upload(String status, String filePath, ShareTask task,
			ShareHelper.ShareTaskListener listener) {
		String[] api = find(UPLOADS);
		if (api == null) {
			return false;
		}
		ShareParameters params = new ShareParameters();
		params.add(api[2], status);
		params.add(api[3], filePath);
		if (api.length > 4) {
			params.add(api[4], storedToken());
		}
		if (task != null && task.getLatitude() != null && task.getLatitude().length() > 0) {
			params.add("lat", task.getLatitude());
			params.add("long", task.getLongitude());
		}
		return helper.invokeOpenApi(api[1], "POST", params, listener, task) != null;
	}

	public void cancelUpload() {
		helper.cancelFilePost();
	}

	/** The signed-in user's friends, or null when the network has no friend list or fails. */
	public FriendList getFriends() {
		String[] api = find(FRIENDS);
		if (api == null || !isAuthorized()) {
			return null;
		}
		ShareParameters params = new ShareParameters();
		params.add("screen_name", getAccount() == null ? "" : getAccount());
		params.add("count", "200");
		String json = helper.invokeOpenApi(api[1], "GET", params, null, null);
		FriendList list = new FriendList() {
			protected String createName() {
				return getName();
			}
		};
		list.setStatus(FriendList.Status.ERROR);
		if (json != null) {
			try {
				JSONArray users = new JSONObject(json).getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject u = users.getJSONObject(i);
					Friend friend = "sina".equals(getName()) ? new SinaFriend(u.getString("id"))
							: new Friend(u.getString("id"));
					if (friend instanceof SinaFriend) {
						((SinaFriend) friend).setRemark(u.optString("remark"));
					}
					friend.setName(u.getString("screen_name"));
					friend.setNickname(u.getString("screen_name"));
					list.getFriends().add(friend);
				}
				list.setTimestamp(System.currentTimeMillis());
				list.setStatus(FriendList.Status.OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** The helper's token, from the record OAuthHelper keeps as JSON under the network's id. */
	private String storedToken() {
		try {
			return new JSONObject(PreferencesHelper.getPreferencesHelperSington(context)
					.getString(String.valueOf(getShareId()), "{}")).optString("accessToken");
		} catch (JSONException e) {
			return "";
		}
	}

	private String[] find(String[][] table) {
		for (String[] row : table) {
			if (row[0].equals(getName())) {
				return row;
			}
		}
		return null;
	}
}
