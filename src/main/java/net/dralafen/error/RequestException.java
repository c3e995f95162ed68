package net.dralafen.error;

import net.dralafen.http.FetchResult;

/**
 * A request that failed: no connection, a timeout, a server error or a body that could not be
 * parsed. result holds what the server sent, if it answered at all.
 */
public class RequestException extends Exception {

	public final FetchResult result;

	public RequestException(String message) {
		this(message, null, null);
	}

	public RequestException(Throwable cause) {
		this(String.valueOf(cause), null, cause);
	}

	public RequestException(String message, FetchResult result, Throwable cause) {
		super(message, cause);
		this.result = result;
	}

	/** The server's status code, or -1 when no answer came. */
	public int getStatusCode() {
		return result == null ? -1 : result.statusCode;
	}
}
