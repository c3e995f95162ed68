/*
 * Builds a list of AppItem objects for one locale from an app-list JSON text. parseApps strips a
 * leading byte order mark and reads the shared "applications_all" array. It appends the locale's
 * own array to that one and hands the merged array to parseAppItems. parseAppItems uses the same
 * locale test to choose the name and description keys.
 */
package milero.activity.apps;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListParser {

	/**
	 * Parses the app list JSON, adding the entries for the given locale to the common ones.
	 */
	public static ArrayList<AppItem> parseApps(String appsInfo,
			Locale locale) {

		// Null input returns null instead of throwing.
		if (null != appsInfo) {
			if (appsInfo.startsWith("\ufeff")) {// strip the byte order mark
				appsInfo = appsInfo.substring(1);
			}
		} else {
			return null;
		}

		JSONArray appsAll = null;

		// A missing key or a bad element stops the merge at that point but is not fatal. If
		// "applications_all" was already read, its entries and any entries appended before the
		// failure are still parsed.
		try {
			JSONObject json = new JSONObject(appsInfo);
			appsAll = json.getJSONArray("applications_all");
			// Only an exact zh_CN locale selects the Chinese arrays and keys; zh_TW or a bare zh
			// locale falls to English.
			if (locale.equals(Locale.CHINA)) {
				JSONArray tempArray = json.getJSONArray("applications_zh");
				int count_zh = tempArray.length();
				for (int i = 0; i < count_zh; ++i) {
					appsAll.put(tempArray.getJSONObject(i));
				}
			} else {
				JSONArray tempArray = json.getJSONArray("applications_en");
				int count_en = tempArray.length();
				for (int i = 0; i < count_en; ++i) {
					appsAll.put(tempArray.getJSONObject(i));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An empty or unreadable list also yields null, never an empty list, so callers must
		// handle null for both cases.
		if (appsAll != null && appsAll.length() > 0) {
			return parseAppItems(appsAll, locale);
		} else {
			return null;
		}
	}

	private static ArrayList<AppItem> parseAppItems(JSONArray array, Locale locale) {
		ArrayList<AppItem> appItems = new ArrayList<AppItem>();
		for (int i = 0, length = array.length(); i < length; ++i) {
			JSONObject jsonData = null;
			try {
				jsonData = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Array elements that aren't JSON objects are skipped.
			if (null == jsonData) {
				continue;
			}

			String appName = null;
			String appDesc = null;

			// If the name key is missing, getString throws before the description is read, so both
			// stay null; the entry is still kept.
			if (locale.equals(Locale.CHINA)) {
				try {
					appName = jsonData.getString("app_name_zh");
					appDesc = jsonData.getString("app_desc_zh");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					appName = jsonData.getString("app_name_en");
					appDesc = jsonData.getString("app_desc_en");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Unlike the name, a missing logo path or URL drops the whole entry.
			try {
				String logoPath = jsonData.getString("app_logo_path");
				String appUrl = jsonData.getString("app_url");

				// app item created.
				AppItem appItem = new AppItem(appName, appDesc, logoPath,
						appUrl);
				appItems.add(appItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return appItems;
	}

}
