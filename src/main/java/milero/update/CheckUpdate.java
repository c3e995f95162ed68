/*
 * Checks a remote update XML for a version code higher than the installed package's, and reports
 * the outcome to a caller-supplied Handler. checkNewVersion records the installed version code and
 * then starts a worker thread running mGetUpdateXml. That worker downloads and pull-parses the
 * XML, stores the download URLs and change log in fields, and posts exactly one message. Callers
 * read getUpdateUrl and getChangeLog after that message arrives, because the worker thread writes
 * those fields. cancel suppresses the pending message, and clear drops the references this
 * instance holds.
 */
package milero.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import milero.activity.ActivityHelper;
import milero.activity.CaptureActivity;
import milero.activity.R;
import milero.dialog.DialogUpdate;

public class CheckUpdate {
	private final static String TAG = CheckUpdate.class.getSimpleName();
	/**
	 * With MSG_HAS_NEW_VERSION and MSG_NO_NEW_VERSION, arg1 is the version_code of the last
	 * <version> tag parsed, or 0 if there was none; MSG_NETWORK_ERROR carries no arguments.
	 */
	public final static int MSG_HAS_NEW_VERSION = 0x1020;
	public final static int MSG_NO_NEW_VERSION = 0x1021;
	public final static int MSG_NETWORK_ERROR = 0x1022;

	private Context mContext = null;
	private Thread mThreadGetUpdateXml = null;

	/**
	 * Stays 0 if the package lookup fails, so any positive remote version_code is then treated as
	 * newer.
	 */
	private int mCurrentVersionCode = 0;

	/**
	 * Set by the worker only when it finds a newer version and never reset, so values from an
	 * earlier check remain until overwritten.
	 */
	private String mUpdateUrlMarket = null;
	private String mUpdateUrlDirect = null;
	private String mChangeLog;

	private Handler mHandler = null;

	private HashMap<String, String> mCodecs = new HashMap<String, String>();

	public CheckUpdate(Context ctx, Handler handler) {
		mContext = ctx;
		mHandler = handler;
	}

	/**
	 * The URL is the UpdateService server URL with a fixed path appended.
	 */
	public static String getBaseUrl() {
		Log.i(TAG, "releaseMODE!baseUrl is milero");
		return UpdateService.getServerUrl() + "/milero/update.xml";
	}

	public int getCurrentVersion() {
		return this.mCurrentVersionCode;
	}

	/**
	 * The worker reads the interrupt flag only before posting, on both the success and error
	 * paths, so an interrupted check ends without notifying the handler.
	 */
	public void cancel() {
		if (mThreadGetUpdateXml != null) {
			mThreadGetUpdateXml.interrupt();
		}
	}

	/**
	 * The version code is read before the thread starts because the worker compares against it;
	 * each call starts a new thread and replaces the stored reference.
	 */
	public void checkNewVersion() {
		try {
			PackageInfo pi;
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mCurrentVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mThreadGetUpdateXml = new Thread(mGetUpdateXml);
		mThreadGetUpdateXml.start();
	}

	public String getCodecUrl(String arch) {
		return mCodecs.get(arch);
	}

	/**
	 * Chooses the market URL when the Play Store package is present and the direct URL otherwise;
	 * either can be null if no newer version has been found.
	 */
	public String getUpdateUrl() {
		return isAndroidMarketInstalled(mContext) ? mUpdateUrlMarket : mUpdateUrlDirect;
	}

	public String getChangeLog() {
		return this.mChangeLog;
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
	 * bRet false.
	 */
	private boolean isAndroidMarketInstalled(Context context) {
		boolean bRet = false;

		try {
			context.getPackageManager().getApplicationInfo("com.android.vending", 0);
			bRet = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return bRet;
	}

	private Runnable mGetUpdateXml = new Runnable() {
		public void run() {
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				URI uri = new URI(getBaseUrl());
				request.setURI(uri);
				HttpResponse response = client.execute(request);
				InputStream xml = response.getEntity().getContent();
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setValidating(false);
				XmlPullParser parser = factory.newPullParser();
				// A null encoding lets the parser detect the encoding from the stream.
				parser.setInput(xml, null);
				// The country code is lowercased so that it can be compared exactly with the
				// country_code attribute; for example, a locale country of "DE" becomes "de".
				String country = mContext.getResources().getConfiguration().locale.getCountry()
						.toLowerCase();
				boolean hasNewVersion = false;
				int result = 0;
				int newVersionCode = 0;

				int eventType = parser.getEventType();
				mChangeLog = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						// If version_code is missing or not numeric, parseInt throws and the catch
						// block posts MSG_NETWORK_ERROR.
						if (tag.equals("version")) {
							String value = parser.getAttributeValue(null, "version_code");
							newVersionCode = Integer.parseInt(value);
							if (newVersionCode > mCurrentVersionCode) {
								hasNewVersion = true;
								mUpdateUrlMarket = parser.getAttributeValue(null, "url_market");
								mUpdateUrlDirect = parser.getAttributeValue(null, "url_direct");
							}
						} else if (hasNewVersion && tag.equals("change_log")) {
							String value = parser.getAttributeValue(null, "country_code");
							// A change_log without a country_code gives a null value here, which
							// throws and ends in MSG_NETWORK_ERROR.
							if (value.equals(country)) {
								result = 1;
							} else if (value.equalsIgnoreCase("us")) {
								result = 2;
							}
						}
					} else if (eventType == XmlPullParser.CDSECT) {
						// 1: change log for the device's country, 2: fallback "us" change log
						if (result == 1) {
							// An exact country match ends parsing at once, so later blocks cannot
							// replace it.
							mChangeLog = parser.getText();
							break;
						} else if (result == 2) {
							// The "us" text is kept as a fallback, and result is reset so a later
							// exact match can still override it; for example, with country "de", a
							// "us" block followed by a "de" block ends with the "de" text.
							mChangeLog = parser.getText();
							result = 0;
						}
					}
					// nextToken is used instead of next because it reports CDATA sections as
					// CDSECT events, which the branch above depends on.
					eventType = parser.nextToken();
				}
				if (mThreadGetUpdateXml != null && !mThreadGetUpdateXml.isInterrupted()) {
					Message msg = new Message();
					msg.what = hasNewVersion ? MSG_HAS_NEW_VERSION : MSG_NO_NEW_VERSION;
					msg.arg1 = newVersionCode;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mThreadGetUpdateXml != null && !mThreadGetUpdateXml.isInterrupted()) {
					mHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
		}
	};

	/**
	 * Shows the update dialog over the current top activity unless that activity is a
	 * CaptureActivity; the return value tells whether the dialog was shown.
	 */
	public static boolean showDialog(String installURL, String updateinfo) {
		if (ActivityHelper.getTopActivity() != null) {
			Class<?> mCurrentActivity = ActivityHelper.getTopActivity().getClass();
			if (CaptureActivity.class != mCurrentActivity) {
				DialogUpdate dialogUpdate = new DialogUpdate(ActivityHelper.getTopActivity(), R.style.DialogStyle,
						installURL, "");
				dialogUpdate.setMessage(updateinfo);
				dialogUpdate.show();
				return true;
			}
		}
		return false;
	}

	/**
	 * After this call, mContext is null, so checkNewVersion and getUpdateUrl cannot be used on
	 * this instance again.
	 */
	public void clear() {
		mHandler = null;
		mContext = null;
		if (mCodecs != null) {
			mCodecs.clear();
			mCodecs = null;
		}
		if (null != mThreadGetUpdateXml) {
			mThreadGetUpdateXml = null;
		}
	}
}
