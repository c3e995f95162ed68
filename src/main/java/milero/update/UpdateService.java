package milero.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the app's remote config (native ad slots, banner views) once a start. The home, capture
 * and ad code read its text from {@link #configJson} and {@link #CONFING_STRING}.
 */
public class UpdateService extends Service {
	private static final String TAG = UpdateService.class.getSimpleName();

	public static String configJson;
	public static String CONFING_STRING;

	/** The update server; the system property "milero.server" points it elsewhere (tests, the start). */
	public static String getServerUrl() {
		return System.getProperty("milero.server", "http://download.vendor.example");
	}

	public static String getConfigUrl() {
		return getServerUrl() + "/milero/config.json";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String config = download(getConfigUrl());
				if (config != null) {
					configJson = config;
					CONFING_STRING = config;
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	static String download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "config download failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
