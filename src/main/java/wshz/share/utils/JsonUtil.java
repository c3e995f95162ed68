/*
 * Turns JSON text into Android values: the top-level members of an object, or of its "response"
 * member, are copied as strings into a Bundle, or a single int or string is fetched by key. Parse
 * errors are printed and reported as null, or as Integer.MIN_VALUE for ints.
 */
package wshz.share.utils;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	public static Bundle parseBundleFromOneLevelJson(String jsonStr)
	{
		Bundle bundle = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			bundle = new Bundle();
			Iterator<String> stringIterator = jsonObject.keys();
			String key;
			while(stringIterator.hasNext())
			{
				key = stringIterator.next();
				// getString coerces values, so {"expires_in":3600} stores "3600", and nested
				// objects are stored as their JSON text.
				bundle.putString(key, jsonObject.getString(key));
			}
			// An object with no members gives null, the same as a parse failure.
			if(bundle!=null&&!bundle.isEmpty())
			{
				return bundle;
			}else
			{
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static int parseIntFromOneLevelJson(String jsonStr , String key)
	{
		// Integer.MIN_VALUE marks a missing key, a non-numeric value or invalid JSON.
		int value = Integer.MIN_VALUE;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			value = jsonObject.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static String parseStringFromOneLevelJson(String jsonStr , String key)
	{
		String value = null ;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			value = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static Bundle parseRenRenBundleFromJson(String jsonStr) {
		Bundle bundle = null;
		try {
			JSONObject jsonObjectSec = new JSONObject(jsonStr).getJSONObject("response");
			bundle = new Bundle();
			Iterator<String> stringIterator = jsonObjectSec.keys();
			String key;
			while (stringIterator.hasNext()) {
				key = stringIterator.next();
				bundle.putString(key, jsonObjectSec.getString(key));
			}
			if (bundle != null && !bundle.isEmpty()) {
				return bundle;
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
