/*
 * Exposes a request's current timeout and retry count; retry takes a failure and may throw
 * RequestException.
 */
package net.dralafen.store;

import net.dralafen.error.RequestException;

public interface RetryPolicy {

	int getCurrentTimeout();

	void retry(RequestException error)
			throws RequestException;

	int getCurrentRetryCount();
}
