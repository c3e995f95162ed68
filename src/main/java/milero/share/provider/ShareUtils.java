package milero.share.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util.ToastUtil;

import milero.activity.R;
import wshz.share.utils.ShareTask;
import milero.share.ShareTaskManager;

/**
 * Lookups between a share network's key, its id (the id its wshz.share helper reports) and its
 * icons, and the checks the share screens make before sharing.
 */
public class ShareUtils {
	static final String[] SNS_NAMES = { "sina", "tencent", "facebook", "twitter", "tumblr",
			"douban", "sohu", "instagram", "kanbox" };
	static final int[] SNS_IDS = { 1000, 1001, 1004, 1003, 1008, 1013, 1011, 1014, 1012 };
	private static final int[] ICONS = { R.drawable.sns_sina, R.drawable.sns_tencent,
			R.drawable.sns_facebook, R.drawable.sns_twitter, R.drawable.sns_tumblr,
			R.drawable.sns_douban, R.drawable.sns_sohu, R.drawable.sns_instagram,
			R.drawable.sns_kanbox };

	private static int find(String name) {
		for (int i = 0; i < SNS_NAMES.length; i++) {
			if (SNS_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The key of the network with this id, or null for an unknown id. */
	public static String getSnsNameById(int id) {
		for (int i = 0; i < SNS_IDS.length; i++) {
			if (SNS_IDS[i] == id) {
				return SNS_NAMES[i];
			}
		}
		return null;
	}

	/** The id of the network with this key, or -1. */
	public static int getSnsId(String name) {
		int i = find(name);
		return i < 0 ? -1 : SNS_IDS[i];
	}

	/** Position of the key in ShareLabels.labels, or -1. */
	public static int indexOfSns(String name) {
		String[] labels = ShareLabels.labels;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The network's icon. */
	public static int getSnsIconRes(String name) {
		int i = find(name);
		return i < 0 ? R.drawable.sns_unknown : ICONS[i];
	}

	/** The icon of a network that is signed in. */
	public static int getSnsLabelRes(String name) {
		return getSnsIconRes(name);
	}

	/** The icon of a network that is not signed in. */
	public static int getSnsIconAltRes(String name) {
		return find(name) < 0 ? R.drawable.sns_unknown : R.drawable.sns_off;
	}

	/** 0 without a connection, 1 on a mobile network, 2 on any other network. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return ShareTarget.CONN_TYPE_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? ShareTarget.CONN_TYPE_MOBILE : ShareTarget.CONN_TYPE_NET;
	}

	/** The file another app shared: EXTRA_STREAM or the data uri, as a file path. */
	public static String getSharedFilePath(Intent intent, Context context) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri == null) {
			uri = intent.getData();
		}
		if (uri == null) {
			return null;
		}
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/** A JPEG of the photo: the file itself when it is one, else a JPEG copy. */
	public static String compressImage(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outMimeType == null || "image/jpeg".equals(opts.outMimeType)) {
			return path;
		}
		return writeJpeg(path, 1, 100);
	}

	/**
	 * The photo cut down by resFactor (1, 2, 4 or 8) and saved at quality; the file itself when
	 * nothing is to be cut.
	 */
	public static String getScaledImagePath(String path, int resFactor, int quality, int networkType) {
		if (resFactor <= 1 && quality >= 100) {
			return path;
		}
		return writeJpeg(path, Math.max(resFactor, 1), quality);
	}

	private static String writeJpeg(String path, int sampleSize, int quality) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return path;
		}
		File out = new File(System.getProperty("java.io.tmpdir"), "share_" + sampleSize + "_" + quality
				+ "_" + new File(path).getName() + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			stream.close();
			return out.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		} finally {
			bitmap.recycle();
		}
	}

	/** Queues the tasks for upload; tells the user when none was new. */
	public static boolean shareWithFeedback(List<ShareTask> tasks, Activity activity) {
		boolean added = ShareTaskManager.getInstance(activity).addAll(new ArrayList<ShareTask>(tasks));
		if (!added) {
			ToastUtil.showResId(activity, R.string.share_failed, android.widget.Toast.LENGTH_SHORT);
		}
		return added;
	}

}
