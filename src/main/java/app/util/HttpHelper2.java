/*
 * Opens an HttpURLConnection with a 15 s connect and a 30 s read timeout, form-encodes the Bundle
 * for POST, and buffers the whole response body in memory. requestAsString then decodes that
 * buffer as UTF-8. Bad URLs, timeouts and network errors reach the caller as exceptions.
 */
package app.util;

import android.os.Bundle;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests: the body of a GET, or of a POST with the params as a form, or null when
 * the server answers other than 200.
 */
public class HttpHelper2 {

    public static ByteArrayOutputStream sendRequest(String url, String method, Bundle params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        try {
            // Params are ignored for any method but POST, so a GET must carry its query in url.
            if (params != null && "POST".equals(method)) {
                Uri.Builder form = new Uri.Builder();
                for (String key : params.keySet()) {
                    // String.valueOf turns each Bundle value into text, so a null value is sent as
                    // the text "null"; Uri.Builder percent-encodes keys and values.
                    form.appendQueryParameter(key, String.valueOf(params.get(key)));
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                // getEncodedQuery is null for an empty Bundle, in which case an empty body is
                // sent.
                String query = form.build().getEncodedQuery();
                out.write((query == null ? "" : query).getBytes("UTF-8"));
                out.close();
            }
            // Any other status, 201 and 204 included, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body;
        } finally {
            // Runs on every path, including after an exception or a null return.
            conn.disconnect();
        }
    }

    public static String requestAsString(String url, String method, Bundle params) throws Exception {
        ByteArrayOutputStream body = sendRequest(url, method, params);
        // Decodes as UTF-8 whatever charset the response declares.
        return body == null ? null : body.toString("UTF-8");
    }
}
