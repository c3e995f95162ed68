/*
 * Converts between a list of strings and JSON array text, logging any failure and returning an
 * empty or partial result instead of throwing.
 */
package milero.activity.collage;

import com.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;

public class JsonUtil {
	public final static String TAG = "JSONUtil";

	/**
	 * Text that isn't a JSON array gives an empty list.
	 */
	public static ArrayList<String> str2Array(String str) {
		ArrayList<String> arrayList = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				String variable = array.getString(i);
				arrayList.add(variable);
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}

		return arrayList;
	}

	public static String array2Str(ArrayList<String> array) {
		String output = "";
		try {
			JSONArray json = new JSONArray();
			for (String s : array) {
				json.put(s);
			}
			output = json.toString();
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}

		return output;
	}
}
