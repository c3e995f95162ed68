/*
 * Runs a request to get a FetchResult, reporting failure as RequestException.
 */
package net.dralafen.store;

import net.dralafen.error.RequestException;
import net.dralafen.http.FetchResult;
import net.dralafen.http.Request;

public interface RequestFetcher {
	FetchResult fetch(Request<?> request) throws RequestException;
}
