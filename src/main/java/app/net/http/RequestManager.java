package app.net.http;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import milero.activity.WSApplication;

/**
 * The app's one request queue, made on first use from the application context.
 */
public class RequestManager {
	private static RequestQueue queue;

	public static synchronized RequestQueue getQueue() {
		if (queue == null) {
			queue = Volley.newRequestQueue(WSApplication.getAppContext());
		}
		return queue;
	}
}
