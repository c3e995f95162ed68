/*
 * Turns a JSON document of promoted apps into a list of AppItem objects for the given locale.
 * createAppItemsFromJson strips a leading byte order mark and reads the shared "applications_all"
 * array. It appends either the Chinese or the English array to that array. It then passes the
 * merged array to parseJsonArrayToApps, which reads the locale's name and description keys for
 * each entry.
 */
package milero.activity.popularize;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFactory {

	/** 解析应用集合 */
	public static ArrayList<AppItem> createAppItemsFromJson(String jsonText, Locale currentLocal) {
		JSONArray appsArray = null, temp = null;
		
		if (jsonText != null) {
			// A leading U+FEFF byte order mark would make the JSON parser reject the text, so it
			// is cut off first.
			if (jsonText.startsWith("\ufeff")) {
				jsonText = jsonText.substring(1);
			}
			try {
				// If the text is malformed or has no "applications_all" array, the exception
				// leaves appsArray null and the method returns null.
				JSONObject jsonObj = new JSONObject(jsonText);

				/** 读取公用json数据 */
				appsArray = jsonObj.getJSONArray("applications_all");

				/** 读取语言区域化的json数据，合并 */
				if (currentLocal.equals(Locale.CHINA)) {
					// Only Locale.CHINA reads this array; every other locale, including other
					// Chinese variants, takes the English branch. If the localized array is
					// missing, the exception is thrown here, but the shared entries already in
					// appsArray are kept.
					temp = jsonObj.getJSONArray("applications_zh");
					int length = temp.length();
					for (int i = 0; i < length; i++) {
						appsArray.put(temp.getJSONObject(i));
					}
				} else {
					temp = jsonObj.getJSONArray("applications_en");
					int length = temp.length();
					for (int i = 0; i < length; i++) {
						appsArray.put(temp.getJSONObject(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Null comes back for null text, unparseable JSON or an empty merged array, so callers
			// must check for it.
			if (appsArray != null && appsArray.length() > 0) {
				return parseJsonArrayToApps(appsArray, currentLocal);
			}
		}

		return null;
	}

	/** 解析json数据集合为应用数据集合 */
	private static ArrayList<AppItem> parseJsonArrayToApps(JSONArray jsonApps, Locale currentLocal) {
		ArrayList<AppItem> AppList = new ArrayList<AppItem>();

		int length = jsonApps.length();
		for (int i = 0; i < length; i++) {
			JSONObject jsonObj = null;
			try {
				jsonObj = jsonApps.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObj != null) {
				String name = null, desc = null; // 应用名称、应用描述
				if (currentLocal.equals(Locale.CHINA)) {
					try {
						name = jsonObj.getString("app_name_zh");
						desc = jsonObj.getString("app_desc_zh");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						name = jsonObj.getString("app_name_en");
						desc = jsonObj.getString("app_desc_en");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				String logoPath = null, url = null; // 应用logo、应用下载地址
				try {
					logoPath = jsonObj.getString("app_logo_path");
					url = jsonObj.getString("app_url");

					// An entry missing its localized name or description is still added, with null
					// in those fields. An entry missing the logo path or URL is skipped.
					AppItem product = new AppItem(name, desc, logoPath, url);
					AppList.add(product);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return AppList;
	}
}
