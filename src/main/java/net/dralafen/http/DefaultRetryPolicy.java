/*
 * Counts the retries of one request and grows its timeout. The loader reads getCurrentTimeout on
 * every attempt, and Request creates its own instance for each request unless another policy is
 * set.
 */
package net.dralafen.http;

import net.dralafen.error.RequestException;
import net.dralafen.store.RetryPolicy;

/** Retries a failed attempt up to maxRetries times, each time with a longer timeout. */
public class DefaultRetryPolicy implements RetryPolicy {

	public static final int DEFAULT_TIMEOUT_MS = 2500;
	public static final int DEFAULT_MAX_RETRIES = 1;
	public static final float DEFAULT_BACKOFF_MULT = 1f;

	private int currentTimeoutMs;
	private int currentRetryCount;
	private final int maxRetries;
	private final float backoffMultiplier;

	public DefaultRetryPolicy() {
		this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
	}

	public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
		this.currentTimeoutMs = initialTimeoutMs;
		this.maxRetries = maxRetries;
		this.backoffMultiplier = backoffMultiplier;
	}

	@Override
	public int getCurrentTimeout() {
		return currentTimeoutMs;
	}

	@Override
	public int getCurrentRetryCount() {
		return currentRetryCount;
	}

	@Override
	public void retry(RequestException error) throws RequestException {
		currentRetryCount++;
		// The count goes up before the check. With the defaults, the first failure makes the count
		// 1, which is not above 1, so one retry runs, and the timeout grows from 2500 to 5000 ms
		// because the multiplier is 1. The second failure makes the count 2 and throws.
		currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
		if (currentRetryCount > maxRetries) {
			throw error;
		}
	}
}
