/*
 * Sends the given map as form parameters through Volley's getParams, then decodes the response
 * body with the charset named in its headers (UTF-8 when none is named) into a JSONObject, which
 * is handed to the listener on delivery. Bytes in an unsupported charset or text that is not a
 * JSON object become a ParseError, and Volley routes that to the error listener. The parsed
 * headers also set how Volley may cache the response.
 */
package app.net.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that sends its parameters as a form and reads a JSON object back.
 */
public class JsonRequest extends Request<JSONObject> {
	private final Map<String, String> params;
	private final Response.Listener<JSONObject> listener;

	public JsonRequest(int method, String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// A null listener is allowed; the parsed object is then dropped.
		if (listener != null) {
			listener.onResponse(response);
		}
	}
}
