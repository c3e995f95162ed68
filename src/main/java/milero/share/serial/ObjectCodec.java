package milero.share.serial;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an object's own and inherited instance fields (strings, numbers, booleans) into a JSON
 * object under their field names.
 */
public class ObjectCodec {
	public static JSONObject serialize(Object object) throws JSONException {
		JSONObject json = new JSONObject();
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || json.has(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				try {
					Object value = f.get(object);
					if (value != null) {
						json.put(f.getName(), value);
					}
				} catch (IllegalAccessException e) {
					throw new JSONException(e.toString());
				}
			}
		}
		return json;
	}
}
