/*
 * Saves friend groups as JSON files, one per group name, in a "friends" folder under the app's
 * private files directory; the constructor creates that folder if it is missing. Each file holds
 * the owner under "admin" and the serialized friends under "users".
 */
package milero.share.friends;

import android.content.Context;

import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.share.model.Friend;
import milero.share.serial.ObjectCodec;

public class FriendStore {

	private Context context;
	private String dirPath;

	public FriendStore(Context context) {
		this.context = context;
		ensureDirectory();
	}

	/**
	 * The group name is used directly as the file name, so saving the same name again overwrites
	 * that file.
	 */
	public void saveGroup(String name, String owner, ArrayList<Friend> users)
			throws IOException, JSONException {
		File file = new File(dirPath + File.separator + name);
		JSONArray array = new JSONArray();
		for (Friend user : users) {
			JSONObject object = ObjectCodec.serialize(user);
			array.put(object);
		}

		// An empty list writes nothing, so a file already saved for this group is left as it was.
		if (array.length() > 0) {
			JSONObject root = new JSONObject();
			root.put("admin", owner);
			root.put("users", array);
			FileUtils.writeString(file, root.toString());
		}

	}

	private void ensureDirectory() {
		dirPath = context.getFilesDir() + File.separator + "friends";
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}
}
