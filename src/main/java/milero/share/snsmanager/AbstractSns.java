/*
 * Adapts one network's SnsShareBase to the method names the instant-share code calls, and passes
 * most calls straight through. Friend lookups fetch the list from the network through the target.
 * They turn each friend into an SnsUser inside an AbstractFriendsResponse and can keep only the
 * nicknames that contain a keyword.
 */
package milero.share.snsmanager;

import android.app.Activity;

import java.util.ArrayList;

import milero.activity.share.OAuthDialog;
import milero.share.bean.AbstractFriendsResponse;
import milero.share.bean.AbstractSnsResponse;
import milero.share.bean.SnsUser;
import milero.share.model.Friend;
import milero.share.model.FriendList;
import milero.share.provider.SnsShareBase;

import wshz.share.ShareHelper;
import wshz.share.utils.ShareTask;

/**
 * A share network under the names the instant-share popups and settings use; SnsFactory builds
 * one over the network's SnsShareBase.
 */
public abstract class AbstractSns {
	protected final SnsShareBase target;

	protected AbstractSns(SnsShareBase target) {
		this.target = target;
	}

	public String getSnsName() {
		return target.getName();
	}

	public int getSnsId() {
		return target.getShareId();
	}

	public boolean isTokenAvailable() {
		return target.isAuthorized();
	}

	public int getOAuthState() {
		return target.getOAuthState();
	}

	public String getAdminName() {
		return target.getAccount();
	}

	public boolean canFollowUs() {
		return target.supportsFollow();
	}

	public boolean followUs() {
		return target.followAuthor();
	}

	/** Opens the network's sign-in page; the listener hears whether it succeeded. */
	public void login(OAuthDialog.OAuthDialogListener listener, Activity activity) {
		// Opens OAuthDialog over the same helper, whereas SnsShareBase.onLogon opens ShareDialog.
		new OAuthDialog(activity, target.getHelper(), listener).show();
	}

	public void logout() {
		target.logout();
	}

	public int getSupportedFileSize(int networkInfo) {
		// The limit is in KB: 1024 on a mobile connection (type 1) and 5120 on any other type.
		return target.getImageLimit(networkInfo);
	}

	public boolean uploadPhoto(String status, String path, ShareTask task,
			ShareHelper.ShareTaskListener listener) {
		return target.upload(status, path, task, listener);
	}

	public void cancelFileUpload() {
		target.cancelUpload();
	}

	public AbstractFriendsResponse getFriends() {
		return toResponse(target.getFriends(), null);
	}

	/** The friends whose name contains the keyword. */
	public AbstractFriendsResponse searchFriends(String keyword) {
		// Fetches the whole list from the network again and filters it here. The match is
		// case-sensitive, unlike SearchIndexCache.
		return toResponse(target.getFriends(), keyword);
	}

	private AbstractFriendsResponse toResponse(FriendList list, String keyword) {
		// Null when the network has no friend list or is not signed in.
		if (list == null) {
			return null;
		}
		AbstractFriendsResponse response = new AbstractFriendsResponse() {
			protected String provideUrl() {
				return null;
			}
		};
		ArrayList<SnsUser> users = response.getFriendsList();
		for (Friend friend : list.getFriends()) {
			if (keyword == null || friend.getNickname().contains(keyword)) {
				// The nickname is passed both to the constructor and as the user name.
				SnsUser user = new SnsUser(friend.getNickname());
				user.setUserName(friend.getNickname());
				users.add(user);
			}
		}
		// A list whose fetch or parse failed still arrives here with status ERROR, possibly
		// holding some friends, and the response then reports ERROR.
		response.setStatusCode(list.getStatus() == FriendList.Status.OK
				? AbstractSnsResponse.ResponseStatus.OK : AbstractSnsResponse.ResponseStatus.ERROR);
		return response;
	}
}
