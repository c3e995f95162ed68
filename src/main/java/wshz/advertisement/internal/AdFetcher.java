/*
 * Supplies a list of Advertisement objects to a Handler, and can send an email request for an ad.
 * The list comes from a JSON cache file that is valid for a week, or from a remote XML config when
 * the cache is empty. Each ad's image is downloaded into mCacheDir, and its local path is stored
 * on the ad before the list is written back to the cache. Results are posted as
 * MSG_WHAT_AD_ACHIEVED with the list in obj, and as MSG_WHAT_EMAIL_SENDED with arg1 set to 1 on
 * success or 0 on failure.
 */
package wshz.advertisement.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.utils.FileHelper;
import com.utils.HttpUtility;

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

import milero.share.utils.SerializeUtil;

public class AdFetcher
{
	/* constant values */
	public static final int MSG_WHAT_AD_ACHIEVED = 1;
	public static final int MSG_WHAT_EMAIL_SENDED = 2;
	private static final String URL_CONFIG = "http://api.vendor.example/resource/001/323/config_for_android.xml";
	public static final String URL_SEND_MAIL = "http://my.vendor.example/activitypowersketch/sendEmail";
	/**
	 * This file is kept in the context's internal cache directory, while images go to mCacheDir.
	 */
	private static final String CACHE_FILE_NAME = "advertisements.json";

	/* variables */
	private String mCacheDir;
	private File mAdCacheFile;
	private Handler mResultReveiver;

	public AdFetcher(Context context, Handler resultReceiver)
	{
		mResultReveiver = resultReceiver;
		init(context);
	}

	/**
	 * The image directory is Android/data/<package>/ on external storage when it is mounted, and
	 * the internal cache otherwise. The trailing separator is required because saveToFile appends
	 * the file name directly.
	 */
	private void init(Context context)
	{
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			mCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + "Android" + File.separator
                        + "data" + File.separator + context.getPackageName() + File.separator;
		}

		else
		{
			mCacheDir = context.getCacheDir().getAbsolutePath() + File.separator;
		}

		File cacheFile = new File(mCacheDir);

		if (!cacheFile.exists())
		{
			cacheFile.mkdirs();
		}

