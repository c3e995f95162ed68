package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the filter mall server and its download server, on StubServer.
 * Queries are form posts to /public/index.php?_url=/milero/...: filterPackageQuery (from, to:
 * the packages with ids in that range; a package's address is its zip filter_<id>.zip, or for
 * type 1 the folder filter_<id>/ that holds one <name>.zip per filter), filterPackageCount,
 * filterDetail (filterTableId). Files
 * put with {@link #putFile} are served under /files/ with byte ranges, as resumed downloads ask.
 * The ad config (/resource/.../config_for_android.xml) lists the promotions added with
 * {@link #addPromotion}, each with its picture's address.
 */
public class MallHandlers {
	/** One package the mall lists. */
	public static class FilterPackage {
		public final int id;
		public final int type;
		public final String title;
		public final Map<String, String> filters = new TreeMap<String, String>();

		public FilterPackage(int id, int type, String title) {
			this.id = id;
			this.type = type;
			this.title = title;
		}
	}

	private final Map<Integer, FilterPackage> packages = new TreeMap<Integer, FilterPackage>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> promotions = new TreeMap<String, String>();
	private String baseUrl;

	public static MallHandlers register(StubServer server) {
		MallHandlers handlers = new MallHandlers();
		handlers.baseUrl = server.getBaseUrl();
		server.register("/public/index.php", handlers::query);
		server.register("/files/", handlers::file);
		server.register("/resource/", handlers::adConfig);
		return handlers;
	}

	/**
	 * Catalogue for the start: package 1, whose filters the camera's levels unlock (type 1), and
	 * two free packages, each with two filters, an icon (one of the app's placeholder drawables,
	 * read from the working directory) and its zips; each filter's lookup table is one of the
	 * app's own identity tables. The camera list for version 1 (the manifest's versionCode) names
	 * no camera downloads.
	 */
	public MallHandlers addSamples() throws IOException {
		putFile("cameras/1/camera_downinfor.json", "{\"version\":1,\"cameras\":[]}".getBytes("UTF-8"));
		byte[] table = Files.readAllBytes(Paths.get("src/main/assets/NewFilters/L4L/Leo.flt"));
		String[] titles = { "Film", "Mono", "Pro" };
		for (int id = 1; id <= titles.length; id++) {
			FilterPackage p = new FilterPackage(id, id == 1 ? 1 : 0, titles[id - 1]);
			p.filters.put(titles[id - 1].toLowerCase() + "_1", titles[id - 1] + " 1");
			p.filters.put(titles[id - 1].toLowerCase() + "_2", titles[id - 1] + " 2");
			addPackage(p);
			byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/filter_" + id + ".png"));
			putFile("pic_" + id + ".png", png);
			Map<String, byte[]> demo = new TreeMap<String, byte[]>();
			Map<String, byte[]> filters = new TreeMap<String, byte[]>();
			for (String name : p.filters.keySet()) {
				demo.put(name + ".png", png);
				// A type-1 package's filters are served one zip each, under filter_<id>/.
				Map<String, byte[]> zip = p.type == 1 ? new TreeMap<String, byte[]>() : filters;
				zip.put(name + ".png", png);
				zip.put(name + ".flt", table);
				if (p.type == 1) {
					putFile("filter_" + id + "/" + name + ".zip", zip(zip));
				}
			}
			putFile("demo_" + id + ".zip", zip(demo));
			if (p.type != 1) {
				putFile("filter_" + id + ".zip", zip(filters));
			}
		}
		return this;
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
		return bytes.toByteArray();
	}

	public synchronized void addPackage(FilterPackage p) {
		packages.put(p.id, p);
	}

	/** A promotion with the given id whose picture is the file put under imagePath. */
	public synchronized void addPromotion(String id, String imagePath) {
		promotions.put(id, imagePath);
	}

	private void adConfig(HttpExchange exchange) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Promotions>");
		synchronized (this) {
			for (Map.Entry<String, String> p : promotions.entrySet()) {
				xml.append("<Promotion><id>").append(p.getKey()).append("</id><PortraitImage>")
						.append(fileUrl(p.getValue())).append("</PortraitImage></Promotion>");
			}
		}
		StubServer.respond(exchange, 200, "text/xml; charset=utf-8", xml.append("</Promotions>").toString());
	}

	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	/** The address of a file put under the given path. */
	public String fileUrl(String path) {
		return baseUrl + "/files/" + path;
	}

	private void query(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(StubServer.readBody(exchange));
		String raw = exchange.getRequestURI().getRawQuery();
		String call = raw == null ? "" : parse(raw).get("_url");
		try {
			JSONObject out;
			synchronized (this) {
				if ("/milero/filterPackageQuery".equals(call)) {
					out = packageList(intParam(params, "from", 1), intParam(params, "to", Integer.MAX_VALUE));
				} else if ("/milero/filterPackageCount".equals(call)) {
					out = new JSONObject().put("size", packages.size());
				} else if ("/milero/filterDetail".equals(call)) {
					FilterPackage p = packages.get(intParam(params, "filterTableId", -1));
					if (p == null) {
						StubServer.respond(exchange, 404, "application/json", "{}");
						return;
					}
					out = detail(p);
				} else {
					StubServer.respond(exchange, 404, "application/json", "{}");
					return;
				}
			}
			StubServer.respond(exchange, 200, "application/json; charset=utf-8", out.toString());
		} catch (Exception e) {
			StubServer.respond(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private JSONObject packageList(int from, int to) throws Exception {
		JSONArray list = new JSONArray();
		for (FilterPackage p : packages.values()) {
			if (p.id < from || p.id > to) {
				continue;
			}
			list.put(new JSONObject().put("id", p.id).put("type", p.type).put("version", 1)
					.put("title", p.title).put("Descript", p.title + " filters")
					.put("DemoPic", fileUrl("pic_" + p.id + ".png"))
					.put("DownloadUrl", fileUrl("filter_" + p.id + (p.type == 1 ? "/" : ".zip"))));
		}
		return new JSONObject().put("filterpackages", list);
	}

	private JSONObject detail(FilterPackage p) throws Exception {
		JSONArray titles = new JSONArray();
		for (Map.Entry<String, String> f : p.filters.entrySet()) {
			titles.put(new JSONObject().put("Filename", f.getKey()).put("Title", f.getValue()));
		}
		return new JSONObject().put("id", p.id).put("DetailDownloadUrl", fileUrl("demo_" + p.id + ".zip"))
				.put("DetailFilterDescript", p.title + " filters").put("EachDetailTitle", titles);
	}

	private void file(HttpExchange exchange) throws IOException {
		byte[] data;
		synchronized (this) {
			data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
		}
		if (data == null) {
			StubServer.respond(exchange, 404, "text/plain", "");
			return;
		}
		int start = 0;
		int end = data.length - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Integer.parseInt(bounds[0]);
			if (bounds[1].length() > 0) {
				end = Math.min(end, Integer.parseInt(bounds[1]));
			}
			code = 206;
		}
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", "application/octet-stream");
		if (code == 206) {
			headers.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		}
		int length = Math.max(0, end - start + 1);
		exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		out.write(data, start, length);
		out.close();
	}

	private static int intParam(Map<String, String> params, String name, int fallback) {
		String v = params.get(name);
		return v == null ? fallback : Integer.parseInt(v);
	}

	private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> out = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return out;
	}
}
