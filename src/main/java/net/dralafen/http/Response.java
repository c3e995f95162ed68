/*
 * Carries either a parsed result with an optional cache entry, or an error. The queue reads
 * cacheEntry, and the dispatcher uses isSuccess to choose between the two deliveries.
 */
package net.dralafen.http;

import net.dralafen.error.RequestException;
import net.dralafen.store.CacheStore;

/** A parsed response: the result, or the error that stands in its place. */
public class Response<T> {

	public interface ResponseListener<T> {
		void onResponse(T response);
	}

	public interface ErrorListener {
		void onErrorResponse(RequestException error);
	}

	public final T result;
	public final CacheStore.Entry cacheEntry;
	/**
	 * Null on every success; set only by error.
	 */
	public final RequestException error;

	private Response(T result, CacheStore.Entry cacheEntry, RequestException error) {
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = error;
	}

	public static <T> Response<T> success(T result, CacheStore.Entry cacheEntry) {
		return new Response<T>(result, cacheEntry, null);
	}

	public static <T> Response<T> error(RequestException error) {
		return new Response<T>(null, null, error);
	}

	/**
	 * Success depends on the error alone, so success(null, entry) still counts as a success, with
	 * a null result.
	 */
	public boolean isSuccess() {
		return error == null;
	}
}
