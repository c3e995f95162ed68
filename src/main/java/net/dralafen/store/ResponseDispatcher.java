/*
 * Hands request outcomes back: a response, a response together with a Runnable, or a
 * RequestException error.
 */
package net.dralafen.store;

import net.dralafen.error.RequestException;
import net.dralafen.http.Request;
import net.dralafen.http.Response;

public interface ResponseDispatcher {
	void deliverResponse(Request<?> request, Response<?> response);

	void deliverResponseThen(Request<?> request, Response<?> response,
			Runnable runnable);

	void deliverError(Request<?> request, RequestException error);
}
