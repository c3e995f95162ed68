/*
 * Converts a JSON array text to a list of strings and a list of strings back to JSON array text.
 * Any org.json error is logged as a warning instead of being thrown.
 */
package milero.activity.puzzle;

import java.util.ArrayList;

import org.json.JSONArray;

import app.util.Logger;

public class JsonUtil2 {
    /**
     * If parsing fails partway, the list keeps the elements already read, which may be none.
     */
    public static ArrayList<String> parseStringArray(String jsonText) {
        ArrayList<String> arrayList = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(jsonText);
            for (int i = 0; i < array.length(); i++) {
                arrayList.add(array.getString(i));
            }
        } catch (Exception e) {
            Logger.warn("JSONUtil", e.getMessage());
        }
        return arrayList;
    }
    /**
     * Returns an empty string, not "[]", when building fails, for example when array is null and
     * the loop throws.
     */
    public static String toJsonString(ArrayList<String> array) {
        String result = "";
        try {
            JSONArray jArray = new JSONArray();
            for (String str : array) {
                jArray.put(str);
            }
            result = jArray.toString();
        } catch (Exception e) {
            Logger.warn("JSONUtil", e.getMessage());
        }
        return result;
    }
}
