package wshz.share;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The parameters of one API call, by name, in the order they were added. Adding a name again
 * replaces its value.
 */
public class ShareParameters {
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public void addAll(ShareParameters other) {
		values.putAll(other.values);
	}

	public void remove(String key) {
		values.remove(key);
	}

	public int size() {
		return values.size();
	}

	/** A copy of the names, which callers may sort. */
	public ArrayList<String> getKeys() {
		return new ArrayList<String>(values.keySet());
	}
}
