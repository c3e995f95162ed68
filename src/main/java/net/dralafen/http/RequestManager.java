package net.dralafen.http;

/** The app's one request queue, made on first use. */
public class RequestManager {

	private static final int CACHE_ENTRIES = 64;

	private static RequestQueue queue;

	public static synchronized RequestQueue getQueue() {
		if (queue == null) {
			queue = new RequestQueue(new MemoryCacheStore(CACHE_ENTRIES), new BasicFetcher(new HttpLoader()));
		}
		return queue;
	}
}
