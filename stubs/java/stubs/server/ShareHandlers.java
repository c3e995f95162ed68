/*
 * Stand-in for the share networks' servers (sign-in pages, token exchange, user info, friend
 * lists, status with photo upload), written from what the app's wshz.share helpers send and what
 * their parsers read. Requests reach it through the "share.server" setting (HttpHelper routes
 * every network's API there); the Host header still names the network. It issues tokens at
 * sign-in (OAuth 2 codes, or OAuth 1.0a request tokens, a verifier on authorize and the exchange
 * for an access token), accepts API calls only with a token it issued (in the parameters, a Bearer
 * header or an OAuth 1 header's oauth_token), keeps every upload (text fields and file bytes)
 * in uploads, and the accounts each user follows in follows.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareHandlers implements HttpHandler {
    static final String[] SIGN_IN = { "/oauth2/authorize", "/cgi-bin/oauth2/authorize",
            "/service/auth2/auth", "/oauth/authorize", "/0/auth", "/dialog/oauth", "/oauth/authenticate" };
    static final String[] REQUEST_TOKEN = { "/oauth/request_token" };
    static final String[] TOKEN = { "/oauth2/access_token", "/cgi-bin/oauth2/access_token",
            "/service/auth2/token", "/oauth/access_token", "/0/token" };
    static final String[] USER = { "/2/users/show.json", "/api/user/info", "/v2/user/~me", "/0/info", "/me",
            "/users/show.json", "/v2/user/info" };
    static final String[] FRIENDS = { "/2/friendships/friends.json", "/api/friends/idollist" };
    static final String[] FOLLOW = { "/2/friendships/create.json" };
    static final String[] PLACES = { "/maps/api/place/nearbysearch/json" };
    static final String[] UPLOAD = { "/2/statuses/upload.json", "/api/t/add_pic", "/me/photos",
            "/1.1/statuses/update_with_media.json", "/v2/blog/", "/shuo/v2/statuses/",
            "/statuses/upload.json", "/0/upload", "/v1/media/upload" };

    /** One upload as the server received it. */
    public static class Upload {
        public final String host;
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        Upload(String host, String path) {
            this.host = host;
            this.path = path;
        }
    }

    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    /** The accounts each user followed, by screen name, in the order followed. */
    public final Map<String, List<String>> follows = new ConcurrentHashMap<String, List<String>>();
    /** Friends every account has, by display name. */
    public final List<String> friends = new ArrayList<String>(
            Arrays.asList("Alice Zhang", "Bob Li", "Carol Wang", "Dave Chen", "Erin Zhao"));
    /** Places the places search knows, by name; they lie a few hundred metres apart. */
    public final List<String> places = new ArrayList<String>(
            Arrays.asList("Central Park Cafe", "City Library", "Riverside Park", "Railway Station"));
    /** The next this many uploads answer 500 (an outage the server is told to have). */
    public final AtomicInteger failNextUploads = new AtomicInteger();

    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** OAuth 1 request tokens, each with the callback it was asked with ("" for none). */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
    private final AtomicInteger counter = new AtomicInteger();

    /** Registers this on every path the networks' helpers call. */
    public static ShareHandlers registerOn(StubServer server) {
        ShareHandlers h = new ShareHandlers();
        for (String[] paths : new String[][] { SIGN_IN, REQUEST_TOKEN, TOKEN, USER, FRIENDS, FOLLOW, UPLOAD, PLACES }) {
            for (String p : paths) {
                server.register(p, h);
            }
        }
        return h;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Upload request = new Upload(ex.getRequestHeaders().getFirst("Host"), path);
            parse(ex, request);
            Map<String, String> p = withAuthorization(ex, request.fields);
            if (matches(path, PLACES)) {
                places(ex, p);
            } else if (matches(path, SIGN_IN)) {
                signIn(ex, p);
            } else if (matches(path, REQUEST_TOKEN)) {
                String token = "r" + counter.incrementAndGet() + "x" + Long.toHexString(System.nanoTime());
                requestTokens.put(token, p.containsKey("oauth_callback") ? p.get("oauth_callback") : "");
                send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true");
            } else if (matches(path, TOKEN) && p.containsKey("oauth_verifier")) {
                // Real OAuth 1.0a servers verify each request's oauth_signature with the consumer
                // and token secrets; this stub reads only oauth_token and oauth_verifier and
                // checks no signature, so a wrongly signed exchange still gets a token.
                String user = codes.remove(p.get("oauth_token") + " " + p.get("oauth_verifier"));
                if (user == null) {
                    send(ex, 401, "oauth_problem=token_rejected");
                } else {
                    String token = issue(user);
                    send(ex, 200, "oauth_token=" + token + "&oauth_token_secret=s" + token + "&user_id=" + user
                            + "&screen_name=" + user);
                }
            } else if (matches(path, TOKEN)) {
                // An OAuth 2 server checks the client's credentials and that redirect_uri matches
                // the authorization request; this stub ignores client_id, client_secret,
                // redirect_uri and grant_type, and a request with no code gets a token for a
                // brand-new user instead of an error.
                String user = p.containsKey("code") ? codes.remove(p.get("code")) : newUser();
                if (user == null) {
                    send(ex, 400, "{\"error\":\"invalid_grant\"}");
                } else {
                    send(ex, 200, tokenJson(issue(user), user));
                }
            } else if (user(p) == null) {
                send(ex, 401, "{\"error\":\"invalid_access_token\"}");
            } else if (Arrays.asList(USER).contains(path)) {
                String user = user(p);
                send(ex, 200, "{\"id\":\"" + user + "\",\"screen_name\":\"" + user + "\",\"name\":\""
                        + user + "\",\"username\":\"" + user + "\",\"email\":\"" + user + "@example.com\""
                        + ",\"response\":{\"user\":{\"name\":\"" + user + "\",\"blogs\":[{\"name\":\"" + user + "\"}]}}}");
            } else if (matches(path, FRIENDS)) {
                StringBuilder sb = new StringBuilder("{\"users\":[");
                for (int i = 0; i < friends.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append("{\"id\":\"f").append(i)
                            .append("\",\"screen_name\":\"").append(friends.get(i)).append("\"}");
                }
                send(ex, 200, sb.append("],\"total_number\":").append(friends.size()).append('}').toString());
            } else if (matches(path, FOLLOW)) {
                String name = p.get("screen_name");
                follows.computeIfAbsent(user(p), u -> Collections.synchronizedList(new ArrayList<String>())).add(name);
                send(ex, 200, "{\"id\":\"" + name + "\",\"screen_name\":\"" + name + "\",\"name\":\"" + name + "\"}");
            } else if (failNextUploads.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                send(ex, 500, "{\"error\":\"server_error\"}");
            } else {
                uploads.add(request);
                send(ex, 200, "{\"errcode\":0,\"id\":\"" + uploads.size() + "\",\"user\":\"" + user(p) + "\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    /** Nearby search: the known places matching the keyword, around the asked position. */
    private void places(HttpExchange ex, Map<String, String> p) throws IOException {
        // The real Places nearby search needs a key and limits results to a radius, and a missing
        // location gives an INVALID_REQUEST status; this stub ignores key and radius, lists every
        // known place matching keyword wherever the asked position is, puts place i 0.002*(i+1)
        // degrees north of it, and a missing location throws and answers 500.
        String[] at = p.get("location").split(",");
        double lat = Double.parseDouble(at[0]);
        double lng = Double.parseDouble(at[1]);
        String keyword = p.get("keyword");
        StringBuilder sb = new StringBuilder("{\"status\":\"OK\",\"results\":[");
        int n = 0;
        for (int i = 0; i < places.size(); i++) {
            String name = places.get(i);
            if (keyword != null && !name.toLowerCase().contains(keyword.toLowerCase())) {
                continue;
            }
            sb.append(n++ == 0 ? "" : ",").append("{\"place_id\":\"p").append(i).append("\",\"name\":\"")
                    .append(name).append("\",\"types\":[\"establishment\"],\"vicinity\":\"")
                    .append(i + 1).append(" Main Street\",\"geometry\":{\"location\":{\"lat\":")
                    .append(lat + 0.002 * (i + 1)).append(",\"lng\":").append(lng).append("}}}");
        }
        send(ex, 200, sb.append("]}").toString());
    }

    /**
     * The sign-in page: the user signs in at once and is sent back to redirect_uri (OAuth 2), or,
     * for an OAuth 1 request token, to its callback with the token and a verifier.
     */
    private void signIn(HttpExchange ex, Map<String, String> p) throws IOException {
        // Each sign-in makes a new user, so signing in twice gives two different accounts, where a
        // real network hands back the same account every time.
        String user = newUser();
        String back = p.get("redirect_uri");
        String requestToken = p.get("oauth_token");
        if (requestToken != null) {
            String callback = requestTokens.remove(requestToken);
            if (callback == null) {
                send(ex, 401, "oauth_problem=token_rejected");
                return;
            }
            String verifier = "v" + counter.incrementAndGet();
            codes.put(requestToken + " " + verifier, user);
            back = p.containsKey("oauth_callback") ? p.get("oauth_callback") : callback;
            back += (back.contains("?") ? "&" : "?") + "oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
        } else if ("token".equals(p.get("response_type")) || "user_agent".equals(p.get("type"))) {
            String token = issue(user);
            back += "#access_token=" + token + "&expires_in=86400&openid=" + user + "&name=" + user
                    + "&refresh_token=r" + token;
        } else {
            String code = "c" + counter.incrementAndGet();
            codes.put(code, user);
            back += (back.contains("?") ? "&" : "?") + "code=" + code;
        }
        ex.getResponseHeaders().set("Location", back);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private String newUser() {
        return "user" + counter.incrementAndGet();
    }

    private String issue(String user) {
        // Tokens here never expire or get revoked, though the answers give expires_in 86400, and
        // the refresh token ("r" plus the token) is never stored, so a refresh request reaches the
        // no-code branch and gets a new user; a real OAuth 2 server refuses an access token after
        // expires_in and refreshes for the same user.
        String token = "t" + counter.incrementAndGet() + "x" + Long.toHexString(System.nanoTime());
        tokens.put(token, user);
        return token;
    }

    /** The parameters with those an Authorization header carries: a Bearer token, or OAuth 1's. */
    private static Map<String, String> withAuthorization(HttpExchange ex, Map<String, String> fields) {
        Map<String, String> p = new LinkedHashMap<String, String>(fields);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            p.put("access_token", auth.substring(7).trim());
        } else if (auth != null && auth.startsWith("OAuth ")) {
            for (String pair : auth.substring(6).split(",")) {
                String[] kv = pair.trim().split("=", 2);
                p.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private String user(Map<String, String> p) {
        String token = p.get("access_token");
        if (token == null) {
            token = p.get("oauth_token");
        }
        return token == null ? null : tokens.get(token);
    }

    private static String tokenJson(String token, String user) {
        return "{\"access_token\":\"" + token + "\",\"expires_in\":\"86400\",\"uid\":\"" + user
                + "\",\"refresh_token\":\"r" + token + "\",\"douban_user_name\":\"" + user
                + "\",\"user\":{\"username\":\"" + user + "\"}}";
    }

    private static boolean matches(String path, String[] prefixes) {
        for (String p : prefixes) {
            if (path.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** Query, form and multipart parameters into fields; multipart file parts into files. */
    private static void parse(HttpExchange ex, Upload into) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), into.fields);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0];
            parseMultipart(body, boundary.replace("\"", "").trim(), into);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), into.fields);
        }
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Upload into) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                into.files.put(name, content);
            } else if (name != null) {
                into.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
