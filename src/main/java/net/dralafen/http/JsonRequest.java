/*
 * Builds a POST form body from its params map and parses each answer as a single JSON object on
 * the worker thread. The parse also derives the cache entry from the answer's headers. Parsed
 * objects go to the response listener, and the base class routes errors.
 */
package net.dralafen.http;

import net.dralafen.error.RequestException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/** Sends form fields (POST) and parses the answer as one JSON object. */
public class JsonRequest extends Request<JSONObject> {

	private final Map<String, String> params;
	private final Response.ResponseListener<JSONObject> listener;

	public JsonRequest(int method, String url, Map<String, String> params,
			Response.ResponseListener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(FetchResult result) {
		try {
			String json = new String(result.data, "UTF-8");
			// The cache entry is null when Cache-Control has no-store; the queue only caches a
			// non-null entry.
			return Response.success(new JSONObject(json), result.toCacheEntry());
		} catch (UnsupportedEncodingException e) {
			return Response.error(new RequestException(e.toString(), result, e));
		} catch (JSONException e) {
			// A body that is not one JSON object, an empty one included, becomes an error that
			// carries the result, so its status code stays readable.
			return Response.error(new RequestException(e.toString(), result, e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// A null listener makes a successful response silent.
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}
