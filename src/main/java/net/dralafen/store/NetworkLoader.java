/*
 * Performs one network request with extra headers supplied by the caller, returning the response
 * or throwing IOException.
 */
package net.dralafen.store;

import net.dralafen.http.NetworkResponse;
import net.dralafen.http.Request;

import java.io.IOException;
import java.util.Map;

public interface NetworkLoader {
	NetworkResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException;
}
