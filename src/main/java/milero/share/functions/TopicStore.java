package milero.share.functions;

import android.content.Context;

import com.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps up to CAPACITY recent topics with use counts in a JSON file in the app's files directory.
 */
public class TopicStore {
	public static final String FILE_NAME = "topics.json";
	public static final int CAPACITY = 3;
	private Context mContext;
	private String mFilePath;

	public TopicStore(Context context) {
		mContext = context;
		init();
	}

	/**
	 * Example: stored {a:1, b:2, c:1}, new [a, d]. a is bumped to 2, c (count 1) is dropped and
	 * becomes a candidate after d, then d is added: {a:2, b:2, d:1}. Entries with counts above 1
	 * are never removed, so the map can grow past CAPACITY. When the file is missing and topics is
	 * empty, nothing is written.
	 */
	public void storeTopics(ArrayList<String> topics) {
		HashMap<String, Integer> storedTopics = null;

		// read topics from file
		try {
			storedTopics = getStoredTopics();
		} catch (Exception e) {
			// if we cannot get topics from file then we create a new one
		}

		// if no topics in the file then we create a topic collection of capacity
		// what new topics offer
		if (storedTopics == null) {
			storedTopics = new HashMap<String, Integer>();
			int size = topics.size();
			if (size > CAPACITY) {
				size = CAPACITY;
			}
			for (int index = 0; index < size; index++) {
				String topic = topics.get(index);
				storedTopics.put(topic, 1);
			}
		} else {
			// A copy, so candidates can be removed while iterating the caller's list.
			ArrayList<String> clone = (ArrayList<String>) topics.clone();
			Iterator<String> iterator = topics.iterator();

			// for every new added topic
			while (iterator.hasNext()) {
				String topic = iterator.next();
				// check if it is already existed in the topics file
				if (storedTopics.containsKey(topic)) {
					// clear them in the list
					clone.remove(topic);
					int count = storedTopics.get(topic);
					// increase their count
					storedTopics.put(topic, ++count);
				}
			}

			// if some stored topics not popular in newly topics then we
			// eliminate them 
			ArrayList<String> keys = new ArrayList<String>(
					storedTopics.keySet());
			iterator = keys.iterator();
			while (iterator.hasNext()) {
				String topic = iterator.next();
				int count = storedTopics.get(topic);
				if (count == 1) {
					storedTopics.remove(topic);
					// and add them in the topic list for candidate
					clone.add(topic);
				}
			}

			// check if we need to keep capacity number of topics
			while (storedTopics.size() < CAPACITY && clone.size() > 0) {
				String topic = clone.remove(0);
				storedTopics.put(topic, 1);
			}
		}

		if (storedTopics != null) {
			saveToFile(storedTopics);
		}
	}

	/**
	 * Returns a new list each time, so callers may append to it. The order follows the HashMap and
	 * is not stable. Returns null when the file cannot be read or parsed.
	 */
	public ArrayList<String> getTopics() {
		HashMap<String, Integer> storedTopics = null;
		ArrayList<String> topicList = null;
		try {
			storedTopics = getStoredTopics();
		} catch (Exception e ) {
			e.printStackTrace();
			storedTopics = null;
		}
		if (storedTopics != null) {
			topicList = new ArrayList<String>();
			Iterator<String> iter = storedTopics.keySet().iterator();
			while (iter.hasNext()) {
				String topic = iter.next();
				topicList.add(topic);
			}
		}
		return topicList;
	}

	private void init() {
		mFilePath = mContext.getFilesDir() + File.separator + FILE_NAME;
	}

	private void saveToFile(HashMap<String, Integer> topics) {
		// An empty map leaves the existing file untouched.
		if (topics == null || topics.isEmpty()) {
			return;
		}
		Iterator<String> iter = topics.keySet().iterator();
		JSONArray jsonTopics = new JSONArray();

		while (iter.hasNext()) {
			String topic = iter.next();
			int count = topics.get(topic);
			JSONObject jsonTopic = new JSONObject();
			try {
				jsonTopic.put("topic", topic);
				jsonTopic.put("count", count);
				jsonTopics.put(jsonTopic);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			FileHelper
					.writeStringToFile(new File(mFilePath), jsonTopics.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A malformed file, or an entry missing "topic" or "count", throws JSONException. When a topic
	 * appears twice, its later entry wins.
	 */
	private HashMap<String, Integer> getStoredTopics() throws JSONException,
			IOException {
		String topicsString = FileHelper
				.readFileAsString(new File(mFilePath));
		HashMap<String, Integer> topics = null;

		if (topicsString != null) {
			JSONArray jsonTopics = new JSONArray(topicsString);
			topics = new HashMap<String, Integer>();

			int size = jsonTopics.length();
			for (int i = 0; i < size; i++) {
				JSONObject topic = jsonTopics.getJSONObject(i);
				topics.put(topic.getString("topic"), topic.getInt("count"));
			}
		}
		return topics;
	}
}
