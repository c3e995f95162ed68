/*
 * Forwards network lookups, connection type, photo preparation and task queuing to ShareUtils and
 * ShareTaskManager.
 */
package milero.share.snsmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import milero.share.ShareTaskManager;
import milero.share.provider.ShareUtils;

import wshz.share.utils.ShareTask;

/**
 * ShareUtils under the names the instant-share popups and settings use.
 */
public class SnsUtils {
	public static String getSnsNameById(int id) {
		return ShareUtils.getSnsNameById(id);
	}

	public static int getSnsIdByName(String name) {
		return ShareUtils.getSnsId(name);
	}

	public static int getSnsPosition(String name) {
		// Gives the position in SnsConfiguration.sns_names, or -1 when the key is not listed.
		return Arrays.asList(SnsConfiguration.sns_names).indexOf(name);
	}

	public static int getSnsLogoResId(String name) {
		return ShareUtils.getSnsIconRes(name);
	}

	public static int getNetworkInfo(Context context) {
		return ShareUtils.getNetworkType(context);
	}

	/** Queues the tasks for upload. */
	public static void startShare(ArrayList<ShareTask> tasks, Context context) {
		// Ignores the result of addAll and passes the caller's own list.
		// ShareUtils.shareWithFeedback passes a copy instead and shows a toast when nothing was
		// added.
		ShareTaskManager.getInstance(context).addAll(tasks);
	}

	public static String convertToJpegIfNeeded(String path) {
		return ShareUtils.compressImage(path);
	}

	public static String getScaledFile(String path, int scale, int quality, int networkType) {
		// Returns the path unchanged when scale is at most 1 and quality is at least 100. Scale 2
		// with quality 90 gives a JPEG decoded at half size.
		return ShareUtils.getScaledImagePath(path, scale, quality, networkType);
	}
}
