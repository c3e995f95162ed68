package milero.share.util;

import android.content.Context;

import milero.share.provider.ShareUtils;

/**
 * ShareUtils' connection type under the name the location screen uses.
 */
public class NetworkUtil {
	public static int getNetworkType(Context context) {
		return ShareUtils.getNetworkType(context);
	}
}
