/*
 * Keeps feedback messages, device details, the latest version with its change log and a config
 * string in memory, and answers the feedback, update and config requests from them under one lock.
 * User messages and replies share one list whose ids are its size plus one, so they interleave in
 * arrival order. fetch walks that list forwards, or backwards when to_before is 1, keeps ids past
 * begin_id and stops at limit, where a negative limit takes all.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the feedback server and the update server, on StubServer.
 * Feedback: /rest/2.0/feedback/feedback?method=fb_send_msg|fb_fetch_msg|fb_set_info, form posts;
 * messages are kept in memory with rising msg_id, replies from the support side are added with
 * {@link #reply}. Update: /milero/update.xml gives the latest version (set with
 * {@link #setLatestVersion}), /milero/config.json the remote config ({@link #setConfig}).
 */
public class SettingsHandlers {
	public static final int FROM_USER = 1;
	public static final int FROM_SERVER = 2;

	/** One stored feedback message. */
	public static class Record {
		public final long id;
		public final int type;
		public final String content;
		public final long timestamp;

		Record(long id, int type, String content, long timestamp) {
			this.id = id;
			this.type = type;
			this.content = content;
			this.timestamp = timestamp;
		}
	}

	private final List<Record> records = new ArrayList<Record>();
	private final Map<String, String> deviceInfo = new HashMap<String, String>();
	private int latestVersionCode = 1;
	private String changeLog = "";
	private String config = "{}";
	private String baseUrl = "";

	public static SettingsHandlers register(StubServer server) {
		SettingsHandlers handlers = new SettingsHandlers();
		handlers.baseUrl = server.getBaseUrl();
		server.register("/rest/2.0/feedback/", handlers::feedback);
		server.register("/milero/update.xml", handlers::update);
		server.register("/milero/config.json", handlers::config);
		return handlers;
	}

	public synchronized List<Record> getRecords() {
		return new ArrayList<Record>(records);
	}

	public synchronized Map<String, String> getDeviceInfo() {
		return new HashMap<String, String>(deviceInfo);
	}

	/** A reply from the support side, listed with the user's messages. */
	public synchronized Record reply(String content) {
		Record r = new Record(records.size() + 1, FROM_SERVER, content, System.currentTimeMillis() / 1000);
		records.add(r);
		return r;
	}

	public synchronized void setLatestVersion(int versionCode, String changeLog) {
		this.latestVersionCode = versionCode;
		this.changeLog = changeLog;
	}

	public synchronized void setConfig(String config) {
		this.config = config;
	}

	static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			map.put(key, value);
		}
		return map;
	}

	private void feedback(HttpExchange ex) throws IOException {
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		Map<String, String> form = parseForm(StubServer.readBody(ex));
		String method = query.get("method");
		JSONObject params = new JSONObject();
		try {
			synchronized (this) {
				if ("fb_send_msg".equals(method)) {
					String content = form.get("msg_content");
					if (content == null || content.isEmpty()) {
						StubServer.respond(ex, 400, "application/json", "{\"error_msg\":\"msg_content missing\"}");
						return;
					}
					Record r = new Record(records.size() + 1, FROM_USER, content, System.currentTimeMillis() / 1000);
					records.add(r);
					params.put("msg_id", r.id);
				} else if ("fb_fetch_msg".equals(method)) {
					params.put("records", fetch(form));
				} else if ("fb_set_info".equals(method)) {
					deviceInfo.putAll(form);
				} else {
					StubServer.respond(ex, 404, "application/json", "{\"error_msg\":\"unknown method\"}");
					return;
				}
			}
			StubServer.respond(ex, 200, "application/json",
					new JSONObject().put("response_params", params).toString());
		} catch (org.json.JSONException e) {
			StubServer.respond(ex, 500, "application/json", "{}");
		}
	}

	/** begin_id (0 or less: from the newest or oldest end), to_before (1: lower ids, newest first), limit. */
	private JSONArray fetch(Map<String, String> form) throws org.json.JSONException {
		long begin = parseLong(form.get("begin_id"), 0);
		boolean toBefore = "1".equals(form.get("to_before"));
		long limit = parseLong(form.get("limit"), 50);
		List<Record> picked = new ArrayList<Record>();
		for (int i = 0; i < records.size(); i++) {
			Record r = records.get(toBefore ? records.size() - 1 - i : i);
			boolean inRange = begin <= 0 || (toBefore ? r.id < begin : r.id > begin);
			if (inRange && (limit < 0 || picked.size() < limit)) {
				picked.add(r);
			}
		}
		JSONArray array = new JSONArray();
		for (Record r : picked) {
			array.put(new JSONObject().put("msg_id", r.id).put("msg_type", r.type).put("msg_content", r.content)
					.put("timestamp", r.timestamp));
		}
		return array;
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return def;
		}
	}

	private void update(HttpExchange ex) throws IOException {
		String xml;
		synchronized (this) {
			xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<version version_code=\"" + latestVersionCode
					+ "\" url_market=\"market://details?id=milero.activity\" url_direct=\"" + baseUrl
					+ "/milero/milero.apk\">\n<change_log country_code=\"us\"><![CDATA[" + changeLog
					+ "]]></change_log>\n</version>\n</update>\n";
		}
		StubServer.respond(ex, 200, "text/xml", xml);
	}

	private void config(HttpExchange ex) throws IOException {
		String body;
		synchronized (this) {
			body = config;
		}
		StubServer.respond(ex, 200, "application/json", body);
	}
}
