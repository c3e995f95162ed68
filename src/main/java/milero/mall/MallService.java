/*
 * Runs as a short-lived background service that checks the cached camera download info against the
 * app's version code and, after a mismatch, removes filter archives that fail an MD5 check or were
 * left incomplete. onCreate starts three independent jobs: the cache check, a fetch of the first
 * filter package when the local database lacks its title or picture, and a fetch of the package
 * count into preferences for MallActivity. The cache check downloads the JSON on a worker thread
 * when the file is absent. loadCacheFile then either starts a fresh download after a version
 * mismatch or posts message 0, which handleMessage answers with stopSelf after one second.
 */
package milero.mall;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.handler.ActivityHandler;
import app.util.ApplicationUtils;
import app.util.FileUtils;
import app.util.MediaStorage;
import app.util.PrefsUtil;

import app.net.http.RequestManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import app.net.http.request.JsonRequest;

import com.database.FilterDbManager;
import com.rensabex.CpuInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.WSApplication;
import milero.mall.download.FilterDownloader;

public class MallService extends Service implements Handler.Callback {

	private File cacheFile = null;

	/**
	 * The ABI name is read once at construction; updateCameras matches it against each camera
	 * entry's cpu field.
	 */
	private String cpuAbi = CpuInfo.getAbiName();

	private Handler handler = new ActivityHandler(this);

	/**
	 * Set in the download thread's finally block whether or not the download succeeded, so the
	 * reload that follows never starts a second download.
	 */
	private boolean downloadDone = false;

	/** The mall server's address: the system property milero.server, set to the local stand-in. */
	static String serverUrl() {
		return System.getProperty("milero.server", "http://milero.example");
	}

	/**
	 * cacheFile must be set here, before loadCacheFile, which reads it on both paths.
	 */
	private void checkCache() {
		cacheFile = new File(MediaStorage.getCameraDir()
				+ "camera_downinfor.json");
		if (!cacheFile.exists()) {
			new Thread(downloadRunnable).start();
		} else {
			loadCacheFile();
		}
	}

	private Runnable downloadRunnable = new Runnable() {

		@Override
		public void run() {
			File file = new File(MediaStorage.getCameraDir()
					+ "camera_downinfor.json");

			try {
				// The remote path includes the app's version code, so each app version fetches its
				// own info file.
				int versionCode = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
				URL url = new URL(FilterDownloader.baseUrl + versionCode
						+ File.separator
						+ "camera_downinfor.json");
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				// Data goes to a .tmp file first and is renamed onto the cache name only once
				// fully written; if the rename fails the partial copy is removed and the cache
				// file is not written to.
				File tmp = new File(file.getPath() + ".tmp");
				FileOutputStream fos = new FileOutputStream(tmp);
				byte[] buffer = new byte[1024];
				int count = -1;
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
				fos.flush();
				fos.close();
				if (!tmp.renameTo(file)) {
					tmp.delete();
				}
			} catch (Exception e) {
                e.printStackTrace();
			} finally {
				// Runs even after a failed download, so loadCacheFile always follows; with no file
				// it throws, the exception is caught, and the service stops after a second.
				downloadDone = true;
				loadCacheFile();
			}
		}
	};

