/*
 * Runs friend fetches and friend searches on background threads and reports each outcome to a
 * shared Handler. Message 1 carries a group's fetched friends with its share id; message 2 carries
 * search matches with the network id taken from the group key. One instance is kept per process,
 * and later getInstance calls only replace the Handler, which each task reads when it finishes.
 * Saving goes through FriendStore, one file per group.
 */
package milero.share.friends;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

import milero.share.g.SearchIndexCache;
import milero.share.provider.ShareTargetFactory;
import milero.share.provider.ShareUtils;
import milero.share.provider.SnsShareBase;
import milero.share.model.Friend;
import milero.share.model.FriendList;
import milero.share.model.Result;

public class FriendsManager {

	private SearchIndexCache remote;
	private FriendStore localStore;
	private Context context;
	private static Handler handler;
	private static FriendsManager instance;

	private FriendsManager(Handler handler, Context context) {
		this.handler = handler;
		this.context = context.getApplicationContext();
		remote = new SearchIndexCache();
		localStore = new FriendStore(this.context);
	}

	/**
	 * Only the context from the first call is kept, and it is stored as the application context.
	 */
	public static FriendsManager getInstance(Handler handler, Context context) {
		if (instance == null) {
			instance = new FriendsManager(handler, context);
		} else {
			FriendsManager.handler = handler;
		}

		return instance;
	}

	public void requestFriends(SnsShareBase group, ArrayList<Friend> users,
			boolean forceRefresh) {
		new FetchTask(group, users).execute(forceRefresh);
	}

	public void updateFriends(String groupKey, ArrayList<Friend> users,
			String query) {
		new UpdateTask(groupKey, users).execute(query);
	}

	private class FetchTask extends
			AsyncTask<Object, Integer, ArrayList<Friend>> {
		private SnsShareBase group;

		public FetchTask(SnsShareBase group, ArrayList<Friend> users) {
			this.group = group;
		}

		@Override
		protected ArrayList<Friend> doInBackground(Object... params) {
			boolean forceRefresh = Boolean.valueOf(params[0].toString());
			FriendList friendList = group.getFriends();
			// The result is null unless the list came back with status OK, so receivers must treat
			// a null obj as a failed fetch.
			if (friendList != null && friendList.getStatus() == Result.Status.OK) {

				return friendList.getFriends();
			}
			return null;
		}

		protected void onPostExecute(ArrayList<Friend> result) {
			// This runs on the UI thread after the fetch, and the static handler is read at this
			// point, so the message goes to whichever Handler was registered most recently.
			if (handler != null) {
				Message m = handler
						.obtainMessage(1);
				m.obj = result;
				m.arg1 = group.getShareId();
				m.sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	private class UpdateTask extends AsyncTask<String, Integer, ArrayList<Friend>> {
		private ArrayList<Friend> friends;
		private String groupKey;

		public UpdateTask(String groupKey, ArrayList<Friend> friends) {
			this.groupKey = groupKey;
			this.friends = friends;
		}

		@Override
		protected ArrayList<Friend> doInBackground(String... params) {

			String query = params[0];
			try {
				// The friends are indexed under the group key before each search, so matches come
				// from the list passed to updateFriends; any exception gives a null result.
				remote.addIndex(groupKey, friends);
				return remote.searchIndex(groupKey, query);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Friend> result) {
			if (handler != null) {
				Message m = handler
						.obtainMessage(2);
				m.arg1 = ShareUtils.getSnsId(groupKey);
				m.obj = result;
				m.sendToTarget();
			}
		}

	}

	public void saveFriends(HashMap<String, ArrayList<Friend>> friends) {
		// Each group is saved on its own, with exceptions caught per group so that one failed
		// write does not stop the rest.
		for (String name : friends.keySet()) {
			SnsShareBase base = ShareTargetFactory.getByName(context, name);
			ArrayList<Friend> users = friends.get(name);
			try {
				localStore.saveGroup(name, base.getAccount(), users);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
