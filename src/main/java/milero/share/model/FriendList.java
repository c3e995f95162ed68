/*
 * Base for a network's friend-list result; it starts with an empty list and timestamp 0, and
 * getFriends returns that same list.
 */
package milero.share.model;

import java.util.ArrayList;

public abstract class FriendList extends Result {
	protected long timestamp;
	protected ArrayList<Friend> friends;
	

	public FriendList() {
		super();
		timestamp = 0;
		friends = new ArrayList<Friend>();
	}

	public ArrayList<Friend> getFriends() {
		return friends;
	}
	
	public void setTimestamp(long ts) {
		timestamp = ts;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
}
