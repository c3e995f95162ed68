/*
 * A request holds its target, its retry policy, its cancel flag and the cache entry the queue
 * found for it. Subclasses supply parsing and delivery. The queue sets the cache entry and the
 * queue link before fetching, BasicFetcher reads them, and the dispatcher calls deliverResponse or
 * deliverError and then finish.
 */
package net.dralafen.http;

import net.dralafen.error.RequestException;
import net.dralafen.store.CacheStore;
import net.dralafen.store.RetryPolicy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/** One request on the queue: where it goes, what it sends, and how its answer is parsed. */
public abstract class Request<T> {

	public interface Method {
		int GET = 0;
		int POST = 1;
	}

	private static final String PARAMS_ENCODING = "UTF-8";

	private final int method;
	private final String url;
	private final Response.ErrorListener errorListener;
	/**
	 * Each request gets its own policy, because the policy keeps a retry count and the current
	 * timeout.
	 */
	private RetryPolicy retryPolicy = new DefaultRetryPolicy();
	private boolean shouldCache;
	/**
	 * Written by whatever thread cancels and read on the worker and main threads, hence volatile.
	 */
	private volatile boolean canceled;
	private CacheStore.Entry cacheEntry;
	private RequestQueue queue;
	private Object tag;

	public Request(int method, String url, Response.ErrorListener errorListener) {
		this.method = method;
		this.url = url;
		this.errorListener = errorListener;
		// Only GET caches by default; a POST must opt in with setShouldCache.
		this.shouldCache = method == Method.GET;
	}

	public int getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The key is the URL alone, so cached POSTs to one URL with different params would share one
	 * entry.
	 */
	public String getCacheKey() {
		return url;
	}

	public Object getTag() {
		return tag;
	}

	public Request<T> setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public Request<T> setRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
		return this;
	}

	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}

	/**
	 * Read afresh for each attempt, so it follows the policy's growth after every retry.
	 */
	public int getTimeoutMs() {
		return retryPolicy.getCurrentTimeout();
	}

	public Request<T> setShouldCache(boolean shouldCache) {
		this.shouldCache = shouldCache;
		return this;
	}

	public boolean shouldCache() {
		return shouldCache;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Set by the queue before the fetch; a null entry sends no conditional header.
	 */
	void setCacheEntry(CacheStore.Entry entry) {
		cacheEntry = entry;
	}

	public CacheStore.Entry getCacheEntry() {
		return cacheEntry;
	}

	void setRequestQueue(RequestQueue queue) {
		this.queue = queue;
	}

	/**
	 * Without a queue, as for a request never added, nothing is removed.
	 */
	void finish() {
		if (queue != null) {
			queue.finish(this);
		}
	}

	public Map<String, String> getHeaders() {
		return Collections.emptyMap();
	}

	/** Form fields sent in the body of a POST; null sends no body. */
	protected Map<String, String> getParams() {
		return null;
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=" + PARAMS_ENCODING;
	}

	public byte[] getBody() {
		Map<String, String> params = getParams();
		// Null and empty params both give a null body.
		if (params == null || params.isEmpty()) {
			return null;
		}
		StringBuilder encoded = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Pairs follow the map's iteration order; for example, {a: "x y", b: "1"} in that
				// order gives a=x+y&b=1.
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				encoded.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING)).append('=')
						.append(URLEncoder.encode(entry.getValue(), PARAMS_ENCODING));
			}
			return encoded.toString().getBytes(PARAMS_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected in practice.
			throw new RuntimeException(e);
		}
	}

	/** Parses the fetched body on a worker thread. */
	protected abstract Response<T> parseNetworkResponse(FetchResult result);

	/** Hands the parsed result to the listener, on the dispatcher's thread. */
	protected abstract void deliverResponse(T response);

	public void deliverError(RequestException error) {
		if (errorListener != null) {
			errorListener.onErrorResponse(error);
		}
	}
}
