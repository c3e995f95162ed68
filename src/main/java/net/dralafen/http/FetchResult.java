package net.dralafen.http;

import net.dralafen.store.CacheStore;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The result a fetcher hands to the request: body and headers, from the network or the cache. */
public class FetchResult {

	public final int statusCode;
	public final byte[] data;
	public final Map<String, String> headers;
	public final List<Header> allHeaders;
	public final boolean notModified;
	public final long networkTimeMs;

	public FetchResult(int statusCode, byte[] data, List<Header> allHeaders, boolean notModified,
			long networkTimeMs) {
		this.statusCode = statusCode;
		this.data = data;
		this.allHeaders = allHeaders;
		this.notModified = notModified;
		this.networkTimeMs = networkTimeMs;
		this.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (allHeaders != null) {
			for (Header header : allHeaders) {
				headers.put(header.getName(), header.getValue());
			}
		}
	}

	/**
	 * The cache entry the answer's headers allow: none for no-store, fresh for max-age seconds
	 * after now, otherwise stale at once but kept for its ETag.
	 */
	public CacheStore.Entry toCacheEntry() {
		String cacheControl = headers.get("Cache-Control");
		long now = System.currentTimeMillis();
		long maxAge = 0;
		if (cacheControl != null) {
			for (String token : cacheControl.split(",")) {
				token = token.trim();
				if (token.equals("no-store")) {
					return null;
				}
				if (token.startsWith("max-age=")) {
					try {
						maxAge = Long.parseLong(token.substring(8));
					} catch (NumberFormatException e) {
						maxAge = 0;
					}
				}
			}
		}
		CacheStore.Entry entry = new CacheStore.Entry();
		entry.data = data;
		entry.etag = headers.get("ETag");
		String date = headers.get("Date");
		try {
			entry.serverDate = date == null ? 0 : Date.parse(date);
		} catch (IllegalArgumentException e) {
			entry.serverDate = 0;
		}
		entry.ttl = now + maxAge * 1000;
		entry.softTtl = entry.ttl;
		entry.responseHeaders = headers;
		entry.networkHeaders = allHeaders;
		return entry;
	}
}
