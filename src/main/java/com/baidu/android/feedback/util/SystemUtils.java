/*
 * Static helpers that read device and app state: time formatting, string preferences, network
 * availability, the app's version name and the screen size. getPreference and getVersionName
 * return an empty string when nothing is found. isNetworkAvailable returns false when there is no
 * context, no connectivity service or no active network.
 */
package com.baidu.android.feedback.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Some system utils functions.
 */
public class SystemUtils {

	public static String formatTime(long timestamp) {
		// A new formatter is created on each call, so no SimpleDateFormat instance is shared
		// between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timestamp));
	}

	public static String getPreference(Context context, String key, String name) {
		SharedPreferences preferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		return preferences.getString(name, "");
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return networkInfo != null && networkInfo.isAvailable();
	}

	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		try {
			return manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Height comes first: a display 480 pixels wide and 800 high gives "800*480".
		return metrics.heightPixels+"*"+metrics.widthPixels;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}
}