		mAdCacheFile = new File(context.getCacheDir(), CACHE_FILE_NAME);
	}

	/**
	 * The network path posts its result from onPostExecute; the cache path posts from a plain
	 * background thread, because downloading any missing images may block.
	 */
	public void asyncGetAdItems(boolean fromInternet)
	{
		if (fromInternet)
		{
			new AsyncGetAdItemsFromInternet().execute();
		}

		else
		{
			final ArrayList<Advertisement> ads = readCachedAds();

			// readCachedAds returns an empty list when the file is missing, expired or unreadable,
			// and that case falls back to the network.
			if (ads == null || ads.size() == 0)
			{
				asyncGetAdItems(true);
			}

			else
			{
				new Thread()
				{
					@Override
					public void run()
					{
						fixAdItemsIfNecessary(ads);
						Message msg = mResultReveiver.obtainMessage(AdFetcher.MSG_WHAT_AD_ACHIEVED);
						msg.obj = ads;
						msg.sendToTarget();
					}
				}.start();
			}
		}
	}

	/**
	 * Any ad without an image path triggers a rewrite of the cache, even if the new download also
	 * fails and the path stays null.
	 */
	private void fixAdItemsIfNecessary(ArrayList<Advertisement> ads)
	{
		boolean needRefreshCache = false;

		for (Advertisement ad : ads)
		{
			if (ad.getImagePath() == null)
			{
				String imagePath = fetchAdImage(ad.getImageUrl());
				ad.setImagePath(imagePath);
				needRefreshCache = true;
			}
		}

		if (needRefreshCache)
		{
			cacheAds(ads);
		}
	}

	public void asyncGetAdItems()
	{
		asyncGetAdItems(false);
	}

	public void asyncSendEmail(String receiver, String adId)
	{
		new AsyncSendEmailTask().execute(receiver, adId);
	}

	private ArrayList<Advertisement> readCachedAds()
	{
		ArrayList<Advertisement> ads = new ArrayList<Advertisement>();
		String jsonText = null;

		try
		{
			jsonText = FileHelper.readFileAsString(mAdCacheFile);
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (jsonText != null)
		{
			try
			{
				JSONObject json = new JSONObject(jsonText);
				long lastTime = json.getLong("modify_time");
				long currentTime = System.currentTimeMillis();

				// the cache is valid for one week
				if (currentTime - lastTime < 1000 * 60  * 60 * 24 * 7)
				{
					JSONArray jsonAds = json.getJSONArray("advertisements");
					int size = jsonAds.length();

					for (int index = 0; index < size; index++)
					{
						String adText = jsonAds.getString(index);
						// Each entry is a base64-serialized Advertisement; entries that decode to
						// anything else are skipped.
						Object object = SerializeUtil.decodeFromBase64(adText);

						if (object instanceof Advertisement)
						{
							ads.add((Advertisement) object);
						}
					}
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return ads;
	}

	/**
	 * A failure to encode any ad abandons the write, so the existing cache file is left unchanged.
	 */
	private void cacheAds(ArrayList<Advertisement> ads)
	{
		if (ads == null || ads.size() == 0)
		{
			return;
		}

		JSONObject json = new JSONObject();

		try
		{
			json.put("modify_time", System.currentTimeMillis());
		}

		catch (JSONException e)
		{
			return;
		}

		JSONArray jsonAds = new JSONArray();

		for (Advertisement ad : ads)
		{
			String base64String;

			try
			{
				base64String = SerializeUtil.encodeToBase64(ad);
				jsonAds.put(base64String);
			}

			catch (IOException e)
			{
				return;
			}
		}

		try
		{
			json.put("advertisements", jsonAds);
		}

		catch (JSONException e)
		{
			return;
		}

		try
		{
			FileHelper.writeStringToFile(mAdCacheFile, json.toString());
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private String fetchAdImage(String adImageUrl)
	{
		String imagePath = null;

		if (adImageUrl != null)
		{
			ByteArrayOutputStream baos = null;

			try
			{
				baos = HttpUtility.requestStream(adImageUrl, "GET", null);
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (baos != null)
			{
				int nameStart = adImageUrl.lastIndexOf('/') + 1;
				int nameEnd = adImageUrl.lastIndexOf('.');
				String imageName = adImageUrl.substring(nameStart,
						nameEnd >= nameStart ? nameEnd : adImageUrl.length());

				imagePath = saveToFile(imageName, baos);
			}
		}

		return imagePath;
	}

	/**
	 * The absolute path is returned even if the write failed.
	 */
	private String saveToFile(String imageName, ByteArrayOutputStream baos)
	{
		File file = new File(mCacheDir + imageName);
		byte[] data = baos.toByteArray();
		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(file);
			fos.write(data);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}

				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return file.getAbsolutePath();
	}

	private class AsyncGetAdItemsFromInternet extends
			AsyncTask<Object, Integer, ArrayList<Advertisement>>
	{
		@Override
		protected ArrayList<Advertisement> doInBackground(Object... params)
		{
			// The result is null when the request or parse fails; onPostExecute still posts a
			// message with null in obj.
			ArrayList<Advertisement> result = getAdItems();

			if (result != null)
			{
				getAdImages(result);
				cacheAds(result);
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Advertisement> result)
		{
			Message msg = mResultReveiver.obtainMessage(AdFetcher.MSG_WHAT_AD_ACHIEVED);
			msg.obj = result;
			msg.sendToTarget();
			super.onPostExecute(result);
		}

		private void getAdImages(ArrayList<Advertisement> ads)
		{
			for (Advertisement ad : ads)
			{
				String imageUrl = ad.getImageUrl();
				String imagePath = fetchAdImage(imageUrl);

				// Ads whose download failed keep a null path, so fixAdItemsIfNecessary retries
				// them on a later cache read.
				if (imagePath != null)
				{
					ad.setImagePath(imagePath);
				}
			}
		}

		private ArrayList<Advertisement> getAdItems()
		{
			ArrayList<Advertisement> result = null;
			String res = null;

			try
			{
				res = HttpUtility.requestString(URL_CONFIG, "GET", null);
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (res != null)
			{
				result = readAdItemsFromXml(res);
			}

			return result;
		}

		/**
		 * A Promotion start tag creates an ad, id and PortraitImage fill it, and the Promotion end
		 * tag appends it. An id or PortraitImage tag outside a Promotion throws, and the list
		 * parsed so far is returned.
		 */
		private ArrayList<Advertisement> readAdItemsFromXml(String res)
		{
			ArrayList<Advertisement> ads = null;
			Advertisement ad = null;
			XmlPullParser parser = Xml.newPullParser();
			StringReader reader = new StringReader(res);

			try
			{
				parser.setInput(reader);
				int eventType = parser.getEventType();
				String name;

				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch (eventType)
					{
						case XmlPullParser.START_DOCUMENT:
							ads = new ArrayList<Advertisement>();
							break;

						case XmlPullParser.START_TAG:
							name = parser.getName();

							if (name.equals("Promotion"))
							{
								ad = new Advertisement();
							}

							else if (name.equals("id"))
							{
								// nextText moves the parser to this element's END_TAG, so the
								// following next() call continues after the element.
								ad.setId(parser.nextText());
							}

							else if (name.equals("PortraitImage"))
							{
								ad.setImageUrl(parser.nextText());
							}

							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();

							if (name.equals("Promotion"))
							{
								if (ad != null)
								{
									ads.add(ad);
									ad = null;
								}
							}

							break;
					}

					eventType = parser.next();
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}

			finally
			{
				reader.close();
			}

			return ads;
		}
	}

	private class AsyncSendEmailTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			String emailAddress = params[0];
			String adId = params[1];
			Bundle data = new Bundle();
			data.putString("email", emailAddress);
			data.putString("id", adId);

			try
			{
				// The request counts as successful when the response is non-null and does not
				// contain the substring "error".
				String res = HttpUtility.requestString(URL_SEND_MAIL, "POST", data);

				if (res != null)
				{
					if (!res.contains("error"))
					{
						return true;
					}
				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			Message msg = mResultReveiver.obtainMessage(AdFetcher.MSG_WHAT_EMAIL_SENDED);
			msg.arg1 = (result ? 1 : 0);
			msg.sendToTarget();
		}
	}
}
