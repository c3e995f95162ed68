package net.dralafen.http;

import net.dralafen.error.RequestException;
import net.dralafen.store.CacheStore;
import net.dralafen.store.RequestFetcher;
import net.dralafen.store.ResponseDispatcher;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs added requests on worker threads: a fresh cache entry answers at once, otherwise the
 * fetcher goes to the network, the parsed answer is cached when it may be, and the dispatcher
 * hands the result or the error to the request's listeners.
 */
public class RequestQueue {

	private static final int DEFAULT_THREADS = 4;

	private final CacheStore cache;
	private final RequestFetcher fetcher;
	private final ResponseDispatcher dispatcher;
	private final ExecutorService executor;
	private final Set<Request<?>> current = new HashSet<Request<?>>();

	public RequestQueue(CacheStore cache, RequestFetcher fetcher) {
		this(cache, fetcher, DEFAULT_THREADS, new MainDispatcher());
	}

	public RequestQueue(CacheStore cache, RequestFetcher fetcher, int threads,
			ResponseDispatcher dispatcher) {
		this.cache = cache;
		this.fetcher = fetcher;
		this.dispatcher = dispatcher;
		this.executor = Executors.newFixedThreadPool(threads);
	}

	public <T> Request<T> add(final Request<T> request) {
		request.setRequestQueue(this);
		synchronized (current) {
			current.add(request);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				process(request);
			}
		});
		return request;
	}

	private void process(Request<?> request) {
		if (request.isCanceled()) {
			finish(request);
			return;
		}
		try {
			if (request.shouldCache()) {
				CacheStore.Entry entry = cache.getEntry(request.getCacheKey());
				if (entry != null && !entry.isExpired()) {
					dispatcher.deliverResponse(request, request.parseNetworkResponse(
							new FetchResult(200, entry.data, entry.networkHeaders, true, 0)));
					return;
				}
				request.setCacheEntry(entry);
			}
			Response<?> response = request.parseNetworkResponse(fetcher.fetch(request));
			if (request.shouldCache() && response.cacheEntry != null) {
				cache.put(request.getCacheKey(), response.cacheEntry);
			}
			dispatcher.deliverResponse(request, response);
		} catch (RequestException e) {
			dispatcher.deliverError(request, e);
		} catch (RuntimeException e) {
			dispatcher.deliverError(request, new RequestException(e));
		}
	}

	/** Cancels every request added with this tag that has not been delivered yet. */
	public void cancelAll(Object tag) {
		synchronized (current) {
			for (Request<?> request : current) {
				if (request.getTag() == tag) {
					request.cancel();
				}
			}
		}
	}

	void finish(Request<?> request) {
		synchronized (current) {
			current.remove(request);
		}
	}

	public void stop() {
		executor.shutdownNow();
	}
}
