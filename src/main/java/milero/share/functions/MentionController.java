/*
 * Runs friend lookups for the mention UI on AsyncTask background threads and posts each result to
 * a shared Handler. getSington hands out one process-wide instance; later calls only swap in the
 * newest Handler, so tasks still running post to whichever handler was registered last. Each async
 * method starts one task: fetching an SNS's friend list, searching friends over the network, or
 * searching a supplied list locally through NameSearcher. Results travel in message.obj, arg1
 * carries the SNS id, and what tells a fetch from a search.
 */
package milero.share.functions;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import milero.share.bean.AbstractFriendsResponse;
import milero.share.bean.AbstractSnsResponse;
import milero.share.bean.SnsUser;
import milero.share.search.NameSearcher;
import milero.share.snsmanager.AbstractSns;
import milero.share.snsmanager.SnsFactory;
import milero.share.snsmanager.SnsUtils;

public class MentionController {
	public static final int MESSAGE_WHAT_FRIENDS_ACHIEVED = 0x01;

	/**
	 * Both the network and the local search post this code, so the handler cannot tell them apart
	 * by what.
	 */
	public static final int MESSAGE_WHAT_FRIENDS_SEARCHED = 0x02;

	private NameSearcher mNameSearcher;

	private static MentionController mController;
	/**
	 * Static so that getSington can replace the receiver; tasks read it when they finish, not when
	 * they start.
	 */
	private static Handler mUiHandler;
	private Context mContext;
	private UserCache mUserCache;

	/**
	 * The first call builds the controller with the given context. Later calls ignore the context
	 * and only replace the handler.
	 */
	public static MentionController getSington(Handler resultReciever,
			Context context) {
		if (mController == null) {
			mController = new MentionController(resultReciever, context);
		} else {
			mUiHandler = resultReciever;
		}
		return mController;
	}

	private MentionController(Handler handler, Context context) {
		mUiHandler = handler;
		// Keeping the application context means the static singleton holds no reference to a
		// short-lived Activity.
		mContext = context.getApplicationContext();
		mNameSearcher = new NameSearcher();
		mUserCache = new UserCache(mContext);
	}

	public void cleanController() {
		// Only the static instance is cleared: the handler stays set, and the next getSington
		// builds a new controller.
		mController = null;
	}

	public void asyncGetFriends(final AbstractSns sns,
			ArrayList<SnsUser> mOldUsers, boolean forceRefresh) {
		GetFriendsTask task = new GetFriendsTask(sns, mOldUsers);
		task.execute(forceRefresh);
	}

	public void asyncSearchFriends(final AbstractSns sns, String keyword) {
		InternetSearchTask task = new InternetSearchTask(sns);
		task.execute(keyword);
	}

	public void asyncNativeSearch(String snsName, ArrayList<SnsUser> mUsers,
			String keyword) {
		NativeSearchTask task = new NativeSearchTask(snsName, mUsers);
		task.execute(keyword);
	}

