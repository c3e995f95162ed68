/*
 * Posts each delivery to the main looper. There it hands a success or an error to the request
 * unless the request was canceled, then removes the request from its queue.
 */
package net.dralafen.http;

import android.os.Handler;
import android.os.Looper;

import net.dralafen.error.RequestException;
import net.dralafen.store.ResponseDispatcher;

/** Delivers results and errors on the main thread. */
public class MainDispatcher implements ResponseDispatcher {

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void deliverResponse(Request<?> request, Response<?> response) {
		deliverResponseThen(request, response, null);
	}

	@Override
	public void deliverResponseThen(final Request<?> request, final Response<?> response,
			final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver(request, response);
				if (runnable != null) {
					runnable.run();
				}
			}
		});
	}

	@Override
	public void deliverError(Request<?> request, RequestException error) {
		// An error is wrapped as a failed Response, so errors share the same path and the same
		// finish step.
		deliverResponse(request, Response.error(error));
	}

	@SuppressWarnings("unchecked")
	private static <T> void deliver(Request<T> request, Response<?> response) {
		// Cancellation is checked when the post runs on the main thread, so a request canceled
		// after its fetch gets no callback.
		if (!request.isCanceled()) {
			if (response.isSuccess()) {
				request.deliverResponse((T) response.result);
			} else {
				request.deliverError(response.error);
			}
		}
		// finish also runs for canceled requests, so the queue drops the request in either case.
		request.finish();
	}
}
