/*
 * Persists friend lists per SNS, one file each, under a "friends" directory in app storage.
 * cacheUsers turns every SnsUser into a Base64 string through SerializeUtil and writes the
 * strings, with the admin name, as a JSON object. getCacheUsers reverses this only when the stored
 * admin matches the one requested; otherwise it deletes the file. The cache is thus keyed by SNS
 * name and holds one account per SNS.
 */
package milero.share.functions;

import android.content.Context;

import com.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.share.bean.SnsUser;
import milero.share.utils.SerializeUtil;

public class UserCache {
	private static final String CACHE_DIR = "friends";

	private Context mContext;
	private String mCachePath;

	public UserCache(Context context) {
		mContext = context;
		init();
	}

	public void cacheUsers(String snsName, String adminName,
			ArrayList<SnsUser> users) throws IOException, JSONException {
		File file = new File(mCachePath + File.separator + snsName);

		JSONArray usersJsonArray = new JSONArray();
		for (SnsUser user : users) {
			String userBase64 = SerializeUtil.encodeToBase64(user);
			usersJsonArray.put(userBase64);
		}
		// An empty list writes nothing, so any earlier file for that SNS stays in place.
		if (usersJsonArray.length() > 0) {
			JSONObject json = new JSONObject();
			json.put("admin", adminName);
			json.put("users", usersJsonArray);
			FileHelper.writeStringToFile(file, json.toString());
		}
	}

	public ArrayList<SnsUser> getCacheUsers(String snsName, String adminName)
			throws JSONException, StreamCorruptedException, IOException,
			ClassNotFoundException {
		File file = new File(mCachePath + File.separator + snsName);
		if (file.exists()) {
			ArrayList<SnsUser> users = new ArrayList<SnsUser>();
			String jsonText = FileHelper.readFileAsString(file);
			JSONObject json = new JSONObject(jsonText);
			String admin = json.getString("admin");
			// On a mismatch the file is removed and null is returned, the same as when no file
			// exists.
			if (admin.equals(adminName)) {
				JSONArray usersJsonArray = json.getJSONArray("users");
				int length = usersJsonArray.length();
				for (int index = 0; index < length; index++) {
					String userBase64 = usersJsonArray.getString(index);
					SnsUser user = (SnsUser) SerializeUtil.decodeFromBase64(userBase64);
					users.add(user);
				}
			} else {
				file.delete();
				users = null;
			}
			return users;
		}
		return null;
	}

	private void init() {
		mCachePath = mContext.getFilesDir() + File.separator + CACHE_DIR;
		File path = new File(mCachePath);
		if (!path.exists()) {
			path.mkdirs();
		}
	}

	public static void cleanUserCache(String pathStr) {
		File path = new File(pathStr);
		if (path.exists()) {
			// File.delete removes only a file or an empty directory, so a non-empty directory
			// stays.
			path.delete();
		}
	}
}