	private void loadCacheFile() {
		StringBuffer sb = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			JSONObject json = new JSONObject(sb.toString());
			// A missing field or an unreadable file lands in the catch, which also schedules the
			// stop.
			int version = json.getInt("version");
			int versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			// 比较json中的version和当前版本，如果不同则从网络重新下载
			if (version != versionCode && !downloadDone) {
				// Because of downloadDone this branch runs only on the first load: the archives
				// are checked and a download starts, and after the download thread's reload a
				// mismatch sends the stop message instead.
				if (version != versionCode) {
					WSApplication.getInstance().setAdEnabled(true);
				}

				updateCameras(json);
				new Thread(downloadRunnable).start();
				return;
			} else {
				handler.sendEmptyMessageDelayed(0, 1000);
			}

		} catch (Exception e) {
			handler.sendEmptyMessageDelayed(0, 1000);
		}

	}

	private void updateCameras(JSONObject json) {
		// Devices reporting armeabi-v7a-neon skip the archive check entirely.
		if (cpuAbi.equals("armeabi-v7a-neon")) {
			return;
		}

		try {
			JSONArray array = json.getJSONArray("cameras");
			JSONObject camera = null;
			// Only the first camera entry whose cpu equals this device's ABI is used.
			for (int i = 0; i < array.length(); ++i) {
				JSONObject obj = (JSONObject) array.get(i);
				String cpu = obj.getString("cpu");

				if (cpuAbi.equals(cpu)) {
					camera = obj;
					break;
				}
			}

			if (camera == null) {
				return;
			}

			JSONArray downloads = camera.getJSONArray("downloudinfor");
			JSONObject item = null;
			String md5, name;
			for (int i = 0; i < downloads.length(); ++i) {
				item = (JSONObject) downloads.get(i);
				md5 = item.getString("md5");
				name = item.getString("name");

				File file = new File(MediaStorage.getCameraDir() + name + ".zip");
				// Entries whose name would resolve outside the camera directory are skipped before
				// any file is checked or deleted.
				if (!isInsideDir(new File(MediaStorage.getCameraDir()), file)) {
					continue;
				}
				// A ready resource is kept only if its MD5 matches the listed one; a mismatch,
				// like an incomplete download, deletes both the zip and its database record.
				if (ApplicationUtils.isResourceReady(name)) {
					String fileMd5 = FileUtils.computeMd5(file);
					if (!md5.equals(fileMd5)) {
						file.delete();
						FilterDbManager.getInstance().deleteDownloadByName(name);
					}
				} else if (ApplicationUtils.isDownloadIncomplete(name)) {
					file.delete();
					FilterDbManager.getInstance().deleteDownloadByName(name);
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Compares canonical paths, so .. segments and links are resolved first. The trailing
	 * separator stops a sibling such as camera2 from matching a base of camera. For example, base
	 * /x/camera and name ../y give /x/y.zip, which does not start with /x/camera/, so the result
	 * is false. An IOException ends updateCameras' loop through its catch.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		checkCache();
		fetchFilterPackagesIfMissing();
		fetchFilterCount();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every message stops the service; the only sender here is loadCacheFile's delayed message 0.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			this.stopSelf();
			break;

		default:
			this.stopSelf();
			break;
		}

		return true;
	}

	/**
	 * Posts with no parameters and handles only a success response, storing size under
	 * filterpackage_count, the key MallActivity.onRefresh reads.
	 */
	private void fetchFilterCount() {
		RequestQueue mRequestQueue = RequestManager.getQueue();
		HashMap<String, String> params = new HashMap<String, String>();
		mRequestQueue.add(new JsonRequest(Request.Method.POST,
				MallService.serverUrl() + "/public/index.php?_url=/milero/filterPackageCount",
				params, filterCountListener(), null));
	}

	private Response.Listener<JSONObject> filterCountListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					int size = response.getInt("size");
					PrefsUtil.putInt("filterpackage_count", size);
				} catch (Exception e) {
				}
			}
		};
	}

	/**
	 * Package id 1 serves as the check: if its title or demo picture is missing or empty, the
	 * range 1 to 1 is requested from the server.
	 */
	private void fetchFilterPackagesIfMissing() {
		String title = FilterDbManager.getInstance().getPackageTitle(1);
		String pic = FilterDbManager.getInstance().getPackageFilterPicUrl(1);
		if (title == null || title.isEmpty() || pic == null || pic.isEmpty()) {
			RequestQueue mRequestQueue = RequestManager.getQueue();
			Map<String, String> params = new HashMap<String, String>();
			params.put("lang", ApplicationUtils.getLanguageTag(this));
			params.put("from", "1");
			params.put("to", "1");
			mRequestQueue.add(new JsonRequest(Request.Method.POST,
					MallService.serverUrl() + "/public/index.php?_url=/milero/filterPackageQuery",
					params, filterPackageListener(), null));
		}
	}

	private Response.Listener<JSONObject> filterPackageListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray jarr = response.getJSONArray("filterpackages");
					int size = jarr.length();
					JSONObject item;

					// Each package replaces any stored row with the same id by deleting and then
					// inserting, with the last two fields stored empty; a missing field throws and
					// ends the loop, keeping the packages already written.
					for (int i = 0; i < size; ++i) {
						item = jarr.getJSONObject(i);
						int id = item.getInt("id");
						String pic = item.getString("DemoPic");
						String url = item.getString("DownloadUrl");
						int type = item.getInt("type");
						int version = item.getInt("version");
						String title = item.getString("title");
						String desc = item.getString("Descript");

						FilterDbManager.getInstance().deletePackage(id);
						FilterDbManager.getInstance().insertFilterPackage(id,
								pic, url, type, version, title, desc, "", "");
					}

				} catch (Exception e) {
				}
			}
		};
	}
}
