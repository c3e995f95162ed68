/*
 * Builds a nearby-search URL from the position, the radius and an optional keyword and language,
 * sends a GET through HttpHelper's client, and turns the JSON results into GeoAddress objects. The
 * two public overloads differ in how they fail. The one without a keyword throws, while the
 * keyword one prints the stack trace and returns null. A non-200 status gives null from both.
 * getGeoHelperInstance ignores its type and returns a new instance on each call.
 */
package com.location;

import android.net.Uri;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import wshz.share.utils.HttpHelper;

/**
 * Places around a position from the places service's nearby search (reached like the share
 * networks, so the "share.server" setting points it at this machine).
 */
public class GeoHelper {
	private static final String NEARBY_URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json";

	public static GeoHelper getGeoHelperInstance(GeoProviderType type) {
		return new GeoHelper();
	}

	public ArrayList<GeoAddress> getAroundAddresses(double latitude, double longitude, int radius,
			String language) throws Exception {
		return fetch(latitude, longitude, null, radius, language);
	}

	/** The places within radius metres whose name matches the keyword, or null on failure. */
	public ArrayList<GeoAddress> getAroundAddresses(double latitude, double longitude, String keyword,
			int radius, String language) {
		try {
			return fetch(latitude, longitude, keyword, radius, language);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private ArrayList<GeoAddress> fetch(double latitude, double longitude, String keyword,
			int radius, String language) throws Exception {
		Uri.Builder b = Uri.parse(NEARBY_URL).buildUpon()
				.appendQueryParameter("location", latitude + "," + longitude)
				.appendQueryParameter("radius", String.valueOf(radius));
		if (keyword != null) {
			b.appendQueryParameter("keyword", keyword);
		}
		if (language != null) {
			b.appendQueryParameter("language", language);
		}
		String url = b.build().toString();
		HttpClient client = HttpHelper.createHttpClient(null, url);
		HttpResponse response = client.execute(new HttpGet(url));
		// A non-200 status gives null rather than an empty list, so callers must check for both.
		if (response.getStatusLine().getStatusCode() != 200) {
			return null;
		}
		// A missing "results" array throws here, which the keyword overload turns into null.
		JSONArray results = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONArray("results");
		ArrayList<GeoAddress> list = new ArrayList<GeoAddress>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject r = results.getJSONObject(i);
			JSONObject loc = r.getJSONObject("geometry").getJSONObject("location");
			GeoAddress a = new GeoAddress();
			a.id = r.optString("place_id");
			a.name = r.optString("name");
			JSONArray types = r.optJSONArray("types");
			// Only the first entry of "types" is kept, and the value is "" when the array is
			// absent or empty.
			a.type = types != null && types.length() > 0 ? types.getString(0) : "";
			a.address = r.optString("vicinity");
			// lat and lng are required: one missing value throws and loses the whole list.
			a.latitude = String.valueOf(loc.getDouble("lat"));
			a.longitude = String.valueOf(loc.getDouble("lng"));
			list.add(a);
		}
		return list;
	}
}
