/*
 * Base for SNS responses that carry friends: subclasses fill the protected list, total count and
 * paging cursors, which callers read through the getters. Both cursors start at 0.
 */
package milero.share.bean;

import java.util.ArrayList;

public abstract class AbstractFriendsResponse extends AbstractSnsResponse {
	protected int totalNumber;
	protected long nextCursor = 0;
	protected long previousCursor = 0;
	protected ArrayList<SnsUser> mFriends = new ArrayList<SnsUser>();

	/**
	 * This returns the response's own list, so callers that modify it change the response.
	 */
	public ArrayList<SnsUser> getFriendsList() {
		return mFriends;
	}

	public long getNextCursor() {
		return nextCursor;
	}

	public long getPreviousCursor() {
		return previousCursor;
	}

	public int getTotalNumber() {
		return totalNumber;
	}

	public void setNextCursor(long nextCursor) {
		this.nextCursor = nextCursor;
	}

	protected abstract String provideUrl();
}
