/*
 * Performs one attempt over HttpURLConnection. It copies the timeout, headers and form body from
 * the request, then returns the status, each header value and the body read in full. The
 * connection is disconnected whether the attempt succeeds or throws.
 */
package net.dralafen.http;

import net.dralafen.store.NetworkLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs a request over HttpURLConnection. */
public class HttpLoader implements NetworkLoader {

	@Override
	public NetworkResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		try {
			// Both timeouts come from the request's retry policy, so a retried attempt uses the
			// grown value.
			connection.setConnectTimeout(request.getTimeoutMs());
			connection.setReadTimeout(request.getTimeoutMs());
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
			// The added headers are put last, so If-None-Match from the fetcher overrides a
			// request header of the same name.
			headers.putAll(additionalHeaders);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			byte[] body = request.getBody();
			// Only POST is told apart: any other method value is sent as GET. A POST with null or
			// empty params writes no body.
			if (request.getMethod() == Request.Method.POST) {
				connection.setRequestMethod("POST");
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", request.getBodyContentType());
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
				}
			} else {
				connection.setRequestMethod("GET");
			}
			int status = connection.getResponseCode();
			List<Header> responseHeaders = new ArrayList<Header>();
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection lists the status line under a null key; skipping it keeps the
				// status line out of the header list.
				if (entry.getKey() != null) {
					for (String value : entry.getValue()) {
						responseHeaders.add(new Header(entry.getKey(), value));
					}
				}
			}
			// For a status of 400 or more, getInputStream throws, so the body comes from the error
			// stream, which can be null.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return new NetworkResponse(status, responseHeaders, readFully(in));
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null stream gives an empty body, not null.
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
