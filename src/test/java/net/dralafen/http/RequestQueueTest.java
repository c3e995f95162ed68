/*
 * Sends JsonRequest objects through RequestManager's queue to handlers on a local server. It
 * checks GET and POST bodies, one retry on a 5xx answer, no retry on a 4xx, and the status carried
 * by errors for an unparsable body and an unreachable server. Each handler counts its hits in
 * calls. The listeners put answers into result and error, which the tests read once send returns.
 * send turns caching off so that every request reaches the server.
 */
package net.dralafen.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import net.dralafen.error.RequestException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestQueueTest {

	private StubServer server;
	/**
	 * JUnit builds a new instance for each test, so the hit count starts at zero in every test.
	 */
	private final AtomicInteger calls = new AtomicInteger();
	private final AtomicReference<JSONObject> result = new AtomicReference<JSONObject>();
	private final AtomicReference<RequestException> error = new AtomicReference<RequestException>();

	@Before
	public void setUp() throws IOException {
		server = StubServer.start();
		server.register("/echo", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				calls.incrementAndGet();
				JSONObject json = new JSONObject();
				try {
					json.put("method", exchange.getRequestMethod());
					// Echoes the raw body text the client sent, so the test can compare the form
					// encoding.
					json.put("body", StubServer.readBody(exchange));
				} catch (Exception e) {
					throw new IOException(e);
				}
				StubServer.respond(exchange, 200, "application/json", json.toString());
			}
		});
		// 503 on the first call, then an answer.
		server.register("/flaky", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// n counts hits on /flaky: the first gets 503 with an empty body, the second 200
				// with {"n":2}.
				int n = calls.incrementAndGet();
				StubServer.respond(exchange, n == 1 ? 503 : 200, "application/json", n == 1 ? "" : "{\"n\":" + n + "}");
			}
		});
		server.register("/status/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				calls.incrementAndGet();
				String path = exchange.getRequestURI().getPath();
				// The status is the path's last segment, so /status/404 answers 404 with the plain
				// text no, which is not JSON.
				StubServer.respond(exchange, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), "text/plain", "no");
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void send(int method, String path, Map<String, String> params) {
		JsonRequest request = new JsonRequest(method, server.getBaseUrl() + path, params,
				new Response.ResponseListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						result.set(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(RequestException e) {
						error.set(e);
					}
				});
		// Without this, a cached answer could satisfy a request without a server hit, and calls
		// would undercount.
		request.setShouldCache(false);
		RequestManager.getQueue().add(request);
		// Polls for at most 10 seconds, idling the main looper so posted responses reach the
		// listeners; if interrupted it returns early and the assertions see whatever was set.
		long end = System.currentTimeMillis() + 10000;
		while (result.get() == null && error.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Test
	public void getAndPostReachTheServer() throws Exception {
		send(Request.Method.GET, "/echo", null);
		assertEquals("GET", result.get().getString("method"));

		result.set(null);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("lang", "en");
		// LinkedHashMap fixes the order, lang before q, and the form encoding turns the space into
		// +, giving lang=en&q=a+b.
		params.put("q", "a b");
		send(Request.Method.POST, "/echo", params);
		assertEquals("POST", result.get().getString("method"));
		assertEquals("lang=en&q=a+b", result.get().getString("body"));
		assertNull(error.get());
	}

	@Test
	public void serverErrorIsRetriedOnce() throws Exception {
		// Passes only if the 503 leads to a second try: n of 2 shows the answer came from the
		// second hit.
		send(Request.Method.POST, "/flaky", null);
		assertNull(error.get());
		assertEquals(2, result.get().getInt("n"));
	}

	@Test
	public void clientErrorFailsWithoutRetry() {
		send(Request.Method.GET, "/status/404", null);
		assertNull(result.get());
		assertEquals(404, error.get().getStatusCode());
		// A count of 1 proves the 404 was not retried.
		assertEquals(1, calls.get());
	}

	@Test
	public void persistentServerErrorFailsAfterRetry() {
		send(Request.Method.GET, "/status/500", null);
		assertEquals(500, error.get().getStatusCode());
		// Two hits for a 500: the first try plus one retry, then the error.
		assertEquals(2, calls.get());
	}

	@Test
	public void unparsableBodyAndNoServerAreErrors() {
		// A 200 whose body is no cannot be parsed as JSON, so the error still carries status 200.
		send(Request.Method.GET, "/status/200", null);
		assertNotNull(error.get());
		assertEquals(200, error.get().getStatusCode());

		error.set(null);
		String base = server.getBaseUrl();
		// After stop nothing listens at base, so the request fails without any HTTP status.
		server.stop();
		// The success listener is null, since only the error listener is expected to run.
		JsonRequest request = new JsonRequest(Request.Method.GET, base + "/echo", null, null,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(RequestException e) {
						error.set(e);
					}
				});
		RequestManager.getQueue().add(request);
		long end = System.currentTimeMillis() + 10000;
		// This loop does not sleep; it idles the looper repeatedly until the error arrives or 10
		// seconds pass.
		while (error.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The test expects -1 as the status of an error that has no HTTP response.
		assertEquals(-1, error.get().getStatusCode());
	}
}