	private class GetFriendsTask extends
			AsyncTask<Object, Integer, ArrayList<SnsUser>> {
		private AbstractSns mSns;
		private ArrayList<SnsUser> mUsers;

		public GetFriendsTask(AbstractSns sns, ArrayList<SnsUser> users) {
			mSns = sns;
			mUsers = users;
		}

		@Override
		protected ArrayList<SnsUser> doInBackground(Object... params) {
			boolean forceRefresh = Boolean.valueOf(params[0].toString());
			AbstractFriendsResponse response = mSns.getFriends();
			// Null is returned both for no response and for any status other than OK, so the
			// handler gets null rather than a list.
			return response != null
					&& response.getStatusCode() == AbstractSnsResponse.ResponseStatus.OK ? response
					.getFriendsList() : null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<SnsUser> result) {
			// This runs on the UI thread; with no handler registered, the result is dropped.
			if (mUiHandler != null) {
				Message message = mUiHandler
						.obtainMessage(MESSAGE_WHAT_FRIENDS_ACHIEVED);
				message.obj = result;
				message.arg1 = mSns.getSnsId();
				message.sendToTarget();
			}
			super.onPostExecute(result);
		}

		private void copyIntimacyFromOldToNew(ArrayList<SnsUser> oldUsers,
				ArrayList<SnsUser> newUsers) {
			ArrayList<SnsUser> tempList = new ArrayList<SnsUser>();
			Collections.sort(oldUsers);
			for (SnsUser user : oldUsers) {
				if (user.getIntimacy() == 0) {
					break;
				}
				SnsUser tempUser = null;
				try {
					tempUser = (SnsUser) user.clone();
					tempUser.resetIntimacy();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				if (tempUser == null)
					continue;
				int index = newUsers.indexOf(tempUser);
				if (index != -1) {
					newUsers.remove(index);
					tempList.add(0, user);
				}
			}
			newUsers.addAll(0, tempList);
		}

		private void cacheNewUsers(String snsName, ArrayList<SnsUser> newUsers) {
			try {
				mUserCache.cacheUsers(mSns.getSnsName(), mSns.getAdminName(),
						newUsers);
			} catch (Exception e) {

			}

		}

		private ArrayList<SnsUser> getOldUsers(String snsName) {
			ArrayList<SnsUser> users = null;
			try {
				users = mUserCache.getCacheUsers(mSns.getSnsName(),
						mSns.getAdminName());
				for (int i = 0; i < users.size(); i++) {
					SnsUser user = users.get(i);
				}
			} catch (Exception e) {
				users = null;
			}
			return users;
		}
	}

	private class InternetSearchTask extends
			AsyncTask<String, Integer, ArrayList<SnsUser>> {
		private AbstractSns mSns;

		public InternetSearchTask(AbstractSns sns) {
			mSns = sns;
		}

		@Override
		protected ArrayList<SnsUser> doInBackground(String... params) {
			String keyWord = params[0];
			AbstractFriendsResponse response = mSns.searchFriends(keyWord);
			// The status code is not checked here: any non-null response hands over its friend
			// list.
			return response != null ? response.getFriendsList() : null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<SnsUser> result) {
			if (mUiHandler != null) {
				Message message = mUiHandler
						.obtainMessage(MESSAGE_WHAT_FRIENDS_SEARCHED);
				message.obj = result;
				message.arg1 = mSns.getSnsId();
				message.sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

	private class NativeSearchTask extends
			AsyncTask<String, Integer, ArrayList<SnsUser>> {
		private String mSnsName;
		private ArrayList<SnsUser> mUsers;

		public NativeSearchTask(String snsName, ArrayList<SnsUser> users) {
			mSnsName = snsName;
			mUsers = users;
		}

		@Override
		protected ArrayList<SnsUser> doInBackground(String... params) {
			String keyword = params[0];
			ArrayList<SnsUser> result = null;
			try {
				// The supplied list goes to NameSearcher.addRepository under the SNS name before
				// every search. Any exception leaves the result null.
				mNameSearcher.addRepository(mSnsName, mUsers);
				result = mNameSearcher.search(mSnsName, keyword);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<SnsUser> result) {
			if (mUiHandler != null) {
				Message message = mUiHandler
						.obtainMessage(MESSAGE_WHAT_FRIENDS_SEARCHED);
				// This task holds only the SNS name, so the id is looked up through SnsUtils.
				message.arg1 = SnsUtils.getSnsIdByName(mSnsName);
				message.obj = result;
				message.sendToTarget();
			}
		}
	}

	/**
	 * Returns true when any entry has the same user name as user, ignoring id and other fields. A
	 * null list gives false. user's name must be non-null, while entries with null names simply
	 * fail to match.
	 */
	public static boolean compareData(SnsUser user,
			ArrayList<SnsUser> userlist) {
		if (userlist != null) {
			Iterator<SnsUser> iterator = userlist.iterator();
			SnsUser tempUser;
			while (iterator.hasNext()) {
				tempUser = iterator.next();
				if (user.getUserName().equals(tempUser.getUserName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each key's SNS is fetched through SnsFactory to get the admin name the cache file is stamped
	 * with. A failure for one SNS, including one thrown by the lookup, is printed and the loop
	 * moves on to the next.
	 */
	public void cacheUsers(HashMap<String, ArrayList<SnsUser>> users) {
		Iterator<String> iter = users.keySet().iterator();
		while (iter.hasNext()) {
			String snsName = iter.next();
			AbstractSns sns = SnsFactory.getSns(mContext, snsName);
			ArrayList<SnsUser> userList = users.get(snsName);
			try {
				mUserCache.cacheUsers(snsName, sns.getAdminName(), userList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
