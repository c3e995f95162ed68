package net.dralafen.http;

import java.util.List;

/** What one network call returned: status, headers and body, as the loader read them. */
public class NetworkResponse {

	public final int statusCode;
	public final List<Header> headers;
	public final byte[] data;

	public NetworkResponse(int statusCode, List<Header> headers, byte[] data) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.data = data;
	}
}
