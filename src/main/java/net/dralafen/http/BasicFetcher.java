/*
 * Fetches one request in a loop until it returns or throws. Each pass rebuilds the conditional
 * header from the request's cache entry, asks the NetworkLoader, and returns on a 2xx status or on
 * a 304 that a cache entry can answer. A 5xx status or an IOException goes to the request's
 * RetryPolicy, which either lets the loop go round again or rethrows. Any other status is thrown
 * at once.
 */
package net.dralafen.http;

import net.dralafen.error.RequestException;
import net.dralafen.store.CacheStore;
import net.dralafen.store.NetworkLoader;
import net.dralafen.store.RequestFetcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a request through a NetworkLoader. A lost connection, a timeout or a 5xx answer is
 * tried again as the request's RetryPolicy allows; any other answer outside 2xx/304 fails at once.
 */
public class BasicFetcher implements RequestFetcher {

	private final NetworkLoader loader;

	public BasicFetcher(NetworkLoader loader) {
		this.loader = loader;
	}

	@Override
	public FetchResult fetch(Request<?> request) throws RequestException {
		// The start is taken once, outside the loop, so the reported time covers every attempt,
		// retries included.
		long start = System.currentTimeMillis();
		while (true) {
			CacheStore.Entry entry = request.getCacheEntry();
			Map<String, String> headers = new HashMap<String, String>();
			// An entry without an ETag sends no If-None-Match, so the server answers in full.
			if (entry != null && entry.etag != null) {
				headers.put("If-None-Match", entry.etag);
			}
			RequestException error;
			try {
				NetworkResponse response = loader.performRequest(request, headers);
				long time = System.currentTimeMillis() - start;
				// A 304 with no cache entry falls through and is thrown below as a non-2xx status
				// under 500.
				if (response.statusCode == 304 && entry != null) {
					return new FetchResult(304, entry.data, entry.networkHeaders, true, time);
				}
				FetchResult result = new FetchResult(response.statusCode, response.data,
						response.headers, false, time);
				if (response.statusCode >= 200 && response.statusCode < 300) {
					return result;
				}
				error = new RequestException("HTTP " + response.statusCode, result, null);
				if (response.statusCode < 500) {
					throw error;
				}
			} catch (IOException e) {
				error = new RequestException(e);
			}
			// retry either returns, so the loop tries again with whatever timeout the policy now
			// reports, or throws the error out of fetch.
			request.getRetryPolicy().retry(error);
		}
	}
}
