package milero.share.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import milero.share.model.Friend;

/**
 * Friend lists by network, searched by name: a friend matches when a word of the query is found
 * in the nickname, case ignored. An empty query matches everyone.
 */
public class SearchIndexCache {
	private final HashMap<String, ArrayList<Friend>> index = new HashMap<String, ArrayList<Friend>>();

	public void addIndex(String key, ArrayList<Friend> friends) {
		if (friends != null) {
			index.put(key, new ArrayList<Friend>(friends));
		}
	}

	public ArrayList<Friend> searchIndex(String key, String query) {
		ArrayList<Friend> result = new ArrayList<Friend>();
		ArrayList<Friend> friends = index.get(key);
		if (friends == null) {
			return result;
		}
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		for (Friend friend : friends) {
			String name = friend.getNickname() == null ? "" : friend.getNickname().toLowerCase(Locale.ROOT);
			if (name.contains(q)) {
				result.add(friend);
			}
		}
		return result;
	}
}
