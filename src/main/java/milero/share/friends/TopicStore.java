/*
 * Keeps a small usage tally of topics in topics.json in the app's files directory, stored as a
 * JSON array of topic and count pairs. Each update raises the counts of repeated topics and moves
 * newly used topics ahead of those seen only once.
 */
package milero.share.friends;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicStore {

	private String filePath;
	private Context context;

	public TopicStore(Context context) {
		this.context = context;
		initFilePath();
	}

	private void initFilePath() {
		filePath = context.getFilesDir() + File.separator + "topics.json";
	}

	public void updateTopicCounts(ArrayList<String> topics) {

		HashMap<String, Integer> topicCounts = null;

		try {
			topicCounts = loadTopics();

		} catch (Exception e) {
			topicCounts = null;
		}

		// If reading throws or finds nothing, the first three given topics are stored with count
		// 1; an empty list gives an empty map, which saveTopics does not write.
		if (topicCounts == null) {
			topicCounts = new HashMap<String, Integer>();
			int max = Math.min(topics.size(), 3);
			for (int i = 0; i < max; ++i) {
				topicCounts.put(topics.get(i), 1);
			}
		} else {
			ArrayList<String> allTopics = (ArrayList<String>) topics.clone();
			for (String topic : topics) {
				if (topicCounts.containsKey(topic)) {
					allTopics.remove(topic);
					int count = topicCounts.get(topic);
					++count;
					topicCounts.put(topic, count);
				}
			}

			ArrayList<String> oldTopics = new ArrayList<String>(topicCounts
					.keySet());
			// Topics still at count 1 were not reused this time, so they move to the back of the
			// candidate list, behind the new topics. Example: stored {a:2, b:1} and given [a, c],
			// a becomes 3, b is placed after c, and the fill loop gives {a:3, c:1, b:1}.
			for (String topic : oldTopics) {
				if (topicCounts.get(topic) == 1) {
					topicCounts.remove(topic);
					allTopics.add(topic);
				}
			}

			// The test is <= 3, so the map can reach four entries.
			while (topicCounts.size() <= 3 && allTopics.size() > 0) {
				topicCounts.put(allTopics.remove(0), 1);
			}
			
		}

		if (topicCounts != null) {
			saveTopics(topicCounts);
		}
	}

	private void saveTopics(HashMap<String, Integer> topics) {
		if (topics != null && !topics.isEmpty()) {
			Iterator<String> itor = topics.keySet().iterator();
			JSONArray array = new JSONArray();
			while (itor.hasNext()) {
				String topic = itor.next();
				int count = topics.get(topic);
				JSONObject object = new JSONObject();
				try {
					object.put("topic", topic);
					object.put("count", count);
					array.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			try {
				FileUtils.writeString(new File(filePath), array.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private HashMap<String, Integer> loadTopics() throws IOException,
			JSONException {
		String jsonString = FileUtils.readFileToString(new File(filePath));

		if (jsonString != null) {
			JSONArray array = new JSONArray(jsonString);
			HashMap<String, Integer> topics = new HashMap<String, Integer>();
			int length = array.length();
			for (int i = 0; i < length; ++i) {
				JSONObject object = array.getJSONObject(i);
				topics.put(object.getString("topic"), object.getInt("count"));
			}
			return topics;
		}
		return null;

	}

}
