/*
 * Loads a list of advertisements and posts it to the handler as message what 1. loadAds(false)
 * reads a JSON cache file less than seven days old on a plain thread, downloads any images still
 * missing and rewrites the cache if it changed; an empty or stale cache falls through to
 * loadAds(true). loadAds(true) runs ConfigFetchTask, which fetches and parses a remote XML config,
 * downloads every portrait image, saves the cache and posts the list, possibly null, on the UI
 * thread. The cache directory is chosen once in the constructor and holds both the JSON file and
 * the images.
 */
package app.advertisement;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import app.util.FileUtils;
import app.util.HttpHelper2;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AdManager {
	
	 private Handler mHandler;
	 private String mCacheDir;
	 
	public AdManager(Context context, Handler handler) {
		mHandler = handler;
		initCacheDir(context);
	}

	/**
	 * Uses Android/data/<package>/ on external storage when it is mounted, otherwise the internal
	 * cache dir; mCacheDir always ends with a separator, so file names are appended directly.
	 */
	private void initCacheDir(Context context){
		 String state = Environment.getExternalStorageState();
	        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
	            mCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
	                    + "Android" + File.separator + "data" + File.separator + context.getPackageName()
	                    + File.separator;
	        } else {
	            mCacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
	        }

	        File cacheDir = new File(mCacheDir);
	        if (!cacheDir.exists()) {
	            cacheDir.mkdirs();
	        }
	}

	
	/**
	 * Never returns null: an unreadable file, bad JSON, a missing key or a stale file all give an
	 * empty list, and array entries that are not objects are skipped.
	 */
	private ArrayList<AdItem> loadCachedAds() {
		ArrayList<AdItem> ads = new ArrayList<AdItem>();
		String json = null;
		try {
			json = FileUtils.readFileToString(new File(mCacheDir + "advertisements.json"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (json != null) {
			try {
				JSONObject jobj = new JSONObject(json);
				// modify_time is the save time in milliseconds written by saveAds; the age limit
				// is 604,800,000 ms, which still fits in an int.
				long modifyTime = jobj.getLong("modify_time");
				// 7 days.
				if (System.currentTimeMillis() - modifyTime < 7 * 24 * 3600 * 1000) {
					JSONArray jarr = jobj.getJSONArray("advertisements");
					final int l = jarr.length();
					for (int i = 0; i < l; ++i) {
						JSONObject entry = jarr.optJSONObject(i);
						if (entry != null) {
							AdItem item = new AdItem();
							item.setPortraitImage(optStringOrNull(entry, "portrait_image"));
							item.setLocalImagePath(optStringOrNull(entry, "local_image_path"));
							ads.add(item);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ads;
	}

	/**
	 * Maps a missing key or JSON null to Java null, so a null local_image_path written by saveAds
	 * reads back as null and is downloaded again.
	 */
	private static String optStringOrNull(JSONObject obj, String key) {
		return obj.isNull(key) ? null : obj.optString(key);
	}
	
	/**
	 * Both branches post through mHandler with what 1; the cached branch posts from a background
	 * thread, and an empty cache recurses once into the forced branch.
	 */
	public void loadAds(boolean forceLoad){
		if (forceLoad) {
			(new ConfigFetchTask()).execute((Void[])null);
		} else {
			ArrayList<AdItem> ads = loadCachedAds();
			if (ads != null && ads.size() != 0) {
				(new Thread() {
		               @Override
		               public void run() {
		            	   cacheMissingImages(ads);
		                   Message msg = mHandler.obtainMessage(1);
		                   msg.obj = ads;
		                   msg.sendToTarget();
		               }
		           }).start();			
			} else {
				loadAds(true);
			}
		}
	}
	
	/**
	 * Downloads only entries without a local path; a failed download leaves the path null but
	 * still sets dirty, so the file is rewritten with a fresh modify_time.
	 */
	private void cacheMissingImages(ArrayList<AdItem> ads){
		boolean dirty = false;
		for (AdItem item:ads) {			
			if (item.getLocalImagePath() == null) {
				String localPath = downloadImage(item.getPortraitImage());
				item.setLocalImagePath(localPath);
				dirty = true;
			}
		}
		if (dirty) {
			saveAds(ads);
		}
	}
	
	public void reloadAds(){
		loadAds(false);
	}
	
	/**
	 * Writes nothing for a null or empty list and stops on any JSONException, leaving the previous
	 * file in place; the layout written here is exactly what loadCachedAds reads.
	 */
	private void saveAds(ArrayList<AdItem> ads){
		if (ads == null || ads.size() == 0) {
			return;
		}
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("modify_time", System.currentTimeMillis());
		} catch (JSONException e) {
			return;
		}
		JSONArray jarr = new JSONArray();
		for (AdItem item:ads) {
			try {
				JSONObject entry = new JSONObject();
				entry.put("portrait_image", item.getPortraitImage());
				entry.put("local_image_path", item.getLocalImagePath());
				jarr.put(entry);
			} catch (JSONException e) {
				return;
			}
		}
		try {
			jobj.put("advertisements", jarr);
		} catch (JSONException e) {
			return;
		}
		try {
			FileUtils.writeString(new File(mCacheDir + "advertisements.json"), jobj.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Returns null for a null URL or when the request throws or yields no stream; otherwise the
	 * path of the saved file.
	 */
	private String downloadImage(String url) {
		String savedPath = null;
		if (url != null) {
			ByteArrayOutputStream baos = null;
			try {
				baos = HttpHelper2.sendRequest(url, "GET", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (baos != null) {
				// The name is the last path segment up to its last '.', if it has one, e.g.
				// ".../img/ad_01.png" gives "ad_01".
				int slash = url.lastIndexOf('/');
				int dot = url.lastIndexOf('.');
				String fname = url.substring(slash + 1, dot > slash ? dot : url.length());
				savedPath = saveImage(fname, baos);
			}
		}
		return savedPath;
	}

	/**
	 * The file is overwritten if it exists, and the path is returned regardless of write errors,
	 * which are only printed.
	 */
	private String saveImage(String fileName, ByteArrayOutputStream os) {
		File imageFile = new File(mCacheDir + fileName);
		byte[] data = os.toByteArray();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imageFile);
			fos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageFile.getAbsolutePath();
	}

	/**
	 * Runs the remote fetch off the UI thread; its Object parameters are not read.
	 */
	private class ConfigFetchTask extends AsyncTask<Object, Integer, ArrayList<AdItem>> {

		/**
		 * A failed download leaves that item's local path as it was, null for freshly parsed
		 * items.
		 */
		private void cacheImages(ArrayList<AdItem> ads) {
			for (AdItem item : ads) {
				String url = item.getPortraitImage();

				String localPath = downloadImage(url);
				if (localPath == null) {
					continue;
				}
				item.setLocalImagePath(localPath);
			}
		}

		@Override
		protected ArrayList<AdItem> doInBackground(Object... params) {
			ArrayList<AdItem> ads = fetchRemoteAds();
			if (ads != null) {
				cacheImages(ads);
				saveAds(ads);
			}
			return ads;
		}

		@Override
		protected void onPostExecute(ArrayList<AdItem> result) {
			Message msg = mHandler.obtainMessage(1);
			msg.obj = result;
			msg.sendToTarget();
			super.onPostExecute(result);
		}

		/**
		 * The server base comes from the system property milero.server, with a built-in default;
		 * any request exception returns null.
		 */
		private ArrayList<AdItem> fetchRemoteAds() {
			String xml = null;
			try {
				xml = HttpHelper2
						.requestAsString(
								System.getProperty("milero.server", "http://api.vendor.example") + "/resource/001/323/config_for_android.xml",
								"GET", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (xml != null)
				return parseAdConfig(xml);
			else
				return null;
		}

		/**
		 * Creates the list at START_DOCUMENT, starts an item at each Promotion start tag, sets
		 * PortraitImage from its text and adds the item at the Promotion end tag; e.g.
		 * <Promotion><PortraitImage>u</PortraitImage></Promotion> gives one item with image "u". A
		 * parse error ends the loop and returns the items added so far.
		 */
		private ArrayList<AdItem> parseAdConfig(String xml) {
			ArrayList<AdItem> ads = null;
			XmlPullParser parser = Xml.newPullParser();
			StringReader reader = new StringReader(xml);
			AdItem adInstance = null;
			try {
				String tagName;
				parser.setInput(reader);
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						ads = new ArrayList<AdItem>();
						break;
					case XmlPullParser.START_TAG:
						tagName = parser.getName();
						if (tagName.equals("Promotion")) {
							adInstance = new AdItem();
						} else if (tagName.equals("id")) {
							adInstance.setId(parser.nextText());
						} else if (tagName.equals("PortraitImage")) {
							adInstance.setPortraitImage(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equals("Promotion")
								&& adInstance != null) {
							ads.add(adInstance);
							adInstance = null;
						}
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				reader.close();
			}
			return ads;
		}

	}	

}
