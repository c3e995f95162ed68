/*
 * Builds and caches one SnsShareBase per network key, wrapping that network's helper, so every
 * caller in the process gets the same instance and the same sign-in state. getById turns an id
 * into its key through ShareUtils and then takes the same path as getByName.
 */
package milero.share.provider;

import android.content.Context;

import java.util.HashMap;

import wshz.share.ShareHelper;
import wshz.share.sns.DoubanHelper;
import wshz.share.sns.FacebookHelper;
import wshz.share.sns.InstagramHelper;
import wshz.share.sns.SinaHelper;
import wshz.share.sns.SohuHelper;
import wshz.share.sns.TencentHelper;
import wshz.share.sns.TumblrHelper;
import wshz.share.sns.TwitterHelper;
import wshz.share.storage.KanboxHelper;

/**
 * One SnsShareBase per network for the process, built on first use around the network's helper.
 * The app keys are placeholders for the keys each network issues to the app; the callback address
 * is where the sign-in page sends the user back.
 */
public class ShareTargetFactory {
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	private static final String CALLBACK = "http://callback.milero.app/oauth/";
	/**
	 * Only getByName fills this map, and it does so under the class lock. A key whose helper
	 * cannot be built is never stored, so it is tried again on every call.
	 */
	private static final HashMap<String, SnsShareBase> targets = new HashMap<String, SnsShareBase>();

	public static synchronized SnsShareBase getByName(Context context, String name) {
		SnsShareBase target = targets.get(name);
		if (target == null) {
			// The helper and the wrapper both get the application context, so this process-wide
			// cache holds no reference to the caller's activity.
			ShareHelper helper = createHelper(context.getApplicationContext(), name);
			if (helper == null) {
				return null;
			}
			target = new SnsShareBase(context.getApplicationContext(), helper);
			targets.put(name, target);
		}
		return target;
	}

	public static SnsShareBase getById(Context context, int id) {
		// An unknown id gives a null key, which createHelper does not match, so the result is
		// null.
		return getByName(context, ShareUtils.getSnsNameById(id));
	}

	private static ShareHelper createHelper(Context c, String name) {
		// Each network gets its own callback; for "sina" it is CALLBACK followed by "sina".
		String callback = CALLBACK + name;
		if ("sina".equals(name)) {
			return new SinaHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("tencent".equals(name)) {
			return new TencentHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("facebook".equals(name)) {
			return new FacebookHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("twitter".equals(name)) {
			return new TwitterHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("tumblr".equals(name)) {
			return new TumblrHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("douban".equals(name)) {
			return new DoubanHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("sohu".equals(name)) {
			return new SohuHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("instagram".equals(name)) {
			return new InstagramHelper(c, APP_KEY, APP_SECRET, callback);
		} else if ("kanbox".equals(name)) {
			return new KanboxHelper(c, APP_KEY, APP_SECRET, callback);
		}
		return null;
	}
}
